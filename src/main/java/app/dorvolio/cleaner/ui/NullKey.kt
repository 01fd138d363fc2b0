package app.dorvolio.cleaner.ui

// contentType = { null }: the default "no content type".
object NullKey : (Any?) -> Void? {
    /**
     * Returns null for every argument; Void? admits no other value.
     */
    override fun invoke(it: Any?): Void? = null
}
