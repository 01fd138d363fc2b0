package app.dorvolio.cleaner.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import app.dorvolio.cleaner.domain.MediaItem
import app.dorvolio.cleaner.presentation.FilesState

class FilesContentMediaCard(private val items: List<MediaItem>, private val state: FilesState, private val onToggle: (MediaItem) -> Unit, private val onOpenPhoto: (MediaItem) -> Unit, private val onOpenCompress: (MediaItem) -> Unit) :
    @Composable (LazyItemScope.(Int) -> Unit) { @Composable
    override fun invoke(scope: LazyItemScope, i: Int) { val m = items[i]
                                // Selection is tracked by id, so a card stays checked only while
                                // its id is in state.selected.
                                val checked = m.id in state.selected
                                val color = if (checked) MaterialTheme.colorScheme.primaryContainer
                                    else MaterialTheme.colorScheme.surfaceContainer
                                // The background fades between the two container colors when
                                // selection changes instead of switching at once.
                                val bgAnim by animateColorAsState(color, label = "sel")
                                // Clicking the card toggles selection; the lambda is kept until
                                // onToggle or the item changes.
                                SurfaceCard(modifier = Modifier.fillMaxWidth().animateContentSize(),
                                    onClick = remember(onToggle, m) { { onToggle(m) } },
                                    containerColor = bgAnim) {
                                    app.dorvolio.cleaner.ui.components.FileCardContent(m, checked, onToggle, state, onOpenPhoto, onOpenCompress) } } }
