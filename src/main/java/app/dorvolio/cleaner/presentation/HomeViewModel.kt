/*
 * Holds a single HomeState in a MutableStateFlow, and every action publishes a changed copy of it,
 * so the UI only reads state. refresh and scanJunk each wrap one media query with the loading
 * flag. smartScan runs the storage, file, photo, app and network steps one after another through
 * step, so a failing step adds a "name: ExceptionClass" entry and yields a fallback instead of
 * ending the scan. CancellationException is always rethrown, so cancelScan and the end of
 * viewModelScope can stop work. The selected set holds junk item ids and is reset by each junk
 * scan.
 */
package app.dorvolio.cleaner.presentation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.dorvolio.cleaner.AppContainer
import app.dorvolio.cleaner.domain.AppEntry
import app.dorvolio.cleaner.domain.FileCategory
import app.dorvolio.cleaner.domain.MediaItem
import app.dorvolio.cleaner.domain.NetworkPeriod
import app.dorvolio.cleaner.domain.SimilarGroup
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class HomeViewModel(private val c: AppContainer) : ViewModel() {

    /**
     * Kept only so cancelScan can reach the running smart scan; each new scan replaces it.
     */
    private var scanJob: Job? = null

    private val _s = MutableStateFlow(HomeState())
    val state: StateFlow<HomeState> = _s.asStateFlow()

    fun refresh() = viewModelScope.launch {
        _s.update { it.copy(loading = true) }
        // A failed query keeps the previous summary, as the smart scan's storage step does.
        val summary = try {
            c.media.summary()
        } catch (ce: CancellationException) {
            throw ce
        } catch (_: Exception) {
            null
        }
        _s.update { it.copy(loading = false, summary = summary ?: it.summary) }
    }

    /** One-tap smart scan: runs each feature's scan in turn and collects the results. */
    fun smartScan() {
        // A second tap while a scan is flagged as running does nothing, so the current scanJob is
        // not replaced.
        if (_s.value.scanning) return
        scanJob = viewModelScope.launch {
            // Clears the last run's error state, but the previous smart summary stays visible
            // until this run publishes a new one.
            _s.update { it.copy(scanning = true, progress = 0f, step = 0, scanFailed = false, scanError = null) }
            val errs = mutableListOf<String>()
            try {
                // Run steps sequentially with per-step error isolation.
                val summary = step(errs, "storage", null) { c.media.summary() }
                _s.update { it.copy(summary = summary ?: it.summary, progress = 0.08f, step = 1) }

                val large = step(errs, "files", emptyList<MediaItem>()) { c.media.largeFiles() }
                // Videos come from the large-file list, not from a separate query, so smaller
                // videos are not counted.
                val videos = large.filter { it.category == FileCategory.VIDEOS }
                _s.update { it.copy(progress = 0.20f, step = 2) }

                val images = step(errs, "photo list", emptyList<MediaItem>()) { c.media.images() }
                val dup = step(errs, "photo analysis", null) {
                    // Photo analysis fills progress from 0.20 to 0.80: for example, 30 of 60 done
                    // gives 0.5 × 0.60 + 0.20 = 0.50, and an empty list (total 0) jumps straight
                    // to 0.80.
                    c.media.analyzeImages(images) { done, total ->
                        _s.update { it.copy(progress = (if (total == 0) 1f else done.toFloat() / total) * 0.60f + 0.20f) }
                    }
                }
                _s.update { it.copy(progress = 0.82f, step = 3) }

                val apps = step(errs, "apps", emptyList<AppEntry>()) { c.apps.apps() }
                _s.update { it.copy(progress = 0.90f, step = 4) }

                val netBytes: Long? = step(errs, "network", null) {
                    // Without usage access the result is null with no recorded error, the same
                    // null that a failed step yields after adding its entry.
                    if (!c.apps.hasUsageAccess()) null
                    else {
                        val t = c.apps.traffic(NetworkPeriod.LAST_24H, apps)
                        t.wifiTotal + t.mobileTotal
                    }
                }

                // Failed steps add zero to the totals through their empty-list fallbacks. A null
                // analysis result gives 0 groups and 0 reclaimable bytes.
                val summaryData = SmartSummary(
                    largeCount = large.size,
                    largeBytes = large.sumOf(MediaItem::size),
                    videoCount = videos.size,
                    videoBytes = videos.sumOf(MediaItem::size),
                    similarGroups = dup?.similar?.size ?: 0,
                    similarReclaimable = dup?.similar?.sumOf(SimilarGroup::reclaimable) ?: 0L,
                    appCount = apps.count { !it.isSystem },
                    netBytes24h = netBytes,
                )
                _s.update {
                    it.copy(
                        scanning = false,
                        progress = 1f,
                        smart = summaryData,
                        scanFailed = errs.isNotEmpty(),
                        scanError = if (errs.isNotEmpty()) errs.joinToString("; ") else null,
                    )
                }
            } catch (e: CancellationException) {
                // On cancellation only the scanning flag is cleared; progress and step keep their
                // last values.
                _s.update { it.copy(scanning = false) }
                throw e
            } catch (t: Throwable) {
                // Catches any failure outside a step, such as while building the summary, and
                // reports it under the "scan" name.
                _s.update { it.copy(scanning = false, scanFailed = true, scanError = "scan: ${t.javaClass.simpleName}") }
            }
        }
    }

    /** Runs one step; on failure records the error and returns the fallback. */
    private suspend fun <T> step(errs: MutableList<String>, name: String, fallback: T, block: suspend () -> T): T =
        try {
            // Any Throwable other than cancellation, errors included, is turned into the fallback.
            block()
        } catch (ce: CancellationException) {
            throw ce
        } catch (t: Throwable) {
            errs.add("$name: ${t.javaClass.simpleName}")
            fallback
        }

    fun cancelScan() {
        scanJob?.cancel()
    }

    /** Scans for junk files. */
    fun scanJunk() = viewModelScope.launch {
        _s.update { it.copy(loading = true) }
        // Swallow scan errors so a failed rescan shows no result instead.
        val scan = try {
            c.media.junkFiles()
        } catch (ce: CancellationException) {
            throw ce
        } catch (_: Exception) {
            // A failed scan finds nothing and doesn't count as scanned.
            null
        }
        _s.update {
            it.copy(
                loading = false,
                junk = scan?.items ?: emptyList(),
                junkCount = scan?.totalCount ?: 0,
                junkBytes = scan?.totalBytes ?: 0L,
                junkScanned = scan != null,
                junkSeq = it.junkSeq + 1,
                selected = emptySet(),
            )
        }
    }

    fun toggle(id: Long) = _s.update {
        val sel = if (it.selected.contains(id)) it.selected - id else it.selected + id
        it.copy(selected = sel)
    }

    fun selectAll(all: Boolean) = _s.update {
        // Selecting all takes every id in the current junk list; a null list selects nothing.
        it.copy(selected = if (all) (it.junk ?: emptyList()).map { m -> m.id }.toSet() else emptySet())
    }

    /** Clears this app's own cache and records the byte count it reports. */
    fun clearOwnCache() = viewModelScope.launch {
        // Unlike the other calls, this one is not wrapped in try/catch here.
        val freed = c.apps.clearOwnCache()
        _s.update { it.copy(cacheFreed = freed) }
    }

    /** After any deletion, refresh the storage summary and rescan for junk. */
    fun afterDelete() {
        // Both start as separate coroutines with no set order, and each sets and clears loading on
        // its own.
        refresh()
        scanJunk()
    }
}
