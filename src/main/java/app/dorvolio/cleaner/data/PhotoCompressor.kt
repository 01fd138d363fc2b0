package app.dorvolio.cleaner.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.provider.MediaStore
import app.dorvolio.cleaner.domain.MediaItem
import app.dorvolio.cleaner.domain.PhotoQuality
import java.io.ByteArrayOutputStream
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Saves a smaller JPEG copy of a photo beside it; the original is never touched. */
class PhotoCompressor(private val context: Context) {

    suspend fun compress(item: MediaItem, q: PhotoQuality): CompressionResult = withContext(Dispatchers.IO) {
        try {
            val resolver = context.contentResolver
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            resolver.openInputStream(item.uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
            require(bounds.outWidth > 0 && bounds.outHeight > 0) { "Not a readable image" }
            // Sampled decode: the largest power of two that keeps the longer edge at or above maxEdge.
            var sample = 1
            while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= q.maxEdge) sample *= 2
            val decoded = resolver.openInputStream(item.uri)?.use {
                BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
            } ?: error("Not a readable image")
            val scale = q.maxEdge.toFloat() / max(decoded.width, decoded.height)
            val bitmap = if (scale < 1f) {
                Bitmap.createScaledBitmap(decoded, (decoded.width * scale).roundToInt(), (decoded.height * scale).roundToInt(), true)
            } else decoded
            val jpeg = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, q.jpeg, it) }.toByteArray()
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
