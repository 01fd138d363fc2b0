/*
 * Maps an index to the content type of media item items[i], possibly null; an out-of-range index
 * throws.
 */
package app.dorvolio.cleaner.ui

import app.dorvolio.cleaner.domain.MediaItem

class FilesContentMediaType(private val contentType: (MediaItem) -> Any?, private val items: List<MediaItem>) :
    (Int) -> Any? { override fun invoke(i: Int): Any? = contentType(items[i]) }
