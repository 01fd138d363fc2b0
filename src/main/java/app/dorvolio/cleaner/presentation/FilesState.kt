package app.dorvolio.cleaner.presentation

import app.dorvolio.cleaner.domain.Analysis
import app.dorvolio.cleaner.domain.FileCategory
import app.dorvolio.cleaner.domain.MediaItem

data class FilesState(
    val loading: Boolean = false,
    val items: List<MediaItem> = emptyList(),
    val filter: FileCategory? = null,
    val selected: Set<Long> = emptySet(),
    val loaded: Boolean = false,
    // WhatsApp media; shown instead of the filtered items while waMode is set.
    val wa: List<MediaItem> = emptyList(),
    val waMode: Boolean = false,
) {
    val visible: List<MediaItem>
        get() = when {
            // waMode overrides any category filter.
            waMode -> wa
            // With no filter, the "Large files" view is shown. A file of exactly 20 MiB is
            // included because the comparison is >=.
            filter == null -> items.filter { it.size >= FilesLimits.LARGE_BYTES }
            else -> items.filter { it.category == filter }
        }

    /**
     * Only the WhatsApp files classified as received.
     */
    val waReceived: List<MediaItem>
        get() = wa.filter {
            // Classification uses both the relative path and the category.
            Analysis.whatsAppKind(it.relPath, it.category) == Analysis.WaKind.RECEIVED
        }
}
