package app.dorvolio.cleaner.domain

/** An installed package plus its measured footprint, where known. */
data class AppEntry(
    val packageName: String,
    val label: String,
    val uid: Int,
    val isSystem: Boolean,
    val appBytes: Long?,
    val dataBytes: Long?,
    val cacheBytes: Long?,
    /** Last-used timestamp in epoch ms, or null if unknown. */
    val lastUsedMs: Long?,
    val installedMs: Long,
)
