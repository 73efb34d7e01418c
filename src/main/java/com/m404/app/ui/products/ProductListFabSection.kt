/*
 * Draws a small floating action button that takes the product grid back to its top. The colours
 * come from State<Color> values that are read during composition, so an animated colour change
 * recomposes the button. The caller controls whether it is visible through the enclosing
 * AnimatedVisibilityScope. The click starts a coroutine in the supplied scope, because
 * animateScrollToItem is a suspend function that runs until the animation ends.
 */
package com.m404.app.ui.products

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.FloatingActionButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ProductListFabSection(
    private val scope: CoroutineScope,
    private val gridState: LazyGridState,
    private val animatedFabColor: State<Color>,
    private val animatedFabContentColor: State<Color>,
) {
    @Composable
    fun AnimatedVisibilityScope.Content() {
        // Scrolls the product grid back to the first item
        SmallFloatingActionButton(
            onClick = {
                scope.launch {
                    // If the scope is cancelled while this runs, the scroll animation stops
                    // partway.
                    gridState.animateScrollToItem(0)
                }
            },
            containerColor = animatedFabColor.value,
            contentColor = animatedFabContentColor.value,
            elevation = FloatingActionButtonDefaults.elevation(defaultElevation = 4.dp),
        ) {
            Icon(Icons.Default.KeyboardArrowUp, contentDescription = null)
        }
    }
}
