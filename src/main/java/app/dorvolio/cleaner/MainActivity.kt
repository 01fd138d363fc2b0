/*
 * Shows the app's single screen: the activity asks for ad consent, then sets a Compose tree in
 * which MainScreen owns the selected tab index and the view models, and AppShell draws the chrome
 * around whichever tab is active. MainScreen passes the index and a setter down to AppShell, which
 * reports taps on the bottom bar back through onTab and calls the content lambda with the index it
 * is currently animating. The top bar holds a language menu that changes the app-wide locale and
 * an optional privacy item. Back presses are handled in MainScreen using state collected from the
 * Files and Photos view models.
 */
package app.dorvolio.cleaner

import android.app.Activity
import android.content.ContextWrapper
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.compose.BackHandler
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.os.LocaleListCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import app.dorvolio.cleaner.domain.FileCategory
import app.dorvolio.cleaner.presentation.AppsViewModel
import app.dorvolio.cleaner.presentation.FilesViewModel
import app.dorvolio.cleaner.presentation.HomeViewModel
import app.dorvolio.cleaner.presentation.NetworkViewModel
import app.dorvolio.cleaner.presentation.PhotosViewModel
import app.dorvolio.cleaner.ui.AdBanner
import app.dorvolio.cleaner.ui.AdConsent
import app.dorvolio.cleaner.ui.AppsScreen
import app.dorvolio.cleaner.ui.DorvolioTheme
import app.dorvolio.cleaner.ui.FilesScreen
import app.dorvolio.cleaner.ui.HomeScreen
import app.dorvolio.cleaner.ui.NIcons
import app.dorvolio.cleaner.ui.NetworkScreen
import app.dorvolio.cleaner.ui.PhotosScreen

/** The launcher activity: asks for ad consent, then shows the app. */
class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Consent is requested before any content is set, and again on each onCreate, including
        // the recreation that follows a locale change made from the language menu.
        AdConsent.gather(this)
        setContent { DorvolioTheme { MainScreen() } }
    }
}

/** One bottom-navigation item: its label and icon. */
data class Tab(val label: Int, val icon: ImageVector)

/** Bottom-nav shell + tab switching. */
@Composable
fun AppShell(tab: Int, onTab: (Int) -> Unit, content: @Composable (Int) -> Unit) {
    val context = LocalContext.current
    /**
     * A tab's position in this list is its tab number (0 home, 1 files, 2 photos, 3 apps, 4
     * network); MainScreen's routing, its back handling and its home-screen targets all rely on
     * these indices, so reordering here means updating them too.
     */
    val tabs = listOf(
        Tab(R.string.tab_home, NIcons.home),
        Tab(R.string.tab_files, NIcons.folder),
        Tab(R.string.tab_photos, NIcons.image),
        Tab(R.string.tab_apps, NIcons.apps),
        Tab(R.string.tab_network, NIcons.network),
    )
    /**
     * In the content transition, dir is 1 when moving to a higher index, so the new tab slides in
     * from one eighth of its width on the right while the old one shifts left; the fade-out (140
     * ms) finishes before the fade-in (220 ms).
     */
    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.app)) },
                actions = {
                    val showMenu = remember { mutableStateOf(false) }
                    val current = AppCompatDelegate.getApplicationLocales()
                        .toLanguageTags().substringBefore(',').substringBefore('-')
                    // (code, label) — "" follows the system language. Labels are written in their own language.
                    val languages = listOf(
                        "" to stringResource(R.string.lang_system),
                        "en" to "English", "ar" to "العربية", "fr" to "Français", "es" to "Español", "pt" to "Português",
                    )
                    TextButton(onClick = { showMenu.value = true }) {
                        // The label comes from the first app locale tag with its region removed,
                        // for example "fr-CA,en" becomes "fr" and is shown as "FR"; when no app
                        // locale is set the tag list is empty, current is "", and the generic
                        // title is shown instead.
                        Text(
                            if (current.isEmpty()) stringResource(R.string.lang_title) else current.uppercase(),
                            fontWeight = FontWeight.Bold,
                        )
                    }
                    DropdownMenu(expanded = showMenu.value, onDismissRequest = { showMenu.value = false }) {
                        // Only shown when the consent SDK offers privacy options.
                        if (AdConsent.privacyOptions.value) {
                            // Tapping closes the menu first, then finds the Activity that the
                            // privacy options form is shown on.
                            DropdownMenuItem(
                                text = { Text(stringResource(R.string.privacy_choices)) },
                                onClick = {
                                    showMenu.value = false
                                    // Unwrap context wrappers until the hosting activity is reached.
                                    var ctx = context
                                    while (ctx is ContextWrapper && ctx !is Activity) {
                                        // The loop stops at the first Activity or at a context
                                        // that is not a wrapper; if no Activity is found, the safe
                                        // cast yields null and nothing is shown.
                                        ctx = ctx.baseContext
                                    }
                                    (ctx as? Activity)?.let { AdConsent.showPrivacyOptions(it) }
                                },
                            )
                        }
                        // Tag "" gives an empty locale list, which returns the app to the system
                        // language, and the item whose tag equals current is bold, so "system" is
                        // bold when no app locale is set. Setting locales recreates the activity;
                        // the tab survives because it is saved.
                        languages.forEach { (tag, name) ->
                            DropdownMenuItem(
                                text = {
                                    Text(name, fontWeight = if (tag == current) FontWeight.Bold else FontWeight.Normal)
                                },
                                onClick = {
                                    showMenu.value = false
                                    AppCompatDelegate.setApplicationLocales(
                                        LocaleListCompat.forLanguageTags(tag),
                                    )
                                },
                            )
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.background,
                ),
            )
        },
        bottomBar = {
            Column {
                // Each item is selected by comparing its index with tab, and a tap only reports
                // the index; the parent decides whether to switch.
                NavigationBar(
                    containerColor = MaterialTheme.colorScheme.surfaceContainer,
                    tonalElevation = 0.dp,
                ) {
                    tabs.forEachIndexed { i, t ->
                        NavigationBarItem(
                            selected = tab == i,
                            onClick = { onTab(i) },
                            icon = { Icon(t.icon, contentDescription = null) },
                            label = {
                                // One line; bold marks the selected tab.
                                Text(
                                    stringResource(t.label),
                                    fontWeight = if (tab == i) FontWeight.Bold else FontWeight.Normal,
                                    maxLines = 1,
                                )
                            },
                        )
                    }
                }
                // Banner ad under the navigation bar.
                AdBanner(Modifier.background(MaterialTheme.colorScheme.surfaceContainer))
            }
        },
    ) { pad ->
        // Animated tab switching; slide direction follows the tab index.
        AnimatedContent(
            targetState = tab,
            modifier = Modifier.padding(pad),
            transitionSpec = {
                val dir = if (targetState > initialState) 1 else -1
                (fadeIn(tween(220)) + slideInHorizontally(tween(260)) { dir * it / 8 }) togetherWith
                    (fadeOut(tween(140)) + slideOutHorizontally(tween(260)) { -dir * it / 8 })
            },
            label = "tabs",
        ) { t -> content(t) }
    }
}

/** Root screen: creates the view models and routes each tab to its screen. */
@Composable
fun MainScreen() {
    // The application context must be DorvolioApp, or this cast throws.
    val container = (LocalContext.current.applicationContext as DorvolioApp).container
    // Saved state keeps the selected tab across configuration changes and across the recreation
    // caused by a language change.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    // With no key, each view model is looked up by its class in the current ViewModelStoreOwner,
    // and the factory runs only when none exists yet, so all five survive tab switches and
    // recreation and share the same container.
    val home: HomeViewModel = viewModel(factory = viewModelFactory { initializer { HomeViewModel(container) } })
    val files: FilesViewModel = viewModel(factory = viewModelFactory { initializer { FilesViewModel(container) } })
    val photos: PhotosViewModel = viewModel(factory = viewModelFactory { initializer { PhotosViewModel(container) } })
    val apps: AppsViewModel = viewModel(factory = viewModelFactory { initializer { AppsViewModel(container) } })
    val network: NetworkViewModel = viewModel(factory = viewModelFactory { initializer { NetworkViewModel(container) } })
    // Files and Photos state is collected here at the root so that the back handler can decide
    // what to close without the tab screens being involved.
    val filesState by files.state.collectAsStateWithLifecycle()
    val compress by files.compress.collectAsStateWithLifecycle()
    val photosState by photos.state.collectAsStateWithLifecycle()
    // The photo viewer state comes from the files view model, not from the photos one.
    val photo by files.photo.collectAsStateWithLifecycle()

    // Back closes open dialogs / selections / filters first, then returns to the home tab.
    BackHandler(enabled = tab != 0) {
        // Each back press undoes only one thing, in this order: compress dialog, photo viewer,
        // selection, filter, then leave the tab. For example, in Files with a selection and a
        // filter active, the first press clears the selection, the second the filter, and the
        // third returns home. On the home tab the handler is disabled, so the system's default
        // back behaviour applies.
        when {
            tab == 1 && compress.item != null -> files.closeCompress()
            tab == 1 && photo.item != null -> files.closePhoto()
            tab == 1 && filesState.selected.isNotEmpty() -> files.clearSelection()
            // The same setFilter(null) call is used whether the WhatsApp mode or a category filter
            // is active.
            tab == 1 && (filesState.waMode || filesState.filter != null) -> files.setFilter(null)
            tab == 2 && photosState.selected.isNotEmpty() -> photos.clearSelection()
            else -> tab = 0
        }
    }

    AppShell(tab, onTab = { tab = it }) { t ->
        when (t) {
            // Home reports a target: values 0 to 4 are tab indices, and 5 is a shortcut rather
            // than a tab.
            0 -> HomeScreen(container, home) { target ->
                // Target 5 opens the Files tab filtered to videos.
                if (target == 5) {
                    // The filter is set before switching, so Files opens already filtered to
                    // videos.
                    files.setFilter(FileCategory.VIDEOS)
                    tab = 1
                } else {
                    // Opening Files through its normal target clears any filter left over, for
                    // example from an earlier videos shortcut, so it opens unfiltered.
                    if (target == 1) files.setFilter(null)
                    tab = target
                }
            }
            // The Files and Photos screens receive the container as well as their view models;
            // Apps and Network receive only their view models.
            1 -> FilesScreen(container, files)
            2 -> PhotosScreen(container, photos)
            3 -> AppsScreen(apps)
            else -> NetworkScreen(network)
        }
    }
}
