package app.dorvolio.cleaner.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

/** Placeholder icons: one plain solid shape each on a 24x24 grid, drawn in the Icon's tint. */
object NIcons {
    private fun icon(name: String, shape: PathBuilder.() -> Unit): ImageVector =
        ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f)
            .path(fill = SolidColor(Color.Black), pathBuilder = shape)
            .build()

    /** A house: a roof on a square. */
    val home = icon("home") { moveTo(12f, 3f); lineTo(21f, 11f); lineTo(19f, 11f); lineTo(19f, 21f); lineTo(5f, 21f); lineTo(5f, 11f); lineTo(3f, 11f); close() }
    /** A folder with a tab. */
    val folder = icon("folder") { moveTo(2f, 5f); lineTo(10f, 5f); lineTo(12f, 7f); lineTo(22f, 7f); lineTo(22f, 19f); lineTo(2f, 19f); close() }
    /** A mountain. */
    val image = icon("image") { moveTo(2f, 20f); lineTo(9f, 7f); lineTo(13f, 13f); lineTo(16f, 9f); lineTo(22f, 20f); close() }
    /** A diamond. */
    val apps = icon("apps") { moveTo(12f, 2f); lineTo(22f, 12f); lineTo(12f, 22f); lineTo(2f, 12f); close() }
    /** A disc. */
    val network = icon("network") { moveTo(2f, 12f); arcTo(10f, 10f, 0f, true, true, 22f, 12f); arcTo(10f, 10f, 0f, true, true, 2f, 12f); close() }
    /** A wide frame. */
    val video = icon("video") { moveTo(2f, 6f); lineTo(22f, 6f); lineTo(22f, 18f); lineTo(2f, 18f); close() }
    /** An hourglass: two triangles meeting in the middle. */
    val compress = icon("compress") { moveTo(5f, 3f); lineTo(19f, 3f); lineTo(12f, 12f); lineTo(19f, 21f); lineTo(5f, 21f); lineTo(12f, 12f); close() }
    /** A right-pointing triangle. */
    val play = icon("play") { moveTo(6f, 4f); lineTo(20f, 12f); lineTo(6f, 20f); close() }
    /** A check mark. */
    val check = icon("check") { moveTo(3f, 12f); lineTo(6f, 9f); lineTo(10f, 13f); lineTo(18f, 5f); lineTo(21f, 8f); lineTo(10f, 19f); close() }
    /** A fan, wide side up. */
    val wifi = icon("wifi") { moveTo(12f, 21f); lineTo(2f, 9f); arcTo(14f, 14f, 0f, false, true, 22f, 9f); close() }
    /** A tall slab. */
    val mobile = icon("mobile") { moveTo(7f, 2f); lineTo(17f, 2f); lineTo(17f, 22f); lineTo(7f, 22f); close() }
}
