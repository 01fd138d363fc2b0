/*
 * Holds the app list screen's state and derives the rows it shows: system apps are dropped unless
 * showSystem is set, then the rest are ordered by the chosen sort.
 */
package app.dorvolio.cleaner.presentation

import app.dorvolio.cleaner.domain.AppEntry

data class AppsState(
    val loading: Boolean = false,
    val hasAccess: Boolean = false,
    val apps: List<AppEntry> = emptyList(),
    val sort: AppSort = AppSort.LAST_USED,
    val showSystem: Boolean = false,
) {
    val visible: List<AppEntry>
        get() = apps
            .filter { showSystem || !it.isSystem }
            .let { list ->
                when (sort) {
                    // Never-opened (null) sorts oldest — clean candidates surface first.
                    AppSort.LAST_USED -> list.sortedBy { it.lastUsedMs ?: 0L }
                    // Size ranks by app plus data bytes, with a missing part counted as zero, so
                    // cache bytes play no part here.
                    AppSort.SIZE -> list.sortedByDescending { (it.appBytes ?: 0L) + (it.dataBytes ?: 0L) }
                    AppSort.CACHE -> list.sortedByDescending { it.cacheBytes ?: 0L }
                }
            }
}
