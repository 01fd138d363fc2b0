package app.dorvolio.cleaner.presentation

import app.dorvolio.cleaner.data.NetworkReport
import app.dorvolio.cleaner.domain.NetworkPeriod

/** Network-analytics screen: usage access + per-app traffic for a chosen range. */
data class NetworkState(
    val loading: Boolean = false,
    val hasAccess: Boolean = false,
    val period: NetworkPeriod = NetworkPeriod.LAST_24H,
    val report: NetworkReport? = null,
)
