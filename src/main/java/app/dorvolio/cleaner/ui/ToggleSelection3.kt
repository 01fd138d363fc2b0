/*
 * Binds one media item to a callback, so invoking it passes that item's id.
 */
package app.dorvolio.cleaner.ui

import app.dorvolio.cleaner.domain.MediaItem

internal class ToggleSelection3(
    private val onToggle: (Long) -> Unit,
    private val item: MediaItem,
) : () -> Unit {
    override fun invoke() {
        toggle()
    }

    fun toggle() {
        onToggle(item.id)
    }
}
