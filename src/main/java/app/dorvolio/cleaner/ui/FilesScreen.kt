/*
 * Renders the Files tab as Compose UI: a header, category and WhatsApp filter chips, a checkable
 * list of media, a bottom bar for deleting the selection, and dialogs for compressing a video or a
 * photo. FilesScreen collects three state flows from FilesViewModel and passes them, with
 * view-model method references as callbacks, into FilesContent. FilesContent keeps no state of its
 * own and draws only what FilesState, CompressState and PhotoCompressState hold. Every user action
 * goes back to the view model, which publishes new state that recomposes the screen. Each
 * compression dialog is shown while its state's item is non-null, so opening and closing one is
 * just setting or clearing that item.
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
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.dorvolio.cleaner.AppContainer
import app.dorvolio.cleaner.R
import app.dorvolio.cleaner.domain.Analysis
import app.dorvolio.cleaner.domain.FileCategory
import app.dorvolio.cleaner.domain.MediaItem
import app.dorvolio.cleaner.domain.PhotoQuality
import app.dorvolio.cleaner.domain.VideoQuality
import app.dorvolio.cleaner.presentation.CompressState
import app.dorvolio.cleaner.presentation.FilesState
import app.dorvolio.cleaner.presentation.FilesViewModel
import app.dorvolio.cleaner.presentation.PhotoCompressState

/** Files tab: browse, filter and clean media. */
@Composable
fun FilesScreen(c: AppContainer, vm: FilesViewModel) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so the
    // screen stops listening to the flows when it is in the background.
    val state by vm.state.collectAsStateWithLifecycle()
    val compress by vm.compress.collectAsStateWithLifecycle()
    val photo by vm.photo.collectAsStateWithLifecycle()
    // Two delete flows are built up front: the second also gets the WhatsApp warning string. Each
    // gets vm.load as its trailing lambda, so the list can be reloaded through it.
    val confirm = rememberDeleteFlow(c.media) { vm.load() }
    val confirmWa = rememberDeleteFlow(c.media, R.string.wa_delete_warning) { vm.load() }

    MediaGate(true) { access ->
        // Reload whenever the media access level changes.
        LaunchedEffect(access) { vm.load() }
        // onDelete reads state.waMode when it is clicked, not when it is built, so deletes in
        // WhatsApp mode always go through the flow with the warning.
        FilesContent(
            st = state,
            cs = compress,
            onFilter = vm::setFilter,
            onToggle = vm::toggle,
            onDelete = { if (state.waMode) confirmWa(it) else confirm(it) },
            onOpenCompress = vm::openCompress,
            onQuality = vm::setQuality,
            onStart = vm::startCompress,
            onClose = vm::closeCompress,
            onWhatsApp = vm::showWhatsApp,
            onSelectReceived = vm::selectWaReceived,
            ps = photo,
            onOpenPhoto = vm::openPhoto,
            onPhotoQuality = vm::setPhotoQuality,
            onPhotoStart = vm::startPhoto,
            onPhotoClose = vm::closePhoto,
        )
    }
}

/**
 * Stateless renderer of the Files tab: everything it shows comes from st, cs and ps, and every
 * change goes out through a callback. The WhatsApp and photo callbacks default to no-ops, and ps
 * defaults to an empty PhotoCompressState, so a caller can omit them and use only the video path.
 */
@Composable
fun FilesContent(
    st: FilesState,
    cs: CompressState,
    onFilter: (FileCategory?) -> Unit,
    onToggle: (Long) -> Unit,
    onDelete: (List<MediaItem>) -> Unit,
    onOpenCompress: (MediaItem) -> Unit,
    onQuality: (VideoQuality) -> Unit,
    onStart: () -> Unit,
    onClose: () -> Unit,
    onWhatsApp: () -> Unit = {},
    onSelectReceived: () -> Unit = {},
    ps: PhotoCompressState = PhotoCompressState(),
    onOpenPhoto: (MediaItem) -> Unit = {},
    onPhotoQuality: (PhotoQuality) -> Unit = {},
    onPhotoStart: () -> Unit = {},
    onPhotoClose: () -> Unit = {},
) {
    // Selection is matched against the visible list, so ids still in st.selected but filtered out
    // are not counted or deleted. For example, with selected {1, 2, 3} and only items 1 and 3
    // visible, the bar offers 2 items.
    val selectedItems = st.visible.filter { it.id in st.selected }
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            // The subtitle appears only once loaded. Before that it is null. The plural form is
            // chosen by the visible count, and the same count plus the summed byte size fill the
            // format.
            val filesCountLine = if (st.loaded) pluralStringResource(
                R.plurals.card_files_fmt, st.visible.size, st.visible.size, st.visible.sumOf { it.size }.bytesText(),
            ) else null
            ScreenHeader(title = stringResource(R.string.tab_files), subtitle = filesCountLine)

            // Category filter chips: All • WhatsApp • per-category.
            LazyRow(
                contentPadding = PaddingValues(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                item {
                    // "All" counts as selected only when there is no category filter and WhatsApp
                    // mode is off. While in WhatsApp mode it is unselected even if the filter is
                    // null.
                    FilterChip(selected = st.filter == null && !st.waMode, onClick = { onFilter(null) }, label = { Text(stringResource(R.string.filter_all)) })
                }
                item {
                    FilterChip(
                        selected = st.waMode,
                        onClick = onWhatsApp,
                        label = { Text(stringResource(R.string.filter_whatsapp)) },
                    )
                }
                // One chip per FileCategory in enum order. The when below has no else branch, so a
                // new enum value will not compile until it gets a label here.
                items(FileCategory.values().toList()) { cat ->
                    val label = when (cat) {
                        FileCategory.IMAGES -> R.string.filter_photo
                        FileCategory.VIDEOS -> R.string.filter_video
                        FileCategory.AUDIO -> R.string.filter_audio
                        FileCategory.DOCUMENTS -> R.string.filter_document
                        FileCategory.ARCHIVES -> R.string.cat_archives
                        FileCategory.APKS -> R.string.cat_apks
                        FileCategory.OTHER -> R.string.cat_other
                    }
                    // Tapping a category chip passes that category to onFilter. Only the "All"
                    // chip passes null.
                    FilterChip(selected = st.filter == cat, onClick = { onFilter(cat) }, label = { Text(stringResource(label)) })
                }
            }

            when {
                // Loading wins over the empty state. If neither loading nor loaded-and-empty
                // applies, nothing is drawn here and the list below shows the items.
                st.loading -> Box(Modifier.fillMaxWidth().padding(24.dp), Alignment.Center) { CircularProgressIndicator() }
                st.loaded && st.visible.isEmpty() -> EmptyState(
                    NIcons.folder,
                    stringResource(
                        when {
                            // The empty message checks WhatsApp mode first, then an unfiltered
                            // view, and otherwise falls back to the filtered-empty text.
                            st.waMode -> R.string.wa_empty
                            st.filter == null -> R.string.files_empty
                            else -> R.string.files_empty_filtered
                        },
                    ),
                )
            }

            // In WhatsApp mode a note card sits above the list.
            if (st.waMode) {
                SurfaceCard(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
                    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(
                            stringResource(R.string.wa_note),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        // The "select received" button appears only when there are received files,
                        // and it shows their count and total size.
                        if (st.waReceived.isNotEmpty()) {
                            FilledTonalButton(onClick = onSelectReceived) {
                                Text(
                                    stringResource(
                                        R.string.wa_select_received,
                                        st.waReceived.size,
                                        st.waReceived.sumOf { it.size }.bytesText(),
                                    ),
                                )
                            }
                        }
                    }
                }
            }

            // The large bottom padding lets the last rows scroll clear of the SelectionBar, which
            // overlays the bottom of the enclosing Box.
            LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 160.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Keying by id keeps each row tied to its item across reloads and filter changes.
                // LazyColumn rejects duplicate keys, so ids in st.visible must be unique.
                items(st.visible, key = { it.id }) { item ->
                    SurfaceCard {
                        Row(
                            Modifier.fillMaxWidth().padding(12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            // The checked state comes only from st.selected. The checkbox never
                            // holds state itself and just asks the view model to toggle the id.
                            Checkbox(checked = item.id in st.selected, onCheckedChange = { onToggle(item.id) })
                            Column(Modifier.weight(1f)) {
                                Text(
                                    item.name,
                                    fontWeight = FontWeight.SemiBold,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                                Text(
                                    item.size.bytesText(),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                            // Videos open the video dialog and images open the photo
                            // dialog. Other kinds get no compress button.
                            if (item.category == FileCategory.VIDEOS) {
                                // Videos open the video compression dialog, which appears once the
                                // view model sets cs.item.
                                IconButton(onClick = { onOpenCompress(item) }) { Icon(NIcons.compress, "Compress") }
                            } else if (item.category == FileCategory.IMAGES) {
                                // Images open the photo dialog, which appears once ps.item is set.
                                IconButton(onClick = { onOpenPhoto(item) }) { Icon(NIcons.compress, "Compress") }
                            }
                        }
                    }
                }
            }
        }

        // Drawn over the list and aligned to the bottom. Its text and its delete action use the
        // same selectedItems list, so the count shown matches what gets deleted.
        SelectionBar(
            visible = selectedItems.isNotEmpty(),
            text = stringResource(R.string.action_delete_selected, selectedItems.size, selectedItems.sumOf { it.size }.bytesText()),
            onDelete = { onDelete(selectedItems) },
            modifier = Modifier.align(Alignment.BottomCenter),
        )
    }

    // Shown while cs.item is set. Tapping outside or pressing back does nothing while running, so
    // compression can only be left through the dismiss button, which then reads Cancel.
    cs.item?.let { target ->
        AlertDialog(
            onDismissRequest = { if (!cs.running) onClose() },
            confirmButton = {
                if (cs.result?.outputUri == null) {
                    // Until a result with an output exists, the confirm button is Compress and is
                    // disabled while running. A failed result has no outputUri, so Compress comes
                    // back and allows a retry with another quality.
                    TextButton(onStart, enabled = !cs.running) { Text(stringResource(R.string.action_compress)) }
                } else {
                    // After success only Done remains. The dismiss button below is removed, so
                    // closing is the single way out.
                    TextButton(onClose) { Text(stringResource(R.string.action_done)) }
                }
            },
            dismissButton = if (cs.result?.outputUri == null) {
                {
                    // Both labels call onClose. It reads Cancel during a run and Close otherwise.
                    TextButton(onClose) {
                        Text(stringResource(if (cs.running) R.string.action_cancel else R.string.action_close))
                    }
                }
            } else null,
            title = { Text(stringResource(R.string.video_title)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(target.name, fontWeight = FontWeight.SemiBold, maxLines = 1)
                    Text(stringResource(R.string.video_current, target.size.bytesText()))
                    Text(
                        stringResource(R.string.video_honest),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // One radio button per VideoQuality, locked while running so the quality
                    // cannot change mid-run.
                    VideoQuality.values().forEach { quality ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            RadioButton(
                                selected = cs.quality == quality,
                                onClick = { onQuality(quality) },
                                enabled = !cs.running,
                            )
                            Text(
                                stringResource(
                                    when (quality) {
                                        // This when has no else branch, so adding a VideoQuality
                                        // value requires a label here.
                                        VideoQuality.HIGH -> R.string.q_high
                                        VideoQuality.BALANCED -> R.string.q_balanced
                                        VideoQuality.SMALL -> R.string.q_small
                                    },
                                ),
                            )
                        }
                    }
                    if (cs.running) {
                        // A determinate bar driven by cs.progress appears only during a run.
                        ProgressBar(
                            cs.progress,
                            MaterialTheme.colorScheme.primary,
                            MaterialTheme.colorScheme.surfaceVariant,
                            height = 10.dp,
                        )
                    }
                    // The result shows as success with before and after sizes and a percent change
                    // from Analysis.percentChange. It may instead be the special NOT_SMALLER
                    // error, or any other error text, with an empty string when error is null.
                    cs.result?.let { result ->
                        when {
                            result.outputUri != null -> Text(
                                stringResource(
                                    R.string.video_done,
                                    result.beforeBytes.bytesText(),
                                    result.afterBytes.bytesText(),
                                    Analysis.percentChange(result.beforeBytes, result.afterBytes),
                                ),
                                color = MaterialTheme.colorScheme.secondary,
                            )
                            // NOT_SMALLER is matched as an exact string and gets its own message
                            // instead of the generic failure text.
                            result.error == "NOT_SMALLER" -> Text(stringResource(R.string.video_not_smaller))
                            else -> Text(
                                stringResource(R.string.video_failed, result.error ?: ""),
                                color = MaterialTheme.colorScheme.error,
                            )
                        }
                    }
                }
            },
            shape = MaterialTheme.shapes.extraLarge,
        )
    }

    // Photo dialog: same flow and button rules as the video dialog, driven by ps and the photo
    // callbacks.
    ps.item?.let { target ->
        AlertDialog(
            onDismissRequest = { if (!ps.running) onPhotoClose() },
            confirmButton = {
                if (ps.result?.outputUri == null) {
                    TextButton(onPhotoStart, enabled = !ps.running) { Text(stringResource(R.string.action_compress)) }
                } else {
                    TextButton(onPhotoClose) { Text(stringResource(R.string.action_done)) }
                }
            },
            dismissButton = if (ps.result?.outputUri == null) {
                {
                    // Kept enabled during a run so the user can still cancel, even though outside
                    // taps are ignored.
                    TextButton(onPhotoClose, enabled = true) {
                        Text(stringResource(if (ps.running) R.string.action_cancel else R.string.action_close))
                    }
                }
            } else null,
            title = { Text(stringResource(R.string.photo_title)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(target.name, fontWeight = FontWeight.SemiBold, maxLines = 1)
                    // Reuses the video "current size" string for the photo's size.
                    Text(stringResource(R.string.video_current, target.size.bytesText()))
                    Text(
                        stringResource(R.string.photo_honest),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // PhotoQuality options are locked while running, as in the video dialog. The
                    // when below has no else branch.
                    PhotoQuality.values().forEach { quality ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            RadioButton(
                                selected = ps.quality == quality,
                                onClick = { onPhotoQuality(quality) },
                                enabled = !ps.running,
                            )
                            Text(
                                stringResource(
                                    when (quality) {
                                        PhotoQuality.HIGH -> R.string.pq_high
                                        PhotoQuality.BALANCED -> R.string.pq_balanced
                                        PhotoQuality.SMALL -> R.string.pq_small
                                    },
                                ),
                            )
                        }
                    }
                    if (ps.running) {
                        // Photos show an indeterminate spinner during a run, because ps supplies
                        // no progress value here.
                        CircularProgressIndicator()
                    }
                    // Result handling matches the video dialog and reuses its done, not-smaller
                    // and failed strings.
                    ps.result?.let { result ->
                        when {
                            result.outputUri != null -> Text(
                                stringResource(
                                    R.string.video_done,
                                    result.beforeBytes.bytesText(),
                                    result.afterBytes.bytesText(),
                                    Analysis.percentChange(result.beforeBytes, result.afterBytes),
                                ),
                                color = MaterialTheme.colorScheme.secondary,
                            )
                            result.error == "NOT_SMALLER" -> Text(stringResource(R.string.video_not_smaller))
                            else -> Text(
                                stringResource(R.string.video_failed, result.error ?: ""),
                                color = MaterialTheme.colorScheme.error,
                            )
                        }
                    }
                }
            },
            shape = MaterialTheme.shapes.extraLarge,
        )
    }
}
