package com.m404.app.ui.onboarding

import androidx.compose.runtime.Composable
import com.m404.app.R

/**
 * Builds the three first-launch pages in the order they are swiped, starting with welcome. The
 * list is rebuilt on every recomposition because it is not remembered.
 */
@Composable
fun FirstLaunchOnboardingScreen(
    onComplete: () -> Unit,
) {
    val pages = listOf(
        OnboardingPageContent(
            titleRes = R.string.onboarding_welcome_title,
            subtitleRes = R.string.onboarding_welcome_subtitle,
            animation = { progress -> LockAssemblyAnimation(progress = progress) },
        ),
        OnboardingPageContent(
            titleRes = R.string.onboarding_privacy_title,
            subtitleRes = R.string.onboarding_privacy_subtitle,
            animation = { progress -> ShieldDerivationAnimation(progress = progress) },
        ),
        OnboardingPageContent(
            titleRes = R.string.onboarding_features_title,
            subtitleRes = R.string.onboarding_features_subtitle,
            animation = { progress -> TerminalBootAnimation(progress = progress) },
        ),
    )
    // No flag is written here. Persisting completion is left to onComplete, for example through
    // OnboardingManager.completeFirstLaunch.
    OnboardingPager(pages = pages, onComplete = onComplete)
}
