/*
 * Outcome of one image scan, from the scanned count through to exact duplicates.
 */
package app.dorvolio.cleaner.domain

data class ImageAnalysisResult(
    val scanned: Int,
    val similar: List<SimilarGroup>,
    val blurry: List<MediaItem>,
    val screenshots: List<MediaItem>,
    val exactDuplicateIds: Set<Long> = emptySet()
)
