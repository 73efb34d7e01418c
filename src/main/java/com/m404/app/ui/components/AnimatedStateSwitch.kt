package com.m404.app.ui.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * Transition that fades and slides the new state in from a quarter of its height below,
 * while the old state fades out quickly.
 */
fun <T> errorSlideIn(): AnimatedContentTransitionScope<T>.() -> ContentTransform = {
    fadeIn(tween(70)) + slideInVertically(tween(70)) { it / 4 } togetherWith
        fadeOut(tween(35))
}

/**
 * A thin wrapper around [AnimatedContent] that switches between UI states
 * (loading, error, empty, content).
 *
 * Defaults to a short crossfade; override [transitionSpec] for a one-off.
 */
@Composable
fun <T> AnimatedStateSwitch(
    targetState: T,
    modifier: Modifier = Modifier,
    contentAlignment: Alignment = Alignment.TopStart,
    transitionSpec: AnimatedContentTransitionScope<T>.() -> ContentTransform = {
        fadeIn(tween(70)) togetherWith fadeOut(tween(70))
    },
    label: String = "stateSwitch",
    content: @Composable (T) -> Unit,
) {
    // Content receives the lambda's state, not targetState, so during a transition the outgoing
    // screen keeps drawing its old state while the new one enters. The default fades each last 70
    // ms; errorSlideIn starts 400 px content 100 px lower.
    AnimatedContent(
        targetState = targetState,
        modifier = modifier,
        transitionSpec = transitionSpec,
        contentAlignment = contentAlignment,
        label = label,
    ) { state -> content(state) }
}
