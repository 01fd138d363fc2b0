/*
 * Holds top-level composable lambdas for the photos screen's labels and empty-grid item, each
 * built once when the file's values are set up. The age labels take no receiver, so they fit plain
 * slots, while the others need a row or grid-item scope.
 */
package app.dorvolio.cleaner.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import app.dorvolio.cleaner.R

/**
 * Stable composable singletons for [PhotosScreen].
 *
 * Module-level `val` lambdas keep the same instance across recompositions
 * so subtree params receiving them stay skip-equal.
 */

internal val photosCancelLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.action_cancel))
}


internal val shotsAgeAllLabel: @Composable () -> Unit = {
    Text(stringResource(R.string.shots_age_all))
}

internal val shotsAge30Label: @Composable () -> Unit = {
    Text(stringResource(R.string.shots_age_30))
}

internal val shotsAge90Label: @Composable () -> Unit = {
    Text(stringResource(R.string.shots_age_90))
}

/**
 * Shows the image icon with the no-photos text inside one lazy-grid cell.
 */
internal val emptyPhotosItem: @Composable LazyGridItemScope.() -> Unit = {
    EmptyState(NIcons.image, stringResource(R.string.photos_none))
}

/**
 * Draws the same content as emptyPhotosItem but is a separate instance, so the two never compare
 * equal by reference.
 */
internal val emptyPhotosItemSecond: @Composable LazyGridItemScope.() -> Unit = {
    EmptyState(NIcons.image, stringResource(R.string.photos_none))
}
