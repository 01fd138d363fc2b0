/*
 * Holds one compression outcome: output location, sizes before and after, and error text.
 */
package app.dorvolio.cleaner.data

import android.net.Uri

data class CompressionResult(
    val outputUri: Uri?,
    val beforeBytes: Long,
    val afterBytes: Long,
    val error: String?,
)
