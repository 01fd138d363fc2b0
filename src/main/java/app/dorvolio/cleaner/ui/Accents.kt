package app.dorvolio.cleaner.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/** Category accent colors plus the start and end colors of the hero gradient. */
data class Accents(
    val files: Color,
    val photos: Color,
    val video: Color,
    val apps: Color,
    val network: Color,
    val junk: Color,
    val heroStart: Color,
    val heroEnd: Color,
) {
    /**
     * A getter, so every read builds a new gradient Brush from the current start and end colors.
     */
    val hero: Brush get() = Brush.linearGradient(listOf(heroStart, heroEnd))
}
