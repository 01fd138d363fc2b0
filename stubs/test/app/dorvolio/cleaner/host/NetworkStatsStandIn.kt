// Stand-in for the system's network statistics service, for the start and the tests: Robolectric publishes
// no NetworkStatsManager service. It answers the per-uid summary from the Wi-Fi and mobile byte counts
// it was given, by the network type of the query.
package app.dorvolio.cleaner.host

import android.content.Context
import android.net.INetworkStatsService
import android.net.INetworkStatsSession
import android.net.NetworkStats
import android.net.NetworkTemplate
import android.os.SystemClock
import org.robolectric.shadows.ShadowServiceManager

class NetworkStatsStandIn(private val wifi: Map<Int, Long>, private val mobile: Map<Int, Long>) : INetworkStatsService.Default() {
    override fun openSessionForUsageStats(flags: Int, callingPackage: String?): INetworkStatsSession =
        object : INetworkStatsSession.Default() {
            override fun getSummaryForAllUid(template: NetworkTemplate, start: Long, end: Long, includeTags: Boolean): NetworkStats {
                val counts = when (template.matchRule) {
                    NetworkTemplate.MATCH_WIFI -> wifi
                    NetworkTemplate.MATCH_MOBILE -> mobile
                    else -> emptyMap()
                }
                var stats = NetworkStats(SystemClock.elapsedRealtime(), counts.size)
                counts.forEach { (uid, bytes) ->
                    stats = stats.insertEntry(null, uid, NetworkStats.SET_DEFAULT, NetworkStats.TAG_NONE, bytes / 2, 0, bytes - bytes / 2, 0, 0)
                }
                return stats
            }
        }

    /** Publishes this service; call before the app first looks the service up. */
    fun install() = ShadowServiceManager.addBinderService(Context.NETWORK_STATS_SERVICE, INetworkStatsService::class.java, this)
}
