/*
 * Keeps the network screen's state in a flow that screens observe, filled by load(). Each load
 * checks usage access, records the period, then fetches the app list and its traffic for that
 * period, and the newest load cancels the one before it.
 */
package app.dorvolio.cleaner.presentation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import app.dorvolio.cleaner.AppContainer
import app.dorvolio.cleaner.domain.NetworkPeriod

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class NetworkViewModel(private val c: AppContainer) : ViewModel() {
    private val _s = MutableStateFlow(NetworkState())
    val state: StateFlow<NetworkState> = _s.asStateFlow()
    /**
     * The most recent load, kept so the next call can cancel it.
     */
    private var job: Job? = null

    /** (Re)load traffic for [period], cancelling an earlier load; without usage access the report is cleared. */
    fun load(period: NetworkPeriod = _s.value.period) = viewModelScope.launch {
        val access = c.apps.hasUsageAccess()
        // The period is stored even without access, so a later load() with no argument reuses it.
        _s.update { it.copy(loading = true, hasAccess = access, period = period) }
        if (!access) {
            _s.update { it.copy(loading = false, report = null) }
            return@launch
        }
        val report = try {
            val apps = c.apps.apps()
            c.apps.traffic(period, apps)
        } catch (ce: CancellationException) {
            throw ce
        } catch (_: Exception) {
            // A failed load shows no report instead of crashing the app.
            null
        }
        _s.update { it.copy(loading = false, report = report) }
    }.also { job?.cancel(); job = it }
}
