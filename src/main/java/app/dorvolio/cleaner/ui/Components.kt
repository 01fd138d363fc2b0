/*
 * Shared Compose pieces for a storage cleaner screen: permission checks and prompts, a confirmed
 * deletion flow, thumbnails and small layout helpers. mediaAccess turns all-files access and the
 * per-version runtime permissions into one MediaAccess level. MediaGate reads that level when
 * first composed, on every resume and after each permission request, and shows prompt cards above
 * its content. rememberDeleteFlow keeps the pending selection in state and shows a confirmation
 * dialog. On Android 11+ it sends media items to a system request and deletes other files
 * directly; older versions use a repeating consent loop, and onDone fires when deletion finishes.
 */
package app.dorvolio.cleaner.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.core.graphics.drawable.toBitmap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LifecycleResumeEffect
import app.dorvolio.cleaner.R
import app.dorvolio.cleaner.data.MediaRepository
import app.dorvolio.cleaner.domain.Analysis
import app.dorvolio.cleaner.domain.FileCategory
import app.dorvolio.cleaner.domain.MediaItem
import coil3.compose.AsyncImage
import java.util.Locale

/** True on Android 11+ when all-files access has been granted. */
fun allFilesGranted(): Boolean =
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
        runCatching { Environment.isExternalStorageManager() }.getOrDefault(false)

/**
 * Any result other than PERMISSION_GRANTED counts as not granted.
 */
private fun isGranted(context: Context, permission: String): Boolean =
    ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

/**
 * Reports what the user actually granted — full media, partial selection, or none — across all
 * supported API levels.
 */
fun mediaAccess(ctx: Context): MediaAccess {
    // All-files access counts as FULL before any runtime media permission is looked at, on every
    // API level.
    if (allFilesGranted()) return MediaAccess.FULL
    // From Android 13 the media permissions are split by type, so the older storage permission is
    // not consulted on this branch.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        when {
            // Either images or video alone is enough for FULL, and audio is not checked. For
            // example, a user who granted only video still gets FULL.
            isGranted(ctx, Manifest.permission.READ_MEDIA_IMAGES) ||
                isGranted(ctx, Manifest.permission.READ_MEDIA_VIDEO) -> MediaAccess.FULL
            // The user-selected permission is tested only after both full permissions have failed,
            // so holding a full permission always wins over a partial selection.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
                isGranted(ctx, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED) -> MediaAccess.PARTIAL
            else -> MediaAccess.NONE
        }
    } else if (isGranted(ctx, Manifest.permission.READ_EXTERNAL_STORAGE)) {
        // Below Android 13 the single read permission decides between FULL and NONE, and there is
        // no partial state.
        MediaAccess.FULL
    } else {
        // Returned when no qualifying permission is held on a pre-13 device.
        MediaAccess.NONE
    }
}

/** Media permissions to request for the running API level. */
private fun mediaPermissions(): Array<String> = when {
    // On Android 14+ the user-selected permission is requested together with the full ones, which
    // lets the system dialog offer a partial photo selection that mediaAccess later reports as
    // PARTIAL.
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE -> arrayOf(
        Manifest.permission.READ_MEDIA_IMAGES,
        Manifest.permission.READ_MEDIA_VIDEO,
        Manifest.permission.READ_MEDIA_AUDIO,
        Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED,
    )
    // On Android 13 the three granular media permissions replace the storage permissions.
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> arrayOf(
        Manifest.permission.READ_MEDIA_IMAGES,
        Manifest.permission.READ_MEDIA_VIDEO,
        Manifest.permission.READ_MEDIA_AUDIO,
    )
    // From Android 10 through 12 only read access is requested; the write permission is requested
    // only on older versions.
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> arrayOf(
        Manifest.permission.READ_EXTERNAL_STORAGE,
    )
    else -> arrayOf(
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
    )
}

/** Whether the app's manifest requests MANAGE_EXTERNAL_STORAGE (Android 11+ only). */
private fun declaresAllFiles(ctx: Context): Boolean = runCatching {
    // MANAGE_EXTERNAL_STORAGE exists only from Android 11, so earlier versions report false
    // without querying the package manager.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // requestedPermissions can be null when nothing is requested, and `== true` maps that to
        // false. Any exception from the lookup falls back to false through runCatching.
        @Suppress("DEPRECATION")
        ctx.packageManager.getPackageInfo(ctx.packageName, PackageManager.GET_PERMISSIONS)
            .requestedPermissions?.contains(Manifest.permission.MANAGE_EXTERNAL_STORAGE) == true
    } else false
}.getOrDefault(false)

/** Framed info/decision card with an optional primary button and secondary text button. */
@Composable
fun InfoCard(
    title: String,
    body: String,
    button: String? = null,
    secondary: String? = null,
    onSecondary: () -> Unit = {},
    onClick: () -> Unit = {},
) {
    // Uses the tertiary container colour, the same colour the usage banner uses, so both kinds of
    // prompt look alike.
    Card(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.tertiaryContainer),
    ) {
        Column(
            Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                title,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onTertiaryContainer,
            )
            Text(
                body,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onTertiaryContainer,
            )
            // The secondary action is nested inside this check, so a card given only secondary
            // text shows no buttons at all.
            if (button != null) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // onClick defaults to a no-op, so a button given text but no handler does
                    // nothing when tapped.
                    Button(onClick = onClick) { Text(button) }
                    if (secondary != null) {
                        TextButton(onClick = onSecondary) { Text(secondary, color = MaterialTheme.colorScheme.onTertiaryContainer) }
                    }
                }
            }
        }
    }
}

/**
 * Shows media-permission and all-files access cards when needed, followed by the media content.
 * A dismissed all-files card stays hidden for the session.
 */
@Composable
fun MediaGate(
    showAllFilesCard: Boolean = false,
    alwaysShowContent: Boolean = false,
    content: @Composable (MediaAccess) -> Unit,
) {
    // Session-scoped so an explicit "Later" survives rotation but returns after app relaunch.
    var dismissedThisSession by rememberSaveable { mutableStateOf(false) }
    // The context is used both for the permission checks and for starting the settings activity
    // from the all-files card.
    val ctx = LocalContext.current
    // Recomputed on resume: access can change (revoked in Settings, picker results) while we are gone.
    var access by remember { mutableStateOf(mediaAccess(ctx)) }
    // The result map is ignored. Access is read again from the system, so a partial photo
    // selection is reported as PARTIAL rather than as a plain denial.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        access = mediaAccess(ctx)
    }
    // Also runs on the first resume, which refreshes the initial value. The empty onPauseOrDispose
    // is required by the effect's API and has nothing to release.
    LifecycleResumeEffect(Unit) { access = mediaAccess(ctx); onPauseOrDispose {} }
    // Queries the package manager on each recomposition. The all-files card can only appear when
    // this is true.
    val declares = declaresAllFiles(ctx)

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Exactly one media card is shown at a time, chosen from the current access level.
        when (access) {
            MediaAccess.NONE -> InfoCard(
                stringResource(R.string.perm_media_title), stringResource(R.string.perm_media_body),
                stringResource(R.string.action_allow), null, onClick = { launcher.launch(mediaPermissions()) },
            )
            // For PARTIAL the same permission request is launched again, which lets the user widen
            // or change the selection.
            MediaAccess.PARTIAL -> InfoCard(
                stringResource(R.string.perm_partial_title), stringResource(R.string.perm_partial_body),
                stringResource(R.string.action_select_more), null, onClick = { launcher.launch(mediaPermissions()) },
            )
            // Full access needs no prompt here.
            MediaAccess.FULL -> Unit
        }
        // All four conditions must hold: the caller opted in, the card was not dismissed this
        // session, the manifest declares the permission, and it is not yet granted. The intent's
        // package URI opens this app's own entry on the system page.
        if (showAllFilesCard && !dismissedThisSession && declares && !allFilesGranted()) InfoCard(
            stringResource(R.string.perm_allfiles_title), stringResource(R.string.perm_allfiles_body),
            stringResource(R.string.action_allow), stringResource(R.string.action_later),
            onSecondary = { dismissedThisSession = true },   // prompt dismissed for this session only
            onClick = {                                      // open the system All-files page directly
                ctx.startActivity(
                    Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:${ctx.packageName}"))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            },
        )
        // Content needs some media access unless the caller asks to always show it.
        if (access != MediaAccess.NONE || alwaysShowContent) content(access)
    }
}

/**
 * Banner prompting the grant of the system "Usage access" special permission. Hidden once access
 * is granted; calls [onResumeCheck] on every resume and is dismissible per-session.
 */
@Composable
fun UsageBanner(hasAccess: Boolean, onResumeCheck: () -> Unit) {
    // Needed only to launch the settings activity from the button.
    val ctx = LocalContext.current
    // rememberSaveable keeps the dismissal across configuration changes but not across a fresh
    // start.
    var dismissedThisSession by rememberSaveable { mutableStateOf(false) }
    // Registered before the early return below, so the caller's check still runs on each resume
    // while the banner is hidden. That lets hasAccess update after the user comes back from
    // Settings.
    LifecycleResumeEffect(Unit) { onResumeCheck(); onPauseOrDispose {} }
    // Nothing is drawn once access is granted or the user chose Later.
    if (hasAccess || dismissedThisSession) return
    Card(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.tertiaryContainer),
    ) {
        // Cached once and reused for every text and for the step badges.
        val onTertiary = MaterialTheme.colorScheme.onTertiaryContainer
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
            Text(stringResource(R.string.perm_usage_title),
                style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, color = onTertiary)
            Text(stringResource(R.string.perm_usage_body),
                style = MaterialTheme.typography.bodyMedium, color = onTertiary)
            // Numbered in-app steps for granting usage access.
            listOf(R.string.usage_step1, R.string.usage_step2, R.string.usage_step3).forEachIndexed { i, step ->
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    // The badge swaps the card's colours (onTertiary disc, tertiary text) so the
                    // step number stands out.
                    Box(
                        Modifier.size(24.dp).clip(CircleShape)
                            .background(onTertiary),
                        contentAlignment = Alignment.Center,
                    ) {
                        // forEachIndexed is zero-based, so i + 1 gives the labels 1, 2 and 3.
                        Text(
                            (i + 1).toString(),
                            style = MaterialTheme.typography.labelMedium,
                            fontWeight = FontWeight.Bold,
                            color = MaterialTheme.colorScheme.tertiaryContainer,
                        )
                    }
                    // Start padding keeps the step text clear of the 24 dp badge.
                    Text(
                        stringResource(step),
                        modifier = Modifier.padding(start = 12.dp),
                        style = MaterialTheme.typography.bodyMedium, color = onTertiary,
                    )
                }
            }
            // Two smaller notes follow the steps, in bodySmall so they read as secondary text.
            Text(
                stringResource(R.string.usage_restricted),
                style = MaterialTheme.typography.bodySmall, color = onTertiary,
            )
            Text(
                stringResource(R.string.usage_privacy),
                style = MaterialTheme.typography.bodySmall, color = onTertiary,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Opens the general Usage access list rather than an app-specific page, so the
                // user still has to find this app there, as the numbered steps describe.
                Button(onClick = {
                    ctx.startActivity(
                        Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                }) { Text(stringResource(R.string.action_open_settings)) }
                // Hides the banner only until the saved state is lost; access itself is not
                // changed.
                TextButton(onClick = { dismissedThisSession = true }) {
                    Text(stringResource(R.string.action_later), color = onTertiary)
                }
            }
        }
    }
}

/**
 * Confirmed deletion runner. Opens a confirmation dialog (mixed trash/delete counts when the
 * selection spans media and non-media under scoped storage, plus the optional [warning] text),
 * then calls [onDone] after deletion. Returns the function that asks to delete a set of items.
 */
@Composable
fun rememberDeleteFlow(
    media: MediaRepository,
    warning: Int? = null,
    onDone: () -> Unit,
): (List<MediaItem>) -> Unit {
    // A non-null value is what shows the confirmation dialog; setting it back to null closes the
    // dialog.
    var pending by remember { mutableStateOf<List<MediaItem>?>(null) }
    // Holds the items a legacy pass could not finish because it needed user consent, so the
    // launcher result can retry them.
    val pendingLegacy = remember { mutableStateOf(emptyList<MediaItem>()) }
    // Legacy (pre-Android 11) deletion, assigned once the consent launcher exists.
    var runLegacy: ((List<MediaItem>) -> Unit)? = null
    // Keeps the non-media part of a mixed selection while the system media dialog is open, because
    // the launcher result arrives asynchronously.
    val nonMediaBatch = remember { mutableStateOf(emptyList<MediaItem>()) }
    val ctx = LocalContext.current

    // Remembered per repository and context. The repository returns how many deletions succeeded,
    // and a shortfall becomes a toast with the failed count and the total. For example, 5 items
    // with 3 successes pass 2 and 5.
    val deleteNonMedia: (List<MediaItem>) -> Unit = remember(media, ctx) {
        { items: List<MediaItem> ->
            val ok = media.deleteNonMedia(items)
            if (ok < items.size) {
                Toast
                    .makeText(
                        ctx,
                        ctx.getString(
                            R.string.delete_partial,
                            items.size - ok,
                            items.size,
                        ),
                        Toast.LENGTH_LONG,
                    ).show()
            }
        }
    }

    // One launcher serves both the Android 11+ media request and the legacy consent prompts, and
    // the API level decides how its result is handled.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result ->
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // The batch is cleared before the result is checked, so a cancelled request also
            // discards the non-media items and does not call onDone.
            val rest = nonMediaBatch.value
            nonMediaBatch.value = emptyList()
            // Delete batched non-media ONLY if the user actually approved the trash request.
            if (result.resultCode == android.app.Activity.RESULT_OK) {
                // Non-media files are deleted only after the media request succeeds, so one
                // confirmation covers both groups.
                if (rest.isNotEmpty()) deleteNonMedia(rest)
                onDone()
            }
        } else {
            // Before Android 11, approval with items still left starts another legacy pass. This
            // repeats until a pass needs no consent. A cancellation or an empty remainder ends the
            // flow through onDone.
            if (result.resultCode == android.app.Activity.RESULT_OK && pendingLegacy.value.isNotEmpty()) {
                runLegacy?.invoke(pendingLegacy.value)
            } else {
                onDone()
            }
        }
    }

    // Assigned after the launcher because each needs the other: the launcher result calls this,
    // and this launches the launcher when consent is needed.
    runLegacy = remember(media, launcher, onDone) {
        { items: List<MediaItem> ->
            val legacy = media.legacyDelete(items)
            // A consent intent means some items could not be deleted yet. Those remaining items
            // are stored, and the launcher result runs them again.
            if (legacy.pendingConsent != null) {
                pendingLegacy.value = legacy.remaining
                launcher.launch(IntentSenderRequest.Builder(legacy.pendingConsent).build())
            } else {
                // Clearing the remainder keeps a later launcher result from retrying stale items.
                pendingLegacy.value = emptyList()
                onDone()
            }
        }
    }

    // The dialog exists only while a selection is pending, and the split below is recomputed from
    // that selection.
    pending?.let { items ->
        val mediaItems = items.filter { it.category == FileCategory.IMAGES || it.category == FileCategory.VIDEOS || it.category == FileCategory.AUDIO }
        // The exact complement of mediaItems, so every item lands in exactly one group.
        val otherItems = items.filter { it.category != FileCategory.IMAGES && it.category != FileCategory.VIDEOS && it.category != FileCategory.AUDIO }
        // The total size of the whole selection, used by the non-mixed wording.
        val bytes = items.sumOf { it.size }
        // The mixed wording applies only on Android 11+ and only when both groups are non-empty.
        // For example, 3 photos and 1 PDF give mixed = true, with counts 3 and 1.
        val mixed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && mediaItems.isNotEmpty() && otherItems.isNotEmpty()
        // Picks the trash wording when every item is media on Android 11+. all() is true for an
        // empty list, so an empty selection there also gets the trash wording.
        val allTrash = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
            items.all { it.category == FileCategory.IMAGES || it.category == FileCategory.VIDEOS || it.category == FileCategory.AUDIO }

        // Clears pending first so the dialog closes before any system UI or deletion starts.
        val confirm: () -> Unit = {
            pending = null
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Media items go through the repository's system request. Only the first element
                // of its result is used as the intent sender. Non-media items are stashed before
                // launching, so the result handler finds them.
                if (mediaItems.isNotEmpty()) {
                    nonMediaBatch.value = otherItems
                    launcher.launch(IntentSenderRequest.Builder(media.deleteRequest(mediaItems).first).build())
                } else {
                    // With no media items there is no system dialog. Non-media files are deleted
                    // directly and onDone runs immediately.
                    deleteNonMedia(otherItems)
                    onDone()
                }
            } else {
                // Before Android 11 the whole selection, media and non-media alike, goes through
                // the legacy consent loop.
                runLegacy?.invoke(items)
            }
        }

        // Dismissing by tapping outside and pressing Keep both just clear pending, so nothing is
        // deleted.
        AlertDialog(
            onDismissRequest = { pending = null },
            title = { Text(stringResource(R.string.confirm_delete_title)) },
            text = {
                val body = if (mixed) {
                    // The mixed text formats each group's count and byte total separately.
                    stringResource(
                        R.string.confirm_mixed,
                        mediaItems.size, Analysis.formatBytes(mediaItems.sumOf { it.size }),
                        otherItems.size, Analysis.formatBytes(otherItems.sumOf { it.size }),
                    )
                } else {
                    // The count is passed twice: once to choose the plural form and once as a
                    // format argument, followed by the formatted total size.
                    pluralStringResource(
                        if (allTrash) R.plurals.confirm_trash else R.plurals.confirm_delete,
                        items.size, items.size, Analysis.formatBytes(bytes),
                    )
                }
                Text(
                    body +
                        if (warning != null) "\n\n" + stringResource(warning) else "",
                )
            },
            confirmButton = {
                TextButton(onClick = confirm) { Text(stringResource(R.string.action_delete)) }
            },
            dismissButton = {
                TextButton(onClick = { pending = null }) { Text(stringResource(R.string.action_keep)) }
            },
        )
    }
    // Remembered without keys so callers get a function with a stable identity. It only records
    // the selection; nothing is deleted until the user confirms.
    return remember { { items: List<MediaItem> -> pending = items } }
}

/**
 * Square thumbnail. Images/videos load through Coil; videos get a small play badge. Other types
 * get a tile with the file extension.
 */
@Composable
fun Thumb(item: MediaItem, size: Dp, modifier: Modifier = Modifier) {
    // The same rounded shape clips both kinds of tile.
    val shape = RoundedCornerShape(14.dp)
    // Only images and videos load pictures from the item URI through Coil. Audio and every other
    // category fall through to the extension tile.
    if (item.category == FileCategory.IMAGES || item.category == FileCategory.VIDEOS) {
        Box(
            modifier.size(size).clip(shape).background(MaterialTheme.colorScheme.surfaceVariant),
            contentAlignment = Alignment.TopStart,
        ) {
            AsyncImage(
                model = item.uri,
                // Decorative thumbnail, so no content description.
                contentDescription = null,
                modifier = Modifier.size(size),
                contentScale = ContentScale.Crop,
            )
            // The play badge is overlaid in the bottom-left corner on top of the cropped image.
            if (item.category == FileCategory.VIDEOS) {
                Box(
                    Modifier.align(Alignment.BottomStart).padding(4.dp).size(20.dp)
                        .clip(CircleShape).background(Color.Black.copy(alpha = 0.55f)),
                    contentAlignment = Alignment.Center,
                ) { Icon(NIcons.play, null, Modifier.size(13.dp), tint = Color.White) }
            }
        }
    } else {
        Box(
            modifier.size(size).clip(shape).background(MaterialTheme.colorScheme.primaryContainer),
            contentAlignment = Alignment.Center,
        ) {
            // substringAfterLast falls back to "?" when there is no dot, and take(4) trims long
            // extensions. For example, "report.final.pdf" gives "PDF" and "data.backup" gives
            // "BACK". Locale.ROOT keeps the uppercasing independent of the device language.
            val ext = item.name.substringAfterLast('.', "?").uppercase(Locale.ROOT).take(4)
            Text(ext, style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onPrimaryContainer)
        }
    }
}

/** Localized label for a [FileCategory]. */
@Composable
fun categoryLabel(c: FileCategory): String = stringResource(
    when (c) {
        // The when has no else branch, so it must list every FileCategory value; adding one
        // without a label here fails to compile.
        FileCategory.IMAGES -> R.string.cat_images
        FileCategory.VIDEOS -> R.string.cat_videos
        FileCategory.AUDIO -> R.string.cat_audio
        FileCategory.DOCUMENTS -> R.string.cat_documents
        FileCategory.ARCHIVES -> R.string.cat_archives
        FileCategory.APKS -> R.string.cat_apks
        FileCategory.OTHER -> R.string.cat_other
    },
)

/** Section heading with horizontal and vertical padding. */
@Composable
fun SectionTitle(text: String) {
    // Uses the same 16 dp horizontal inset as the cards, so headings line up with them.
    Text(
        text,
        style = MaterialTheme.typography.titleMedium,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
    )
}

/** Full-width row with the standard list-row padding and vertically centered content. */
@Composable
fun RowSpace(content: @Composable RowScope.() -> Unit) {
    // Slightly narrower horizontal padding than the cards, for list rows.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

/** Screen title with an optional line under it. */
@Composable
fun ScreenHeader(title: String, subtitle: String? = null) {
    // Wider side padding than the cards sets the screen title apart.
    Column(Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, top = 12.dp, bottom = 8.dp)) {
        Text(title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        if (subtitle != null) {
            Text(subtitle, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/** Rounded surface card; clickable when [onClick] is given. */
@Composable
fun SurfaceCard(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    containerColor: Color = MaterialTheme.colorScheme.surfaceContainer,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = CardDefaults.cardColors(containerColor = containerColor)
    // Only the onClick overload of Card is clickable, so the plain branch gets no click handling
    // at all.
    if (onClick != null) {
        Card(onClick = onClick, modifier = modifier, shape = MaterialTheme.shapes.large, colors = colors, content = content)
    } else {
        Card(modifier, shape = MaterialTheme.shapes.large, colors = colors, content = content)
    }
}

/** Centered icon, title and optional body for an empty list. */
@Composable
fun EmptyState(icon: ImageVector, title: String, body: String? = null) {
    Column(
        Modifier.fillMaxWidth().padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(icon, null, Modifier.size(48.dp), tint = MaterialTheme.colorScheme.outline)
        Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        if (body != null) {
            Text(body, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/** Rounded bar filled to [progress] (0 to 1) in [color] over [track]. */
@Composable
fun ProgressBar(progress: Float, color: Color, track: Color, height: Dp = 8.dp) {
    // The track fills the full width and the clipped circle shape gives both bars rounded ends.
    Box(Modifier.fillMaxWidth().height(height).clip(CircleShape).background(track)) {
        // Progress is clamped before it becomes a width fraction. For example, 1.4 fills the bar
        // and -0.2 leaves it empty.
        Box(Modifier.fillMaxWidth(progress.coerceIn(0f, 1f)).fillMaxHeight().clip(CircleShape).background(color))
    }
}

/** An icon in [color] on a soft disc of the same colour. */
@Composable
fun AccentIcon(icon: ImageVector, color: Color) {
    // The disc is the same colour at 15% alpha behind the full-strength icon.
    Box(Modifier.size(40.dp).clip(CircleShape).background(color.copy(alpha = 0.15f)), contentAlignment = Alignment.Center) {
        Icon(icon, null, Modifier.size(22.dp), tint = color)
    }
}

/** The installed app's icon, else a circle with the label's first letter. */
@Composable
fun AppIcon(packageName: String, label: String, size: Dp) {
    val ctx = LocalContext.current
    // Keyed on the package name, so the lookup and the 96×96 bitmap conversion run again only when
    // the package changes. Any failure, such as a package that is not installed, yields null.
    val icon = remember(packageName) {
        runCatching { ctx.packageManager.getApplicationIcon(packageName).toBitmap(96, 96).asImageBitmap() }.getOrNull()
    }
    if (icon != null) {
        Image(icon, contentDescription = null, modifier = Modifier.size(size).clip(CircleShape))
    } else {
        // The fallback circle shows the label's first character uppercased; an empty label leaves
        // the circle blank.
        Box(Modifier.size(size).clip(CircleShape).background(MaterialTheme.colorScheme.primaryContainer), contentAlignment = Alignment.Center) {
            Text(
                label.take(1).uppercase(),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onPrimaryContainer,
            )
        }
    }
}

/** Bottom bar shown while something is selected: [text] and a delete button, in the error colour when [danger]. */
@Composable
fun SelectionBar(
    visible: Boolean,
    text: String,
    danger: Boolean = true,
    onDelete: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The modifier goes to the animated wrapper, so callers place the bar while it slides in and
    // out.
    AnimatedVisibility(visible, modifier) {
        Card(
            Modifier.fillMaxWidth().padding(16.dp).navigationBarsPadding(),
            shape = MaterialTheme.shapes.large,
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerHigh),
        ) {
            Row(Modifier.padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                // The weight gives the text all the free width, which pushes the button to the end
                // of the row.
                Text(text, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
                Button(
                    onClick = onDelete,
                    colors = if (danger) {
                        // Error colours mark a destructive action. Without danger the default
                        // button colours are used.
                        ButtonDefaults.buttonColors(
                            containerColor = MaterialTheme.colorScheme.error,
                            contentColor = MaterialTheme.colorScheme.onError,
                        )
                    } else ButtonDefaults.buttonColors(),
                ) { Text(stringResource(R.string.action_delete)) }
            }
        }
    }
}

/** Human-readable size, e.g. "1.5 KB". */
fun Long.bytesText(): String = Analysis.formatBytes(this)

/** Keeps a package name left-to-right inside right-to-left text (Unicode isolate). */
fun String.ltr(): String = "\u2066$this\u2069"
