/*
 * Holds three separate state flows: the file list with its filter and selection, a video
 * compression dialog and a photo compression dialog. load asks container.media for large files and
 * WhatsApp media and replaces the list. Each dialog is opened with an item and can have its
 * quality changed before it is started. Starting launches a coroutine that stores the result and
 * reloads the list when an output was written. Closing cancels that coroutine and resets the
 * dialog state.
 */
package app.dorvolio.cleaner.presentation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.dorvolio.cleaner.AppContainer
import app.dorvolio.cleaner.domain.FileCategory
import app.dorvolio.cleaner.domain.MediaItem
import app.dorvolio.cleaner.domain.PhotoQuality
import app.dorvolio.cleaner.domain.VideoQuality
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class FilesViewModel(private val container: AppContainer) : ViewModel() {
    private val _state = MutableStateFlow(FilesState())
    val state: StateFlow<FilesState> = _state.asStateFlow()
    private val _compress = MutableStateFlow(CompressState())
    val compress: StateFlow<CompressState> = _compress.asStateFlow()
    private val _photo = MutableStateFlow(PhotoCompressState())
    val photo: StateFlow<PhotoCompressState> = _photo.asStateFlow()
    /**
     * Kept so closeCompress and closePhoto can cancel the running compression.
     */
    private var job: Job? = null
    private var photoJob: Job? = null

    fun load() = viewModelScope.launch {
        _state.update { it.copy(loading = true) }
        // The two queries run one after the other inside this coroutine, and loading stays true
        // until both return.
        val large = container.media.largeFiles(minBytes = FilesLimits.CATEGORY_BYTES)
        val wa = container.media.whatsAppMedia()
        // The selection is reset on each reload, so ids from the previous list never carry over.
        _state.update { it.copy(loading = false, items = large, selected = emptySet(), loaded = true, wa = wa) }
    }

    fun clearSelection() { _state.update { it.copy(selected = emptySet()) } }

    fun setFilter(f: FileCategory?) {
        // Leaving WhatsApp mode drops its selection, while moving between ordinary filters keeps
        // it.
        _state.update { it.copy(filter = f, waMode = false, selected = if (it.waMode) emptySet() else it.selected) }
    }

    /** Switch to the view of media received through WhatsApp. */
    fun showWhatsApp() {
        _state.update { it.copy(waMode = true, filter = null, selected = emptySet()) }
    }

    /** Select every item received through WhatsApp. */
    fun selectWaReceived() {
        // This replaces any current selection rather than adding to it.
        _state.update { st -> st.copy(selected = st.waReceived.map { it.id }.toSet()) }
    }
    fun toggle(id: Long) = _state.update {
        // With selected {3, 5}, toggle(5) gives {3} and toggle(7) gives {3, 5, 7}.
        val s = if (id in it.selected) it.selected - id else it.selected + id
        it.copy(selected = s)
    }
    fun openCompress(item: MediaItem) { _compress.value = CompressState(item = item) }
    fun closeCompress() { job?.cancel(); _compress.value = CompressState() }
    fun setQuality(q: VideoQuality) = _compress.update { it.copy(quality = q) }

    fun openPhoto(item: MediaItem) { _photo.value = PhotoCompressState(item = item) }
    fun closePhoto() { photoJob?.cancel(); _photo.value = PhotoCompressState() }
    fun setPhotoQuality(q: PhotoQuality) = _photo.update { it.copy(quality = q) }

    fun startPhoto() {
        // Does nothing unless a photo dialog is open.
        val item = _photo.value.item ?: return
        val q = _photo.value.quality
        // The old result is cleared so it is not shown while the new run is going.
        _photo.update { it.copy(running = true, result = null) }
        photoJob = viewModelScope.launch {
            val result = container.photo.compress(item, q)
            _photo.update { it.copy(running = false, result = result) }
            // The list is reloaded only when a file was produced, so the new output appears in it.
            if (result.outputUri != null) load()
        }
    }

    fun startCompress() {
        val item = _compress.value.item ?: return
        val q = _compress.value.quality
        // Progress restarts at 0, and the callback then writes each reported value.
        _compress.update { it.copy(running = true, progress = 0f, result = null) }
        job = viewModelScope.launch {
            val result = container.video.compress(item, q) { p ->
                _compress.update { it.copy(progress = p) }
            }
            _compress.update { it.copy(running = false, result = result) }
            if (result.outputUri != null) load()
        }
    }
}
