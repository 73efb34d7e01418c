package com.m404.app.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.m404.app.ui.theme.AnimationDurations

/**
 * Fades and slides a list row in when it first appears. Rows are staggered by their index, capped
 * at the eighth row so a long list does not wait on its lower rows.
 */
@Composable
fun AnimatedListItem(
    index: Int,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) = EnterOnce(index, modifier, content)

@Composable
private fun EnterOnce(index: Int, modifier: Modifier, content: @Composable () -> Unit) {
    // Starts hidden with a visible target, so the enter animation runs once per composition.
    val visibleState = remember { MutableTransitionState(false).apply { targetState = true } }
    val delay = index.coerceIn(0, 8) * AnimationDurations.fast
    AnimatedVisibility(
        visibleState = visibleState,
        modifier = modifier,
        enter = fadeIn(tween(AnimationDurations.verySlow, delayMillis = delay)) +
            slideInVertically(tween(AnimationDurations.verySlow, delayMillis = delay)) { it / 6 },
        label = "animatedListItem",
    ) {
        content()
    }
}

/**
 * Same as [AnimatedListItem], and the row also animates to its new place when the list changes.
 */
@Composable
fun LazyItemScope.AnimatedListItem(
    index: Int,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    EnterOnce(index, modifier.animateItem(fadeInSpec = null, fadeOutSpec = null), content)
}

@JvmName("AnimatedListItemInScope")
@Composable
fun AnimatedListItem(
    scope: LazyItemScope,
    index: Int,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    with(scope) { AnimatedListItem(index = index, modifier = modifier, content = content) }
}
