/*
 * Reads installed-app details and per-app network traffic from Android system services, and
 * empties this app's own cache folders. apps(), clearOwnCache() and traffic() each run on the IO
 * dispatcher. apps() checks usage access once and adds last-used times and storage sizes only when
 * that access is granted. traffic() takes a list of AppEntry values, such as the one apps()
 * builds, and matches network buckets to each entry by uid. Most queries that throw leave a value
 * null or zero instead of failing the call.
 */
package app.dorvolio.cleaner.data

import android.app.AppOpsManager
import android.app.usage.NetworkStats
import android.app.usage.NetworkStatsManager
import android.app.usage.StorageStatsManager
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.net.ConnectivityManager
import android.os.Build
import android.os.Process
import android.os.storage.StorageManager

import app.dorvolio.cleaner.domain.Analysis
import app.dorvolio.cleaner.domain.AppEntry
import app.dorvolio.cleaner.domain.AppTraffic
import app.dorvolio.cleaner.domain.NetworkPeriod

import kotlin.math.max

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AppRepository(private val context: Context) {

    /** Whether this app has been granted usage-stats access. */
    fun hasUsageAccess(): Boolean {
        val ops = context.getSystemService(AppOpsManager::class.java)
        // From Q the non-deprecated unsafeCheckOpNoThrow is used, and older versions fall back to
        // checkOpNoThrow; in both cases only MODE_ALLOWED counts as access.
        val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ops.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName)
        } else {
            @Suppress("DEPRECATION")
            ops.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName)
        }
        return mode == AppOpsManager.MODE_ALLOWED
    }

    suspend fun apps(): List<AppEntry> = withContext(Dispatchers.IO) {
        val pm = context.packageManager
        val hasAccess = hasUsageAccess()

        // Holds the latest lastTimeUsed per package across all returned intervals; zero times are
        // skipped, so a never-used package has no key and gets lastUsedMs null.
        val lastUsed = HashMap<String, Long>()
        if (hasAccess) {
            val usm = context.getSystemService(UsageStatsManager::class.java)
            val end = System.currentTimeMillis()
            // One year back: 365 × 24 × 60 × 60 × 1000 = 31,536,000,000 ms.
            val start = end - 365L * 24 * 60 * 60 * 1000L
            usm.queryUsageStats(UsageStatsManager.INTERVAL_BEST, start, end)
                ?.forEach { s -> if (s.lastTimeUsed > 0) lastUsed[s.packageName] = max(lastUsed[s.packageName] ?: 0L, s.lastTimeUsed) }
        }

        // StorageStatsManager exists only from O; below it ssm is null and all three sizes stay
        // null.
        val ssm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.getSystemService(StorageStatsManager::class.java)
        } else null

        // This app's own package is left out of the list.
        pm.getInstalledApplications(0)
            .filter { it.packageName != context.packageName }
            .map { info ->
                var codes: Long? = null
                var data: Long? = null
                var cache: Long? = null
                // Without usage access or storage stats, the sizes stay null, meaning unknown
                // rather than zero.
                if (hasAccess && ssm != null) {
                    // If the query itself throws, appBytes stays null along with the other two.
                    runCatching {
                        val st = ssm.queryStatsForPackage(StorageManager.UUID_DEFAULT, info.packageName, Process.myUserHandle())
                        codes = st.appBytes
                        // A failure on data bytes leaves cache unknown as well
                        runCatching {
                            data = st.dataBytes
                            cache = st.cacheBytes
                        }
                    }
                }
                // The install time falls back to 0 when the package lookup throws.
                val installed = runCatching { pm.getPackageInfo(info.packageName, 0).firstInstallTime }.getOrDefault(0L)
                AppEntry(
                    packageName = info.packageName,
                    label = pm.getApplicationLabel(info).toString(),
                    uid = info.uid,
                    isSystem = (info.flags and ApplicationInfo.FLAG_SYSTEM) != 0,
                    appBytes = codes, dataBytes = data, cacheBytes = cache,
                    lastUsedMs = lastUsed[info.packageName],
                    installedMs = installed,
                )
            }
    }

    /** Deletes only this app's own cache directories and returns the bytes freed. */
    suspend fun clearOwnCache(): Long = withContext(Dispatchers.IO) {
        var freed = 0L
        // externalCacheDir can be null, and listOfNotNull drops it.
        listOfNotNull(context.cacheDir, context.externalCacheDir).forEach { dir ->
            dir.listFiles()?.forEach { child ->
                freed += child.walkBottomUp().filter { it.isFile }.sumOf { it.length() }
                child.deleteRecursively()
            }
        }
        freed
    }

    suspend fun traffic(period: NetworkPeriod, apps: List<AppEntry>): NetworkReport = withContext(Dispatchers.IO) {
        val nsm = context.getSystemService(NetworkStatsManager::class.java)
        val end = System.currentTimeMillis()
        val start = Analysis.periodStart(period, end)

        // Adds rx plus tx bytes per uid over every summary bucket of one network type; if the
        // query throws, the map is returned empty or with what was read so far.
        fun perUid(type: Int): Map<Int, Long> {
            val out = HashMap<Int, Long>()
            runCatching {
                val stats = nsm.querySummary(type, null, start, end)
                // A single Bucket is reused and refilled by each getNextBucket call.
                val bucket = NetworkStats.Bucket()
                while (stats.hasNextBucket()) {
                    stats.getNextBucket(bucket)
                    out[bucket.uid] = (out[bucket.uid] ?: 0L) + bucket.rxBytes + bucket.txBytes
                }
                stats.close()
            }
            return out
        }

        val wifi = perUid(ConnectivityManager.TYPE_WIFI)
        val mobile = perUid(ConnectivityManager.TYPE_MOBILE)

        // Entries whose total is zero are dropped, and the rest are sorted with the largest total
        // first.
        val perApp = apps.map { app ->
            AppTraffic(
                packageName = app.packageName,
                label = app.label,
                wifiBytes = wifi[app.uid] ?: 0L,
                mobileBytes = mobile[app.uid] ?: 0L,
            )
        }.filter { it.total > 0 }.sortedByDescending { it.total }

        // The totals sum every uid in the maps, including uids absent from apps, so they can
        // exceed the per-app figures.
        NetworkReport(wifi.values.sum(), mobile.values.sum(), perApp)
    }
}
