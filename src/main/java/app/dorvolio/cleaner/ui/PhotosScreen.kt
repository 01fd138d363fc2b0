/*
 * Shows the photo-cleanup screen. PhotosScreen collects PhotosViewModel state, builds a delete
 * flow from the container's media, and passes both to PhotosContent inside MediaGate.
 * PhotosContent draws a scan card with progress. Once a result exists, it adds three tabs (similar
 * groups, blurry, and screenshots filtered by age) and a lazy grid of Cells. Selection lives in
 * the state as ids: Cell only reports taps through onToggle, and the bottom SelectionBar deletes
 * the selected items found in any tab's current list.
 */
package app.dorvolio.cleaner.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import app.dorvolio.cleaner.AppContainer
import app.dorvolio.cleaner.R
import app.dorvolio.cleaner.domain.Analysis
import app.dorvolio.cleaner.domain.MediaItem
import app.dorvolio.cleaner.presentation.PhotosState
import app.dorvolio.cleaner.presentation.PhotosViewModel

/**
 * Connects PhotosViewModel and the container's media to the stateless PhotosContent, mapping each
 * user action to a view model method.
 */
@Composable
fun PhotosScreen(c: AppContainer, vm: PhotosViewModel) {
    // Lifecycle-aware collection stops reading the flow while the screen is below STARTED, and
    // each new state recomposes the content.
    val state by vm.state.collectAsStateWithLifecycle()
    // vm.afterDelete is handed to the delete flow as its onDone callback.
    val deleteFlow = rememberDeleteFlow(c.media, onDone = vm::afterDelete)
    MediaGate {
        PhotosContent(state,
            onShotAge = vm::setShotAge, onScan = vm::scan, onCancel = vm::cancelScan,
            onTab = vm::setTab, onToggle = vm::toggle,
            onDelete = { items -> deleteFlow(items) })
    }
}

/**
 * Holds no state of its own apart from animations and remembered lambdas: all data comes from st,
 * and every user action goes out through the callbacks.
 */
@Composable
fun PhotosContent(st: PhotosState,
    onShotAge: (Int) -> Unit = {},
    onScan: () -> Unit, onCancel: () -> Unit,
    onTab: (Int) -> Unit, onToggle: (Long) -> Unit,
    onDelete: (List<MediaItem>) -> Unit
) {
    val r = st.result
    // Screenshots older than the chosen age, measured against the current time.
    val screens = if (r == null) emptyList() else
        Analysis.olderThan(
            r.screenshots, st.shotAge, System.currentTimeMillis() / 1000L
        ) { it.dateModifiedSec }
    // Every candidate across the three tabs, deduplicated by id.
    val visibleItems: List<MediaItem> = r
        ?.let { (it.similar.flatMap { g -> g.items } + it.blurry + screens).distinctBy { i -> i.id } }
        .orEmpty()
    // Only ids that appear in the current lists count. A selected screenshot hidden by a stricter
    // age filter is neither counted in the bar nor passed to onDelete.
    val selected = visibleItems.filter { it.id in st.selected }
    // True when some similar group has every one of its items selected, e.g. a group of 3 with all
    // 3 ids in st.selected. It shows the warning and marks the delete bar as dangerous. Blurry and
    // screenshot selections never set it.
    val allSelected = r != null && r.similar.any { g -> g.items.all { it.id in st.selected } }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            ScreenHeader(stringResource(R.string.tab_photos), stringResource(R.string.photos_note))

            // Progress card
            SurfaceCard(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        AccentIcon(NIcons.image, accents.photos)
                        Text(
                            if (st.running) stringResource(R.string.photos_progress, st.done, st.total)
                            else stringResource(R.string.photos_scan),
                            modifier = Modifier.weight(1f).padding(horizontal = 12.dp),
                            fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                        // While scanning, the button becomes Cancel. Otherwise it starts a scan,
                        // labelled rescan once a result exists.
                        if (st.running) TextButton(onClick = onCancel) { Text(stringResource(R.string.action_cancel)) }
                        else Button(onClick = onScan) {
                            Text(stringResource(if (r == null) R.string.photos_scan else R.string.action_rescan))
                        }
                    }
                    AnimatedVisibility(visible = st.running) {
                        // Guards the zero total before a scan reports any work. For example, done
                        // 30 of total 120 gives 0.25, and the bar animates toward it over 300 ms
                        // instead of jumping.
                        val targetProgress = if (st.total == 0) 0f else st.done.toFloat() / st.total
                        val animatedProgress by animateFloatAsState(
                            targetValue = targetProgress, animationSpec = tween(300), label = "pp"
                        )
                        ProgressBar(animatedProgress, accents.photos, MaterialTheme.colorScheme.surfaceVariant, height = 10.dp)
                    }
                }
            }

            // Tabs and grid appear only after a scan has produced a result. During a first scan,
            // only the progress card shows.
            if (r != null) {
                Row(Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top) {
                    // remember keyed on onTab keeps the same click lambda across recompositions
                    // until the callback changes. The similar count sums items over all groups,
                    // while the screenshots count is the unfiltered total rather than the
                    // age-filtered list.
                    FilterChip(st.tab == 0, remember(onTab) { { onTab(0) } },
                        label = { Text(stringResource(R.string.tab_similar, r.similar.sumOf { it.items.size })) })
                    FilterChip(st.tab == 1, remember(onTab) { { onTab(1) } },
                        label = { Text(stringResource(R.string.tab_blurry, r.blurry.size)) })
                    FilterChip(st.tab == 2, remember(onTab) { { onTab(2) } },
                        label = { Text(stringResource(R.string.tab_screens, r.screenshots.size)) })
                }
                // Age filter for screenshots: older than N days; 0 shows everything.
                if (st.tab == 2) {
                    Row(Modifier.padding(horizontal = 16.dp, vertical = 2.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top) {
                        // The chips pass ages 0, 30 and 90. The chosen value returns as st.shotAge
                        // and feeds the olderThan filter above.
                        FilterChip(st.shotAge == 0, remember(onShotAge) { { onShotAge(0) } },
                            label = { Text(stringResource(R.string.shots_all)) })
                        FilterChip(st.shotAge == 30, remember(onShotAge) { { onShotAge(30) } },
                            label = { Text(stringResource(R.string.shots_month)) })
                        FilterChip(st.shotAge == 90, remember(onShotAge) { { onShotAge(90) } },
                            label = { Text(stringResource(R.string.shots_90)) })
                    }
                }
                // Shown whenever allSelected holds, whichever tab is active, since that flag looks
                // only at similar groups.
                if (allSelected) Text(stringResource(R.string.warn_group_all),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(horizontal = 20.dp))

                // Columns are at least 108 dp wide, so the column count follows the screen width.
                // The 160 dp bottom padding lets the last rows scroll clear of the SelectionBar
                // that overlays the bottom of the Box.
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(108.dp),
                    contentPadding = PaddingValues(start = 12.dp, end = 12.dp, top = 4.dp, bottom = 160.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    modifier = Modifier.fillMaxSize()
                ) {
                    when (st.tab) {
                        0 -> {
                            // Spanning maxLineSpan gives headers and empty states a full row of
                            // their own instead of one cell.
                            if (r.similar.isEmpty()) item(span = { GridItemSpan(maxLineSpan) }) {
                                EmptyState(NIcons.image, stringResource(R.string.photos_none))
                            }
                            r.similar.forEachIndexed { gi, g ->
                                item(span = { GridItemSpan(maxLineSpan) }) {
                                    // A group with any exact ids gets the exact title. gi + 1
                                    // numbers groups from 1, and the group's reclaimable size is
                                    // shown as bytes text.
                                    val titleRes = if (g.exactIds.isNotEmpty()) R.string.group_title_exact else R.string.group_title
                                    Text(stringResource(titleRes, gi + 1, g.reclaimable.bytesText()),
                                        fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall,
                                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp))
                                }
                                // Grid keys must be unique. The group index prefix keeps them
                                // distinct even if one id sits in more than one group, and the b
                                // and c prefixes separate the other tabs' keys.
                                items(g.items, key = { "s${gi}_${it.id}" }) { item ->
                                    Cell(item, item.id in st.selected, exact = item.id in g.exactIds,
                                        onToggle = { onToggle(item.id) })
                                }
                            }
                        }
                        1 -> {
                            if (r.blurry.isEmpty()) item(span = { GridItemSpan(maxLineSpan) }) {
                                EmptyState(NIcons.image, stringResource(R.string.photos_none))
                            }
                            items(r.blurry, key = { "b${it.id}" }) { item ->
                                Cell(item, item.id in st.selected, exact = false,
                                    onToggle = { onToggle(item.id) })
                            }
                        }
                        else -> {
                            // With an age filter set, the empty message says no old screenshots
                            // rather than no photos.
                            if (screens.isEmpty()) item(span = { GridItemSpan(maxLineSpan) }) {
                                EmptyState(NIcons.image,
                                    stringResource(if (st.shotAge > 0) R.string.shots_none_old
                                        else R.string.photos_none))
                            }
                            items(screens, key = { "c${it.id}" }) { item ->
                                Cell(item, item.id in st.selected, exact = false,
                                    onToggle = { onToggle(item.id) })
                            }
                        }
                    }
                }
            } else if (!st.running) {
                // The idle placeholder appears only when no result exists and no scan is running.
                EmptyState(NIcons.image, stringResource(R.string.photos_idle_title),
                    stringResource(R.string.photos_idle_body))
            }
        }
        // Count and summed size come from selected, so the bar describes exactly the list onDelete
        // receives. For example, three 2 MB items show as 3 and 6 MB.
        SelectionBar(
            visible = selected.isNotEmpty(),
            text = stringResource(R.string.action_delete_selected, selected.size, selected.sumOf { it.size }.bytesText()),
            danger = allSelected,
            onDelete = { onDelete(selected) },
            modifier = Modifier.align(Alignment.BottomCenter)
        )
    }
}

/**
 * Draws one selectable thumbnail tile in layers. The thumbnail is at the bottom, then a
 * primary-coloured scrim whose alpha animates to 0.38 when selected. A check circle at top end is
 * filled and ticked when selected, and an exact badge sits at bottom start when exact is set. A
 * tap anywhere on the tile toggles it, and the item name is exposed to accessibility services.
 */
@Composable
private fun Cell(m: MediaItem, selected: Boolean, exact: Boolean, onToggle: () -> Unit) {
    // Scrim fades in over the thumbnail while the item is selected.
    val scrim by animateFloatAsState(if (selected) .38f else 0f, tween(180), label = "scrim")
    Box(Modifier.size(108.dp).clip(RoundedCornerShape(14.dp))
        .semantics { contentDescription = m.name }
        .clickable { onToggle() }) {
        Thumb(m, 108.dp, Modifier.fillMaxSize())
        // matchParentSize sizes the scrim to the tile without taking part in its measurement, so
        // it always covers the thumbnail exactly.
        Box(Modifier.matchParentSize().background(
            MaterialTheme.colorScheme.primary.copy(scrim)))
        Box(Modifier.align(Alignment.TopEnd).padding(6.dp).size(24.dp).clip(CircleShape)
            .background(if (selected) MaterialTheme.colorScheme.primary else Color.Black.copy(.35f)),
            contentAlignment = Alignment.Center) {
            // Unselected tiles keep an empty translucent black circle, which marks the tap target
            // without a tick.
            if (selected) Icon(NIcons.check, null, Modifier.size(15.dp), tint = Color.White)
        }
        // The badge appears only for items whose id is in the group's exactIds, so it appears only
        // on the similar tab.
        if (exact) Box(Modifier.align(Alignment.BottomStart).padding(6.dp)
            .clip(CircleShape).background(MaterialTheme.colorScheme.error)
            .padding(horizontal = 8.dp, vertical = 2.dp)) {
            Text(stringResource(R.string.exact_badge), color = Color.White,
                style = MaterialTheme.typography.labelSmall)
        }
    }
}
