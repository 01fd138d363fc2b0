package app.dorvolio.cleaner.domain

/** A set of near-duplicate photos; reclaimable is everything but the largest one. */
data class SimilarGroup(
    val items: List<MediaItem>,
    /** Subset of [items] proven byte-identical. */
    val exactIds: Set<Long> = emptySet()
) {
    /**
     * Sizes 5, 3 and 2 give 10 - 5 = 5. An empty or single-item group gives 0.
     */
    val reclaimable: Long get() = items.sumOf { it.size } - (items.maxOfOrNull { it.size } ?: 0L)
}
