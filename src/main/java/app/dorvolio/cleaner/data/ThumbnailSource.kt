package app.dorvolio.cleaner.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.util.Size
import app.dorvolio.cleaner.domain.GrayImage
import kotlin.math.max
import kotlin.math.roundToInt

/** Gives a small grey version of an image, or null when it can't be read. */
fun interface ThumbnailSource {
    fun load(uri: Uri): GrayImage?
}

/** The system thumbnail on API 29+, else a sampled decode; scaled to [EDGE] px and turned to luma. */
class AndroidThumbnails(private val context: Context) : ThumbnailSource {
    override fun load(uri: Uri): GrayImage? = runCatching {
        val resolver = context.contentResolver
        val bitmap = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            resolver.loadThumbnail(uri, Size(EDGE * 2, EDGE * 2), null)
        } else {
            decodeSampled(context, uri, EDGE * 2)
        } ?: return null
        val small = bitmap.fitWithin(EDGE)
        val argb = IntArray(small.width * small.height)
        small.getPixels(argb, 0, small.width, 0, 0, small.width, small.height)
        // ITU-R BT.601 luma, row by row.
        val px = IntArray(argb.size) { (Color.red(argb[it]) * 299 + Color.green(argb[it]) * 587 + Color.blue(argb[it]) * 114) / 1000 }
        GrayImage(small.width, small.height, px)
    }.getOrNull()

    companion object {
        /** Longest edge of the grey image. */
        const val EDGE = 128
    }
}

/** Decodes the image at [uri] sampled by the largest power of two that keeps its longer edge at or above [minEdge]; null when unreadable. */
internal fun decodeSampled(context: Context, uri: Uri, minEdge: Int): Bitmap? {
    val resolver = context.contentResolver
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
    var sample = 1
    while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= minEdge) sample *= 2
    return resolver.openInputStream(uri)?.use {
        BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
    }
}

/** This bitmap scaled so its longer edge is at most [edge] (never up). */
internal fun Bitmap.fitWithin(edge: Int): Bitmap {
    val scale = edge.toFloat() / max(width, height)
    return if (scale < 1f) {
        Bitmap.createScaledBitmap(this, max(1, (width * scale).roundToInt()), max(1, (height * scale).roundToInt()), true)
    } else this
}
