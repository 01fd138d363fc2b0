/*
 * Maps a list index to the key computed for the media item items[i].
 */
package app.dorvolio.cleaner.ui

import app.dorvolio.cleaner.domain.MediaItem

class FilesContentMediaKey(private val key: (MediaItem) -> Any, private val items: List<MediaItem>) :
    (Int) -> Any { override fun invoke(i: Int): Any = key(items[i]) }
