/*
 * Owns the app list state and refreshes it: load fetches the apps in the view model scope, while
 * the setters only change sort and the system filter, which AppsState.visible applies without a
 * new fetch.
 */
package app.dorvolio.cleaner.presentation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.dorvolio.cleaner.AppContainer
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AppsViewModel(private val c: AppContainer) : ViewModel() {
    private val _state = MutableStateFlow(AppsState())
    val state: StateFlow<AppsState> = _state.asStateFlow()

    fun load(): Job = viewModelScope.launch {
        // Usage access is read again on each load, and loading is set before the fetch starts.
        _state.update { it.copy(loading = true, hasAccess = c.apps.hasUsageAccess()) }
        val list = try {
            c.apps.apps()
        } catch (ce: CancellationException) {
            throw ce
        } catch (_: Exception) {
            // A failed fetch keeps the rows already listed instead of crashing the app.
            null
        }
        _state.update { it.copy(loading = false, apps = list ?: it.apps) }
    }

    fun setSort(s: AppSort) = _state.update { it.copy(sort = s) }

    fun setShowSystem(b: Boolean) = _state.update { it.copy(showSystem = b) }
}
