/*
 * Makes a smaller JPEG copy of one photo on the IO dispatcher. It decodes a sampled bitmap, scales
 * it down to the preset's longest edge, and encodes it at the preset's JPEG quality. It saves a
 * new MediaStore item only when that JPEG is smaller than the source. Failures come back as a
 * CompressionResult carrying a message instead of throwing, while cancellation still propagates.
 */
package app.dorvolio.cleaner.data

import android.content.Context
import android.graphics.Bitmap
import android.provider.MediaStore
import app.dorvolio.cleaner.domain.MediaItem
import app.dorvolio.cleaner.domain.PhotoQuality
import java.io.ByteArrayOutputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Saves a smaller JPEG copy of a photo beside it; the original is never touched. */
class PhotoCompressor(private val context: Context) {

    suspend fun compress(item: MediaItem, q: PhotoQuality): CompressionResult = withContext(Dispatchers.IO) {
        try {
            val bitmap = (decodeSampled(context, item.uri, q.maxEdge) ?: error("Not a readable image")).fitWithin(q.maxEdge)
            val jpeg = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, q.jpeg, it) }.toByteArray()
            // Example: a 900000-byte source and a 950000-byte JPEG give NOT_SMALLER, and no item
            // is written.
            if (jpeg.size >= item.size) return@withContext CompressionResult(null, item.size, jpeg.size.toLong(), "NOT_SMALLER")
            val uri = saveToMediaStore(
                context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                item.name.substringBeforeLast('.') + "_compressed.jpg", "image/jpeg",
                item.relPath, setOf("DCIM", "Pictures"), "Pictures/",
            ) { it.write(jpeg) }
            CompressionResult(uri, item.size, jpeg.size.toLong(), null)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            CompressionResult(null, item.size, 0L, e.message ?: e.javaClass.simpleName)
        }
    }
}
