package app.dorvolio.cleaner.presentation

import app.dorvolio.cleaner.domain.MediaItem
import app.dorvolio.cleaner.domain.StorageSummary

/**
 * The device scan shown on Home, plus its live progress while it's running.
 * `smart` is the per-category summary.
 */
data class HomeState(
    val loading: Boolean = false,
    val summary: StorageSummary? = null,
    /** The junk candidates found by the scan. */
    val junk: List<MediaItem>? = null,
    val junkCount: Int = 0,
    val junkBytes: Long = 0L,
    val junkScanned: Boolean = false,
    /** Bumped each time a fresh junk result lands; screens that keep their own copy of [junk] key off this. */
    val junkSeq: Int = 0,
    /** IDs of the selected junk items. */
    val selected: Set<Long> = emptySet(),
    /** Bytes freed by the last clean. */
    val cacheFreed: Long? = null,
    val scanning: Boolean = false,
    val progress: Float = 0f,
    val step: Int = 0,
    val smart: SmartSummary? = null,
    /** True when the scan failed; [scanError] holds the message. */
    val scanFailed: Boolean = false,
    val scanError: String? = null,
)
