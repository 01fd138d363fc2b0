/*
 * Maps a list index to the content type of items[i], which may be null.
 */
package app.dorvolio.cleaner.ui

import app.dorvolio.cleaner.domain.FileCategory

class FilesContentCategoryType(private val contentType: (FileCategory) -> Any?, private val items: List<FileCategory>) :
    (Int) -> Any? { override fun invoke(i: Int): Any? = contentType(items[i]) }
