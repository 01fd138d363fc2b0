package app.dorvolio.cleaner.data

import android.content.Context
import app.dorvolio.cleaner.domain.MediaItem
import app.dorvolio.cleaner.domain.VideoQuality

class VideoCompressor(private val context: Context) {
    suspend fun compress(item: MediaItem, q: VideoQuality, onProgress: (Float) -> Unit): CompressionResult =
        TODO()
}
