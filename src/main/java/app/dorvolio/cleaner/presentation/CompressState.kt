/*
 * Holds one compression screen's inputs and outcome: the chosen media item and quality, whether a
 * run is active, its progress, and its result.
 */
package app.dorvolio.cleaner.presentation

import app.dorvolio.cleaner.data.CompressionResult
import app.dorvolio.cleaner.domain.MediaItem
import app.dorvolio.cleaner.domain.VideoQuality

data class CompressState(
    val item: MediaItem? = null,
    val quality: VideoQuality = VideoQuality.BALANCED,
    val running: Boolean = false,
    val progress: Float = 0f,
    val result: CompressionResult? = null,
)
