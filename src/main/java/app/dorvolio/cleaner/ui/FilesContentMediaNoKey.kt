package app.dorvolio.cleaner.ui

// Default content type of the media list: every item has none
object FilesContentMediaNoKey : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
