/*
 * Maps a list index to the key of items[i]; an out-of-range index throws.
 */
package app.dorvolio.cleaner.ui

import app.dorvolio.cleaner.domain.FileCategory

class FilesContentCategoryKey(private val key: (FileCategory) -> Any, private val items: List<FileCategory>) :
    (Int) -> Any { override fun invoke(i: Int): Any = key(items[i]) }
