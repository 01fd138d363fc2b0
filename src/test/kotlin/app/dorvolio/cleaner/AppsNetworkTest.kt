/*
 * Robolectric UI tests for the Apps and Network tabs. Each test registers packages with usage and
 * storage records through Robolectric shadows, sets per-uid traffic on a Host, launches, and then
 * drives the Compose tree. Screen order is read from node positions, and the ViewModel's state is
 * read where timing matters. Packages and traffic must be in place before launch. The one
 * exception is the race test, which replaces the network statistics binder afterwards to control
 * when each query answers.
 */
package app.dorvolio.cleaner

import android.app.AppOpsManager
import android.app.usage.StorageStats
import android.app.usage.StorageStatsManager
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.INetworkStatsService
import android.net.INetworkStatsSession
import android.net.NetworkStats
import android.net.NetworkTemplate
import android.os.Process
import android.os.storage.StorageManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.isToggleable
import androidx.lifecycle.Lifecycle
import app.dorvolio.cleaner.domain.Analysis
import app.dorvolio.cleaner.domain.NetworkPeriod
import app.dorvolio.cleaner.host.NetworkStatsStandIn
import app.dorvolio.cleaner.presentation.NetworkViewModel
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.shadows.ShadowUsageStatsManager

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w900dp-h1600dp")
class AppsNetworkTest {
    @get:Rule val rule = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()

    /**
     * One day in milliseconds, used for the usage timestamps and, in the race test, to tell a
     * day's query window from a longer one.
     */
    private val day = 86_400_000L

    /** Installs an app; with [lastUsedDaysAgo] and sizes when given. */
    private fun install(h: Host, label: String, uid: Int, system: Boolean = false, lastUsedDaysAgo: Int? = null, code: Long = 0, cache: Long = 0) {
        // The package name is the label lowercased, so "Alpha" becomes com.example.alpha.
        val pkg = "com.example.${label.lowercase()}"
        shadowOf(h.app.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply {
                packageName = pkg; name = label; nonLocalizedLabel = label; this.uid = uid
                flags = if (system) ApplicationInfo.FLAG_SYSTEM else 0
            }
        })
        val now = System.currentTimeMillis()
        // Without lastUsedDaysAgo no usage record is added. With it, the record spans 40 days back
        // to one day back, and the last use is N days back.
        if (lastUsedDaysAgo != null) {
            shadowOf(h.app.getSystemService(UsageStatsManager::class.java)).addUsageStats(UsageStatsManager.INTERVAL_BEST,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(pkg)
                    .setFirstTimeStamp(now - 40 * day).setLastTimeStamp(now - day).setLastTimeUsed(now - lastUsedDaysAgo * day).build())
        }
        // A storage record is always added, with dataBytes fixed at 0, so an app's sizes come only
        // from code and cache.
        shadowOf(h.app.getSystemService(StorageStatsManager::class.java)).addStorageStats(StorageManager.UUID_DEFAULT, pkg,
            Process.myUserHandle(), StorageStats().apply { codeBytes = code; dataBytes = 0; cacheBytes = cache })
    }

    /**
     * Top edge of the one node showing label, so sortedBy(::y) lists labels top to bottom;
     * fetchSemanticsNode fails if zero or several nodes carry the text.
     */
    private fun y(label: String) = rule.onNodeWithText(label).fetchSemanticsNode().positionInRoot.y

    /**
     * MODE_IGNORED for GET_USAGE_STATS on the app's own uid and package; the app is expected to
     * treat this as having no usage access.
     */
    private fun denyUsageAccess(h: Host) = shadowOf(h.app.getSystemService(AppOpsManager::class.java))
        .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), h.app.packageName, AppOpsManager.MODE_IGNORED)

    @Test
    fun appsSortByEachChipShowSystemOnRequestAndAskForUsageAccess() {
        val h = Host(tmp.root)
        install(h, "Alpha", 10_201, lastUsedDaysAgo = 30, code = 10_000_000, cache = 1_000_000)
        install(h, "Bravo", 10_202, lastUsedDaysAgo = 2, code = 50_000_000, cache = 100_000)
        install(h, "Charlie", 10_203, lastUsedDaysAgo = 10, code = 5_000_000, cache = 9_000_000)
        install(h, "Sysapp", 10_204, system = true)
        h.launch()
        rule.tab(h.text(R.string.tab_apps))
        // Bravo shows 50,000,000, its code bytes alone, without its 100,000 cache bytes.
        rule.waitForText(Analysis.formatBytes(50_000_000))
        assertFalse(rule.shows("Sysapp"))
        // The default order is least recently used first: Alpha (30 days), Charlie (10), Bravo
        // (2).
        assertEquals(listOf("Alpha", "Charlie", "Bravo"), listOf("Alpha", "Bravo", "Charlie").sortedBy(::y))
        rule.click(h.text(R.string.sort_size))
        rule.waitForIdle()
        // Bravo, Alpha, Charlie follows code bytes (50, 10 and 5 million). Counting cache as well
        // would put Charlie's 14 million ahead of Alpha's 11 million.
        assertEquals(listOf("Bravo", "Alpha", "Charlie"), listOf("Alpha", "Bravo", "Charlie").sortedBy(::y))
        rule.click(h.text(R.string.sort_cache))
        rule.waitForIdle()
        // Largest cache first: Charlie 9,000,000, Alpha 1,000,000, Bravo 100,000.
        assertEquals(listOf("Charlie", "Alpha", "Bravo"), listOf("Alpha", "Bravo", "Charlie").sortedBy(::y))
        rule.onNode(isToggleable()).performClick()
        rule.waitForText("Sysapp")
        assertFalse(rule.shows(h.text(R.string.perm_usage_title)))

        denyUsageAccess(h)
        // A pause and resume makes the app read usage access again. Once access is denied, the
        // banner appears and last-used times fall back to the unknown text.
        h.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        rule.waitForText(h.text(R.string.perm_usage_title))
        rule.waitForText(h.text(R.string.last_used_unknown))
    }

    @Test
    fun networkShowsTotalsAndAppsLargestFirstAndReloadsByPeriod() {
        val h = Host(tmp.root)
        install(h, "Alpha", 10_301)
        install(h, "Bravo", 10_302)
        // Uid 99_999 belongs to no installed app, yet its traffic counts in the Wi-Fi total:
        // 5,000,000 + 1,000,000 + 500,000 = 6,500,000.
        h.wifi = mapOf(10_301 to 5_000_000L, 10_302 to 1_000_000L, 99_999 to 500_000L)
        h.mobile = mapOf(10_302 to 8_000_000L)
        h.launch()
        rule.tab(h.text(R.string.tab_network))
        rule.waitForText(Analysis.formatBytes(6_500_000))
        rule.waitForText(Analysis.formatBytes(8_000_000))
        // Bravo's row splits 1,000,000 Wi-Fi from 8,000,000 mobile. Its 9,000,000 sum outranks
        // Alpha's 5,000,000, so Bravo is listed first.
        rule.waitForText(h.text(R.string.net_app_split, Analysis.formatBytes(1_000_000), Analysis.formatBytes(8_000_000)))
        assertEquals(listOf("Bravo", "Alpha"), listOf("Alpha", "Bravo").sortedBy(::y))
        assertTrue(rule.shows(h.text(R.string.net_month)))
        rule.click(h.text(R.string.net_30d))
        // Waits on the ViewModel because the totals expected after the reload match those before
        // it, so text alone cannot show the reload has ended.
        rule.waitUntil(5000) { h.vm<NetworkViewModel>().state.value.let { it.period == NetworkPeriod.LAST_30D && !it.loading } }
        rule.waitForText(Analysis.formatBytes(6_500_000))
    }

    @Test
    fun networkShowsThePeriodChosenLastWhenAnEarlierLoadEndsLater() {
        val h = Host(tmp.root)
        install(h, "Alpha", 10_501)
        h.launch()
        // A day's traffic is 1 MB and answers at once; a longer window's is 9 MB and answers once released.
        val dayStats = NetworkStatsStandIn(mapOf(10_501 to 1_000_000L), emptyMap())
        val monthStats = NetworkStatsStandIn(mapOf(10_501 to 9_000_000L), emptyMap())
        val release = CountDownLatch(1)
        // From here, windows of at most one day answer at once from dayStats. Longer windows block
        // the calling thread on release until the test counts it down.
        ShadowServiceManager.addBinderService(Context.NETWORK_STATS_SERVICE, INetworkStatsService::class.java, object : INetworkStatsService.Default() {
            override fun openSessionForUsageStats(flags: Int, pkg: String?) = object : INetworkStatsSession.Default() {
                override fun getSummaryForAllUid(t: NetworkTemplate, start: Long, end: Long, tags: Boolean): NetworkStats =
                    if (end - start <= day) dayStats.openSessionForUsageStats(flags, pkg).getSummaryForAllUid(t, start, end, tags)
                    else monthStats.openSessionForUsageStats(flags, pkg).also { release.await() }.getSummaryForAllUid(t, start, end, tags)
            }
        })
        rule.tab(h.text(R.string.tab_network))
        rule.waitForText(Analysis.formatBytes(1_000_000))
        val vm = h.vm<NetworkViewModel>()
        // Starts a 30-day load that stays held in the service; month is load's return value,
        // polled later through isCompleted.
        val month = h.onActivity { vm.load(NetworkPeriod.LAST_30D) }
        rule.click(h.text(R.string.net_24h))
        rule.waitUntil(5000) { rule.shows(h.text(R.string.net_24h)) && vm.state.value.let { it.period == NetworkPeriod.LAST_24H && !it.loading } }
        // Releasing lets the earlier 30-day load finish last; the checks below require that its
        // 9,000,000 does not replace the 24-hour report.
        release.countDown()
        rule.waitUntil(5000) { rule.shows(h.text(R.string.net_24h)) && month.isCompleted }
        assertEquals(1_000_000L, vm.state.value.report?.wifiTotal)
        assertTrue(rule.shows(Analysis.formatBytes(1_000_000)))
    }

    @Test
    fun networkWithoutUsageAccessShowsTheBannerAndNoReport() {
        val h = Host(tmp.root)
        install(h, "Alpha", 10_401)
        h.wifi = mapOf(10_401 to 5_000_000L)
        // Denied before launch, so the very first network load already lacks access.
        denyUsageAccess(h)
        h.launch()
        rule.tab(h.text(R.string.tab_network))
        rule.waitForText(h.text(R.string.perm_usage_title))
        // No Wi-Fi label means no report was drawn, even though Alpha has traffic.
        assertFalse(rule.shows(h.text(R.string.net_wifi)))
    }
}
