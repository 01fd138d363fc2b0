package app.dorvolio.cleaner.data

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import java.io.OutputStream

/**
 * Writes a new MediaStore item in [collection]: in [relPath] when its top folder is one of [allowed]
 * (the folders MediaStore takes for that kind), else in [fallback]. Pending while it is written; the
 * row is removed again when writing fails.
 */
internal fun saveToMediaStore(
    context: Context,
    collection: Uri,
    name: String,
    mime: String,
    relPath: String?,
    allowed: Set<String>,
    fallback: String,
    write: (OutputStream) -> Unit,
): Uri {
    val resolver = context.contentResolver
    val values = ContentValues().apply {
        put(MediaStore.MediaColumns.DISPLAY_NAME, name)
        put(MediaStore.MediaColumns.MIME_TYPE, mime)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val top = relPath?.substringBefore('/')
            put(MediaStore.MediaColumns.RELATIVE_PATH, if (top != null && top in allowed) relPath else fallback)
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
    }
    val uri = resolver.insert(collection, values) ?: error("MediaStore refused the new item")
    try {
        resolver.openOutputStream(uri)?.use(write) ?: error("Cannot write $uri")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            resolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
        }
    } catch (e: Exception) {
        runCatching { resolver.delete(uri, null, null) }
        throw e
    }
    return uri
}
