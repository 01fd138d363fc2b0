/*
 * Supplies the app's Compose theme: a light and a dark Material 3 color scheme, a matching pair of
 * Accents palettes and one set of corner shapes. DorvolioTheme picks the scheme and the accent set
 * from a single dark flag, which defaults to the system setting, so the two always switch
 * together. The accents are provided before MaterialTheme runs, and the top-level accents getter
 * reads them back.
 */
package app.dorvolio.cleaner.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Only the listed roles are overridden; every other role keeps the Material 3 light default.
 */
private val Light = lightColorScheme(
    primary = Color(0xFF3B5BFF), onPrimary = Color.White,
    primaryContainer = Color(0xFFDDE3FF), onPrimaryContainer = Color(0xFF001257),
    secondary = Color(0xFF00A896), onSecondary = Color.White,
    secondaryContainer = Color(0xFFCDF5EE), onSecondaryContainer = Color(0xFF00201C),
    tertiary = Color(0xFF8E4DFF),
    tertiaryContainer = Color(0xFFEBDDFF), onTertiaryContainer = Color(0xFF260059),
    background = Color(0xFFF4F6FC), onBackground = Color(0xFF12151F),
    surface = Color(0xFFFFFFFF), onSurface = Color(0xFF12151F),
    surfaceVariant = Color(0xFFE6E9F5), onSurfaceVariant = Color(0xFF4A4F63),
    error = Color(0xFFD93A4A),
    outline = Color(0xFF7A8096), outlineVariant = Color(0xFFD5D9E8),
    surfaceContainer = Color(0xFFFFFFFF), surfaceContainerHigh = Color(0xFFEEF1FA),
    surfaceContainerLow = Color(0xFFF8F9FE)
)

/**
 * Names exactly the same roles as Light, so no role falls back to a default in one mode only.
 */
private val Dark = darkColorScheme(
    primary = Color(0xFF8FA6FF), onPrimary = Color(0xFF0B1A6B),
    primaryContainer = Color(0xFF26358F), onPrimaryContainer = Color(0xFFDDE3FF),
    secondary = Color(0xFF4FDCC8), onSecondary = Color(0xFF00382F),
    secondaryContainer = Color(0xFF0F4F46), onSecondaryContainer = Color(0xFFCDF5EE),
    tertiary = Color(0xFFD0B4FF),
    tertiaryContainer = Color(0xFF4B2A99), onTertiaryContainer = Color(0xFFEBDDFF),
    background = Color(0xFF0D111C), onBackground = Color(0xFFE6E9F5),
    surface = Color(0xFF151A28), onSurface = Color(0xFFE6E9F5),
    surfaceVariant = Color(0xFF252B3E), onSurfaceVariant = Color(0xFFB4BAD0),
    error = Color(0xFFFF8A94),
    outline = Color(0xFF8A90A8), outlineVariant = Color(0xFF353C54),
    surfaceContainer = Color(0xFF1A2033), surfaceContainerHigh = Color(0xFF212840),
    surfaceContainerLow = Color(0xFF121726)
)

/**
 * Accents takes its eight colors by position, so each slot here must line up with the same slot in
 * DarkAccents.
 */
private val LightAccents = Accents(
    Color(0xFF3B5BFF), Color(0xFF12B886), Color(0xFFFF5C8A), Color(0xFFFF9F1C),
    Color(0xFF8E4DFF), Color(0xFF00A8E8), Color(0xFF3B5BFF), Color(0xFF8E4DFF)
)

/**
 * Dark counterpart of LightAccents, slot for slot; a reordering of the Accents parameters would
 * swap these colors without any compile error.
 */
private val DarkAccents = Accents(
    Color(0xFF8FA6FF), Color(0xFF4FDCA8), Color(0xFFFF8FB0), Color(0xFFFFB84D),
    Color(0xFFC3A1FF), Color(0xFF5CCBF5), Color(0xFF2B3FC4), Color(0xFF6B34D6)
)

/**
 * This default applies to any read outside DorvolioTheme, which then gets light accents even in dark
 * mode. Because the local is static, changing the provided value recomposes the whole content
 * rather than only its readers; that suits a value that changes only with the dark flag.
 */
val LocalAccents = staticCompositionLocalOf { LightAccents }

/**
 * Radii grow with size, from 8dp for extraSmall to 32dp for extraLarge, and are shared by both
 * modes.
 */
private val DorvolioShapes = Shapes(
    extraSmall = RoundedCornerShape(8.dp),
    small = RoundedCornerShape(12.dp),
    medium = RoundedCornerShape(18.dp),
    large = RoundedCornerShape(24.dp),
    extraLarge = RoundedCornerShape(32.dp)
)

/** Dorvolio skin over Material 3. */
@Composable
fun DorvolioTheme(dark: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
    val accents = if (dark) DarkAccents else LightAccents
    CompositionLocalProvider(LocalAccents provides accents) {
        // The same flag picks the scheme, so dark = true yields Dark with DarkAccents and false
        // yields Light with LightAccents.
        MaterialTheme(colorScheme = if (dark) Dark else Light, shapes = DorvolioShapes, content = content)
    }
}

/**
 * A composable getter, so it can only be read during composition.
 */
val accents: Accents @Composable get() = LocalAccents.current
