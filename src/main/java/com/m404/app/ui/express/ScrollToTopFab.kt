/*
 * Renders a small floating button, placed inside an animated visibility scope, that scrolls a lazy
 * grid back to its first item. The click launches the scroll on the supplied coroutine scope
 * because animateScrollToItem suspends. Colours come from the theme's primary container pair.
 */
package com.m404.app.ui.express

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.FloatingActionButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.m404.app.R

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun AnimatedVisibilityScope.ScrollToTopFab(
    scope: CoroutineScope,
    gridState: LazyGridState,
) {
    SmallFloatingActionButton(
        onClick = {
            scope.launch {
                // Index 0 is the grid's first item, so the animation ends at the very top.
                gridState.animateScrollToItem(0)
            }
        },
        containerColor = MaterialTheme.colorScheme.primaryContainer,
        contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
        elevation = FloatingActionButtonDefaults.elevation(defaultElevation = 4.dp),
    ) {
        Icon(
            Icons.Filled.KeyboardArrowUp,
            contentDescription = stringResource(R.string.express_scroll_to_top),
        )
    }
}
