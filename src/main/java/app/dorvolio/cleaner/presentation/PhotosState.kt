/*
 * Immutable photo-scan screen state: scan progress, analysis result, current tab, selected image
 * ids and screenshot-age filter.
 */
package app.dorvolio.cleaner.presentation

import app.dorvolio.cleaner.domain.ImageAnalysisResult

data class PhotosState(
    val running: Boolean = false,
    val done: Int = 0,
    val total: Int = 0,
    val result: ImageAnalysisResult? = null,
    val tab: Int = 0,
    val selected: Set<Long> = emptySet(),
    val shotAge: Int = 0,
)
