/*
 * Bundles scanned media items with an overall count and byte total.
 */
package app.dorvolio.cleaner.data

import app.dorvolio.cleaner.domain.MediaItem

data class JunkScan(val items: List<MediaItem>, val totalCount: Int, val totalBytes: Long)
