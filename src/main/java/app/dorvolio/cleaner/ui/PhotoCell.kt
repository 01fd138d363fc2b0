package app.dorvolio.cleaner.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import app.dorvolio.cleaner.domain.MediaItem
import app.dorvolio.cleaner.presentation.PhotosState

/**
 * Draws the grid cell for items[it], showing it as selected when st.selected holds its id.
 */
class PhotoCell(
    private val items: List<*>,
    private val st: PhotosState,
    private val onToggle: (Long) -> Unit,
) : (LazyGridItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyGridItemScope,
        it: Int,
        composer: Composer,
        changed: Int,
    ) {
        var dirty = changed
        sourceInformation(composer, "CN(it)684@31404L22:LazyGridDsl.kt#7791vq")
        // Dirty flags: 4/2 = scope changed/unchanged, 0x20/0x10 = index changed/unchanged.
        if ((dirty and 0x6) == 0) {
            dirty = dirty or if (composer.changed(scope)) 4 else 2
        }
        if ((dirty and 0x30) == 0) {
            dirty = dirty or if (composer.changed(it)) 0x20 else 0x10
        }
        // The body runs unless the flags mark both inputs unchanged, that is when (dirty and 0x93)
        // equals 0x92. Bit 1 is also passed to shouldExecute.
        if (composer.shouldExecute((dirty and 0x93) != 0x92, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1117249557,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.grid.items.<anonymous> (LazyGridDsl.kt:684)",
                )
            }
            // This cast throws if the list holds anything other than MediaItem.
            val item = items[it] as MediaItem
            composer.startReplaceGroup(1280109427)
            sourceInformation(composer, "CN(m)*119@7732L18,119@7696L54:PhotosScreen.kt#7qq8sn")
            val inSel = st.selected.contains(item.id)
            sourceInformationMarkerStart(composer, -374347028, "CC(remember):PhotosScreen.kt#9igjgp")
            // The callback is rebuilt only when onToggle or the item changes. Otherwise Cell gets
            // the same instance on every recomposition.
            val invalid = composer.changed(onToggle) or composer.changedInstance(item)
            var remembered = composer.rememberedValue()
            if (invalid || remembered == Composer.Empty) {
                remembered = ToggleSelection2(onToggle, item)
                composer.updateRememberedValue(remembered)
            }
            val toggleItem = remembered as () -> Unit
            sourceInformationMarkerEnd(composer)
            // isBest is always false here, so no cell in this grid is marked as best.
            Cell(item, inSel, false, toggleItem, composer, 0x180)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Nothing changed, so the earlier output of this group is kept.
            composer.skipToGroupEnd()
        }
    }
}
