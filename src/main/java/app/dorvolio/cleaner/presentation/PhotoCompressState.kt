package app.dorvolio.cleaner.presentation

import app.dorvolio.cleaner.data.CompressionResult
import app.dorvolio.cleaner.domain.MediaItem
import app.dorvolio.cleaner.domain.PhotoQuality

/** Photo-compression screen: the chosen photo, [quality] and compression result. */
data class PhotoCompressState(
    val item: MediaItem? = null,
    val quality: PhotoQuality = PhotoQuality.BALANCED,
    val running: Boolean = false,
    val result: CompressionResult? = null,
)
