/*
 * One onboarding page: title and subtitle resource ids, plus a composable animation driven by
 * progress.
 */
package com.m404.app.ui.onboarding

import androidx.compose.runtime.Composable

data class OnboardingPageContent(
    val titleRes: Int,
    val subtitleRes: Int,
    val animation: @Composable (progress: Float) -> Unit,
)
