/*
 * Device capacity, free space and bytes per file category.
 */
package app.dorvolio.cleaner.domain

data class StorageSummary(
    val total: Long,
    val free: Long,
    val byCategory: Map<FileCategory, Long>
) {
    /**
     * If free exceeds total, used is 0, never negative.
     */
    val used: Long get() = (total - free).coerceAtLeast(0)
}
