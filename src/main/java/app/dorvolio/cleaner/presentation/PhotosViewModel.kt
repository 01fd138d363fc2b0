/*
 * Runs a photo scan and keeps the screen's state in one StateFlow of PhotosState. scan lists
 * images through the container's media, analyzes them while pushing progress, then publishes the
 * result with exact duplicates preselected. The other methods change tab, filter or selection in
 * that same flow, and afterDelete reruns scan.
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

class PhotosViewModel(private val c: AppContainer) : ViewModel() {
    private val _s = MutableStateFlow(PhotosState())
    val state: StateFlow<PhotosState> = _s.asStateFlow()
    private var job: Job? = null

    fun scan() {
        job?.cancel()
        job = viewModelScope.launch {
            // Clears the old result, counts and selection, so the screen starts each scan empty
            // and running.
            _s.update { it.copy(running = true, result = null, done = 0, total = 0, selected = emptySet()) }
            try {
                val imgs = c.media.images()
                _s.update { it.copy(total = imgs.size) }
                // The callback reports done and total, for example 40 of 200, and replaces the
                // listed count with the analyzer's own total.
                val r = c.media.analyzeImages(imgs) { d, t -> _s.update { it.copy(done = d, total = t) } }
                // Pre-select the exact duplicates.
                _s.update { it.copy(running = false, result = r, selected = r.exactDuplicateIds) }
            } catch (e: CancellationException) { _s.update { it.copy(running = false) }; throw e }
            // A failed listing or analysis ends the scan with no result instead of crashing the app.
            catch (e: Exception) { _s.update { it.copy(running = false) } }
        }
    }

    /**
     * Cancelling sends the scan through its cancellation catch, which clears running but leaves
     * the last progress counts.
     */
    fun cancelScan() { job?.cancel() }
    fun setTab(t: Int) = _s.update { it.copy(tab = t) }

    /** Set screenshot age filter; deselects all screenshots. */
    fun setShotAge(days: Int) = _s.update { st ->
        val shots = st.result?.screenshots.orEmpty().map { it.id }.toSet()
        // Removes only screenshot ids from the selection. For example, {1,5,9} minus screenshots
        // {5,9} leaves {1}.
        st.copy(shotAge = days, selected = st.selected - shots)
    }

    fun toggle(id: Long) = _s.update { st ->
        st.copy(selected = if (id in st.selected) st.selected - id else st.selected + id)
    }

    fun clearSelection() = _s.update { it.copy(selected = emptySet()) }

    /** Rescan after deletion so groups reflect the new state. */
    fun afterDelete() = scan()
}
