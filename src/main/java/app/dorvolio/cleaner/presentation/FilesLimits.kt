package app.dorvolio.cleaner.presentation

/**
 * Size thresholds in bytes. LARGE_BYTES is the minimum size for the “Large files” view.
 */
object FilesLimits {
    const val CATEGORY_BYTES = 1024L * 1024L
    /**
     * 20 MiB is 20,971,520 bytes.
     */
    const val LARGE_BYTES = 20L * 1024L * 1024L
}
