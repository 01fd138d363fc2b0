package app.dorvolio.cleaner.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import app.dorvolio.cleaner.R

/**
 * HomeScreen — stable composable lambda singletons.
 *
 * These `val` lambdas keep the **same instance** across recompositions of
 * [HomeScreen], so subtrees receiving them as content have a stable
 * identity and can skip recomposition when their other inputs are stable.
 */

internal val homeCancelLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.action_cancel))
}

/**
 * The RowScope receiver fits row-based content slots. The string is read at composition, so a
 * locale change updates the text without creating a new lambda.
 */
internal val homeCacheClearOwnLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.cache_clear_own))
}

internal val homeJunkScanLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.junk_scan))
}

internal val homeSelectAllLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.action_select_all))
}
