/*
 * Shows two Compose screens: a list of installed apps and a per-app network traffic report. Each
 * screen collects its view model's state, starts a load once when it enters composition, and
 * passes plain state plus callbacks to a content composable that holds no state of its own. The
 * apps content shows sort chips, a system-app switch, a spinner and one card per visible entry,
 * with buttons that open system settings or the uninstall dialog. The network content shows period
 * chips, Wi-Fi and mobile totals, and one card per app whose bar is scaled against the first app's
 * total.
 */
package app.dorvolio.cleaner.ui

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.text.format.DateUtils
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.dorvolio.cleaner.R
import app.dorvolio.cleaner.domain.AppEntry
import app.dorvolio.cleaner.domain.AppTraffic
import app.dorvolio.cleaner.domain.NetworkPeriod
import app.dorvolio.cleaner.presentation.AppSort
import app.dorvolio.cleaner.presentation.AppsState
import app.dorvolio.cleaner.presentation.AppsViewModel
import app.dorvolio.cleaner.presentation.NetworkState
import app.dorvolio.cleaner.presentation.NetworkViewModel

@Composable
fun AppsScreen(vm: AppsViewModel) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so the
    // screen stops reading state in the background and picks up the latest value when it returns.
    val s by vm.state.collectAsStateWithLifecycle()
    // A Unit key runs the effect once per entry into composition; recompositions do not reload,
    // but leaving and re-entering composition loads again.
    LaunchedEffect(Unit) { vm.load() }
    // The content gets the state and method references rather than the view model, so it can be
    // driven by any AppsState and lambdas.
    AppsContent(s, onResume = vm::load, onSort = vm::setSort, onSystem = vm::setShowSystem)
}

@Composable
fun AppsContent(
    st: AppsState,
    onResume: () -> Unit,
    onSort: (AppSort) -> Unit,
    onSystem: (Boolean) -> Unit,
) {
    Column(Modifier.fillMaxSize()) {
        ScreenHeader(
            title = stringResource(R.string.tab_apps),
            subtitle = stringResource(R.string.card_apps_fmt, st.visible.size),
        )
        UsageBanner(st.hasAccess, onResume)

        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A chip is selected only when st.sort equals its value; clicking the chip that is
            // already selected still calls onSort with the same value.
            item {
                FilterChip(
                    selected = st.sort == AppSort.LAST_USED, onClick = { onSort(AppSort.LAST_USED) },
                    label = { Text(stringResource(R.string.sort_lastused)) },
                )
            }
            item {
                FilterChip(
                    selected = st.sort == AppSort.SIZE, onClick = { onSort(AppSort.SIZE) },
                    label = { Text(stringResource(R.string.sort_size)) },
                )
            }
            item {
                FilterChip(
                    selected = st.sort == AppSort.CACHE, onClick = { onSort(AppSort.CACHE) },
                    label = { Text(stringResource(R.string.sort_cache)) },
                )
            }
        }
        Row(
            Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                stringResource(R.string.show_system),
                Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium,
            )
            // The switch is controlled: it shows st.showSystem and changes only after onSystem
            // leads to a new state.
            Switch(checked = st.showSystem, onCheckedChange = onSystem)
        }

        // The spinner sits above the list rather than replacing it, so entries from st.visible
        // stay on screen while a load runs.
        if (st.loading) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(16.dp), contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator()
            }
        }

        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 16.dp, top = 6.dp, end = 16.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Keys are package names, so each package may appear only once in st.visible; Compose
            // rejects duplicate keys in a lazy list.
            items(st.visible, key = { it.packageName }) { e -> AppRow(e, st.hasAccess) }
        }
    }
}

@Composable
private fun AppRow(e: AppEntry, hasAccess: Boolean) {
    val ctx = LocalContext.current
    SurfaceCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                AppIcon(e.packageName, e.label, size = 48.dp)
                Column(Modifier
                    .weight(1f)
                    .padding(horizontal = 12.dp)) {
                    Text(
                        e.label, fontWeight = FontWeight.SemiBold, maxLines = 1,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    Text(
                        e.packageName.ltr(), color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Null sizes count as zero, for example appBytes of 40 MB and null dataBytes give
                // 40 MB; the total is shown only when appBytes is known, so a null appBytes hides
                // it even if dataBytes is set.
                val total = (e.appBytes ?: 0L) + (e.dataBytes ?: 0L)
                if (e.appBytes != null) {
                    Text(
                        total.bytesText(), color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.titleSmall,
                    )
                }
            }
            val used = e.lastUsedMs
            // Branches are checked in order: without usage access the time is unknown even if
            // lastUsedMs is set, and null, zero or negative values read as never used.
            val lastUsed = when {
                !hasAccess -> stringResource(R.string.last_used_unknown)
                // With DAY_IN_MILLIS as the smallest unit, the text is given in days, so a time
                // earlier the same day is not shown in hours or minutes.
                used != null && used > 0L -> stringResource(
                    R.string.last_used, DateUtils.getRelativeTimeSpanString(
                        used, System.currentTimeMillis(), DateUtils.DAY_IN_MILLIS,
                    ).toString(),
                )
                else -> stringResource(R.string.last_used_never)
            }
            // The cache suffix is left out only when cacheBytes is null; a cache of zero bytes is
            // still shown.
            val cache = e.cacheBytes?.let {
                " · " + stringResource(R.string.cache_of_app, it.bytesText())
            } ?: ""
            Text(
                lastUsed + cache,
                Modifier.padding(top = 8.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            Row(verticalAlignment = Alignment.Top) {
                // LocalContext need not be an Activity, so FLAG_ACTIVITY_NEW_TASK is added so that
                // startActivity is allowed from any context.
                TextButton(onClick = {
                    ctx.startActivity(
                        Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:${e.packageName}"),
                        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                }) { Text(stringResource(R.string.app_info)) }
                // The uninstall button is offered only for apps not marked as system;
                // ACTION_DELETE with a package URI asks the system to uninstall that package.
                if (!e.isSystem) {
                    TextButton(onClick = {
                        ctx.startActivity(
                            Intent(
                                Intent.ACTION_DELETE,
                                Uri.parse("package:${e.packageName}"),
                            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        )
                    }) { Text(stringResource(R.string.uninstall)) }
                }
            }
        }
    }
}

// ── Network screen ─────────────────────────────────────────────

@Composable
fun NetworkScreen(vm: NetworkViewModel) {
    val s by vm.state.collectAsStateWithLifecycle()
    LaunchedEffect(Unit) { vm.load() }
    // vm::load serves both callbacks, with no argument for the banner and with the chosen period
    // for the chips, so load must take a NetworkPeriod parameter that has a default.
    NetworkContent(s, onResume = vm::load, onPeriod = vm::load)
}

@Composable
fun NetworkContent(
    st: NetworkState,
    onResume: () -> Unit,
    onPeriod: (NetworkPeriod) -> Unit,
) {
    Column(Modifier.fillMaxSize()) {
        ScreenHeader(title = stringResource(R.string.tab_network))
        UsageBanner(st.hasAccess, onResume)

        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Every period gets a chip with its own label.
            items(NetworkPeriod.values().toList()) { p ->
                FilterChip(
                    selected = st.period == p,
                    onClick = { onPeriod(p) },
                    label = {
                        Text(
                            stringResource(
                                when (p) {
                                    // The when has no else branch and is exhaustive over
                                    // NetworkPeriod, so a new enum value will not compile until it
                                    // is given a label here.
                                    NetworkPeriod.LAST_24H -> R.string.net_24h
                                    NetworkPeriod.LAST_30D -> R.string.net_30d
                                    NetworkPeriod.THIS_MONTH -> R.string.net_month
                                },
                            ),
                        )
                    },
                )
            }
        }

        if (st.loading) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(16.dp), contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator()
            }
        }

        val report = st.report
        // Tiles and list appear only once a report exists; during a later load the spinner and the
        // previous report are shown together.
        if (report != null) {
            // Wi-Fi vs cellular totals tiles.
            Row(
                Modifier.padding(16.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                StatTile(NIcons.wifi, stringResource(R.string.net_wifi),
                    report.wifiTotal.bytesText(), Modifier.weight(1f))
                StatTile(NIcons.mobile, stringResource(R.string.net_mobile),
                    report.mobileTotal.bytesText(), Modifier.weight(1f))
            }

            // The first entry's total is the full-width reference: an empty list falls back to 1,
            // and a zero total is raised to 1 so the division in TrafficRow never divides by zero.
            // Example: a first total of 500 MB and another app with 125 MB give a fraction of
            // 0.25.
            val topTotal = (report.perApp.firstOrNull()?.total ?: 1L).toFloat().coerceAtLeast(1f)
            LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                items(report.perApp, key = { it.packageName }) { t ->
                    TrafficRow(t, topTotal)
                }
            }
        }
    }
}

@Composable
private fun StatTile(icon: ImageVector, label: String, value: String, modifier: Modifier) {
    // The tile is clipped to the large shape before the accent background is drawn, so the
    // background follows the rounded corners; all text and the icon are white on that background.
    Column(
        modifier.clip(MaterialTheme.shapes.large)
            .background(accents.hero)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, null, Modifier.size(20.dp), tint = Color.White)
            Spacer(Modifier.width(8.dp))
            Text(
                label, color = Color.White.copy(alpha = 0.9f),
                style = MaterialTheme.typography.labelLarge,
            )
        }
        Text(value, color = Color.White, fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleLarge)
    }
}

/**
 * Draws one app's traffic card: label and total, a bar whose width is total divided by topTotal,
 * and the Wi-Fi and mobile split below.
 */
@Composable
private fun TrafficRow(t: AppTraffic, topTotal: Float) {
    SurfaceCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                AppIcon(t.packageName, t.label, size = 42.dp)
                Text(
                    t.label, Modifier
                        .weight(1f)
                        .padding(horizontal = 12.dp), fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                )
                Text(
                    t.total.bytesText(), color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.titleSmall,
                )
            }
            // Proportional bar against the top consumer.
            val frac by animateFloatAsState(
                t.total / topTotal,
                animationSpec = tween(600), label = "traffic",
            )
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(8.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.surfaceVariant),
                contentAlignment = Alignment.TopStart,
            ) {
                // The fraction is clamped to 0.02..1, so an app with almost no traffic still shows
                // a sliver (1 MB against 500 MB gives 0.002, drawn as 0.02), and a total larger
                // than the first entry's is capped at full width.
                Box(
                    Modifier
                        .fillMaxWidth(frac.coerceIn(0.02f, 1f))
                        .height(8.dp)
                        .clip(CircleShape)
                        .background(Brush.horizontalGradient(listOf(accents.heroStart, accents.heroEnd))),
                )
            }
            // Both byte counts are formatted with bytesText and put into one string resource,
            // whose format decides their order and separators.
            Text(
                stringResource(
                    R.string.net_app_split,
                    t.wifiBytes.bytesText(), t.mobileBytes.bytesText(),
                ),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
