/*
 * Carries Wi-Fi and mobile byte totals plus per-app traffic entries.
 */
package app.dorvolio.cleaner.data

import app.dorvolio.cleaner.domain.AppTraffic

data class NetworkReport(
    val wifiTotal: Long,
    val mobileTotal: Long,
    val perApp: List<AppTraffic>,
)
