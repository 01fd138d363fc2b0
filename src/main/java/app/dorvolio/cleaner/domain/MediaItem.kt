package app.dorvolio.cleaner.domain

import android.net.Uri

/** A file discovered in shared storage. [relPath] is null when unknown. */
data class MediaItem(
    val id: Long,
    val uri: Uri,
    val name: String,
    val size: Long,
    val mime: String?,
    val category: FileCategory,
    val dateModifiedSec: Long,
    val folder: String?,
    val relPath: String? = null
)
