/*
 * Draws the home tab from one HomeViewModel state flow: a storage summary, the smart-scan card
 * with links to other tabs, a checkable junk-file list and a card for clearing this app's cache.
 * Taps go straight to view-model methods. Deleting goes through the function from
 * rememberDeleteFlow on the container's media repository, with vm.afterDelete passed in as its
 * lambda. A bottom SelectionBar floats over the list while any listed junk item is selected.
 */
package app.dorvolio.cleaner.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.dorvolio.cleaner.AppContainer
import app.dorvolio.cleaner.R
import app.dorvolio.cleaner.presentation.HomeState
import app.dorvolio.cleaner.presentation.HomeViewModel

/** Home tab: storage, the smart scan, junk files and this app's own cache. */
@Composable
fun HomeScreen(c: AppContainer, vm: HomeViewModel, onNavigate: (Int) -> Unit) {
    // By default this collects only while the lifecycle is at least STARTED, so the state stops
    // updating in the background.
    val st by vm.state.collectAsStateWithLifecycle()
    // The Unit key runs refresh once each time HomeScreen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.refresh() }
    // delete is called below with the selected junk list.
    val delete = rememberDeleteFlow(c.media) { vm.afterDelete() }
    // The screen's own copy of the junk list, renewed only when a fresh result lands.
    val junk = remember(st.junkSeq) { st.junk.orEmpty() }
    // Only ids present in the remembered list count: if three ids are selected but two are listed,
    // the bar shows 2.
    val selectedJunk = junk.filter { it.id in st.selected }

    // The Box lets the SelectionBar overlay the bottom of the list instead of taking space below
    // it.
    Box(Modifier.fillMaxSize()) {
        // The storage figures don't need media access, so the content always shows.
        MediaGate(alwaysShowContent = true) {
            // The 160 dp bottom padding lets the last cards scroll up above the bottom-aligned
            // SelectionBar.
            LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 160.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // StorageCard draws nothing while st.summary is null, so this item stays empty
                // until a summary arrives.
                item { StorageCard(st) }
                // onNavigate receives the tab index that SmartCard picks for each of its rows.
                item { SmartCard(st, vm::smartScan, vm::cancelScan, onNavigate) }
                item {
                    SurfaceCard(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                AccentIcon(NIcons.folder, accents.junk)
                                Text(
                                    stringResource(R.string.junk_title), Modifier.weight(1f).padding(horizontal = 12.dp),
                                    fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium,
                                )
                                FilledTonalButton(onClick = vm::scanJunk, content = homeJunkScanLabel)
                            }
                            // Nothing below the header shows until st.junkScanned is true.
                            if (st.junkScanned) {
                                if (st.junkCount == 0) {
                                    Text(stringResource(R.string.junk_none), color = MaterialTheme.colorScheme.onSurfaceVariant)
                                } else {
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        // junkCount chooses the plural form and is also the first
                                        // format argument, followed by junkBytes as formatted
                                        // text.
                                        Text(
                                            pluralStringResource(R.plurals.card_files_fmt, st.junkCount, st.junkCount, st.junkBytes.bytesText()),
                                            Modifier.weight(1f),
                                        )
                                        // Selecting all goes through the view model, and the
                                        // checkboxes change once the new state arrives.
                                        TextButton(onClick = { vm.selectAll(true) }, content = homeSelectAllLabel)
                                    }
                                }
                            }
                        }
                    }
                }
                // Keys by id so each row keeps its identity when the list changes; duplicate ids
                // in junk would make LazyColumn throw.
                items(junk, key = { it.id }) { item ->
                    SurfaceCard(Modifier.fillMaxWidth()) {
                        Row(
                            Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The checkbox only mirrors st.selected, and a click asks the view
                            // model to toggle that id.
                            Checkbox(checked = item.id in st.selected, onCheckedChange = { vm.toggle(item.id) })
                            Text(item.name, Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Text(item.size.bytesText(), Modifier.padding(horizontal = 8.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                }
                item {
                    SurfaceCard(Modifier.fillMaxWidth()) {
                        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                            // While cacheFreed is null the text is empty, but its weight still
                            // pushes the button to the row's end.
                            Text(
                                st.cacheFreed?.let { stringResource(R.string.cache_freed, it.bytesText()) } ?: "",
                                Modifier.weight(1f),
                            )
                            FilledTonalButton(onClick = vm::clearOwnCache, content = homeCacheClearOwnLabel)
                        }
                    }
                }
            }
        }
        // The count, the summed size and the list handed to delete all come from the same filtered
        // selectedJunk.
        SelectionBar(
            visible = selectedJunk.isNotEmpty(),
            text = stringResource(R.string.action_delete_selected, selectedJunk.size, selectedJunk.sumOf { it.size }.bytesText()),
            onDelete = { delete(selectedJunk) },
            modifier = Modifier.align(Alignment.BottomCenter),
        )
    }
}

@Composable
private fun StorageCard(st: HomeState) {
    // Returns before drawing anything while there is no summary.
    val summary = st.summary ?: return
    SurfaceCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(stringResource(R.string.home_storage), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Text(stringResource(R.string.home_used, summary.used.bytesText(), summary.total.bytesText()))
            // A zero total would make the fraction NaN or infinite, so the bar shows empty
            // instead; 32 GB used of 128 GB gives 0.25.
            ProgressBar(
                if (summary.total > 0) summary.used.toFloat() / summary.total else 0f,
                MaterialTheme.colorScheme.primary, MaterialTheme.colorScheme.surfaceVariant, height = 10.dp,
            )
            Text(stringResource(R.string.home_free, summary.free.bytesText()), color = MaterialTheme.colorScheme.onSurfaceVariant)
            // Lists categories largest first; equal sizes keep the map's order because
            // sortedByDescending is stable.
            summary.byCategory.entries.sortedByDescending { it.value }.forEach { (cat, bytes) ->
                Row {
                    Text(categoryLabel(cat), Modifier.weight(1f))
                    Text(bytes.bytesText(), fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}

@Composable
private fun SmartCard(st: HomeState, onScan: () -> Unit, onCancel: () -> Unit, onNavigate: (Int) -> Unit) {
    SurfaceCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    stringResource(R.string.smart_scan), Modifier.weight(1f),
                    fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium,
                )
                // While scanning, the scan button is replaced by cancel, so a second scan can't be
                // started from this card.
                if (st.scanning) TextButton(onClick = onCancel, content = homeCancelLabel)
                else Button(onClick = onScan) { Text(stringResource(R.string.smart_scan)) }
            }
            if (st.scanning) {
                ProgressBar(st.progress, MaterialTheme.colorScheme.primary, MaterialTheme.colorScheme.surfaceVariant)
                // st.step indexes these five labels in order.
                val steps = listOf(R.string.step_storage, R.string.step_files, R.string.step_photos, R.string.step_apps, R.string.step_network)
                // coerceIn clamps an out-of-range step: 7 shows step_network and -1 shows
                // step_storage.
                Text(stringResource(steps[st.step.coerceIn(0, steps.lastIndex)]), color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            if (st.scanFailed) {
                // A null scanError still shows the message, with an empty string in its place.
                Text(stringResource(R.string.smart_failed, st.scanError.orEmpty()), color = MaterialTheme.colorScheme.error)
            }
            // This returns from the Column lambda only: without a smart result the rows are
            // skipped, but the header, progress and error above still show.
            val smart = st.smart ?: return@Column
            // Each row calls onNavigate with a fixed index: 1 for large files, 5 for videos, 2 for
            // similar photos, 3 for apps and 4 for network.
            SmartRow(NIcons.folder, accents.files, stringResource(R.string.smart_large),
                pluralStringResource(R.plurals.card_files_fmt, smart.largeCount, smart.largeCount, smart.largeBytes.bytesText())) { onNavigate(1) }
            SmartRow(NIcons.video, accents.video, stringResource(R.string.cat_videos),
                pluralStringResource(R.plurals.card_files_fmt, smart.videoCount, smart.videoCount, smart.videoBytes.bytesText())) { onNavigate(5) }
            SmartRow(NIcons.image, accents.photos, stringResource(R.string.smart_similar),
                stringResource(R.string.smart_similar_fmt, smart.similarGroups, smart.similarReclaimable.bytesText())) { onNavigate(2) }
            SmartRow(NIcons.apps, accents.apps, stringResource(R.string.tab_apps),
                stringResource(R.string.card_apps_fmt, smart.appCount)) { onNavigate(3) }
            // A null netBytes24h shows the usage-permission title in place of a byte count.
            SmartRow(NIcons.network, accents.network, stringResource(R.string.smart_net),
                smart.netBytes24h?.bytesText() ?: stringResource(R.string.perm_usage_title)) { onNavigate(4) }
        }
    }
}

@Composable
private fun SmartRow(icon: ImageVector, color: Color, title: String, value: String, onClick: () -> Unit) {
    SurfaceCard(Modifier.fillMaxWidth(), onClick = onClick, containerColor = MaterialTheme.colorScheme.surfaceContainerHigh) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            AccentIcon(icon, color)
            // The weight gives the text column all the row width left after the icon.
            Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                Text(title, fontWeight = FontWeight.SemiBold)
                Text(value, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
