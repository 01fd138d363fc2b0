package app.dorvolio.cleaner.data

import android.content.Context
import android.net.Uri
import app.dorvolio.cleaner.domain.ContentHasher
import java.security.MessageDigest

/** SHA-256 (hex) of a URI's bytes; null when unreadable or when the bytes read are not the expected size. */
class AndroidContentHasher(private val context: Context) : ContentHasher {
    override fun sha256(uri: Uri, expectedSize: Long): String? = runCatching {
        val digest = MessageDigest.getInstance("SHA-256")
        var read = 0L
        context.contentResolver.openInputStream(uri)?.use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                digest.update(buf, 0, n)
                read += n
            }
        } ?: return null
        if (read != expectedSize) null else digest.digest().joinToString("") { "%02x".format(it) }
    }.getOrNull()
}
