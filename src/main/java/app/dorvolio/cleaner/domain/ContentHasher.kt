package app.dorvolio.cleaner.domain

import android.net.Uri

/** Computes the SHA-256 of a URI's content. */
fun interface ContentHasher {
    /**
     * A null result means no digest was produced, so it can never count as a match.
     */
    fun sha256(uri: Uri, expectedSize: Long): String?
}
