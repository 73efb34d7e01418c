/*
 * Builds the fixed three-page first-launch sequence of welcome, privacy and features, and hands it
 * to OnboardingPager with onComplete passed through unchanged, so the pager alone decides when it
 * fires.
 */
package com.m404.app.ui.onboarding

import androidx.compose.runtime.Composable
import com.m404.app.R
import com.m404.app.ui.onboarding.pages.FeaturesPage
import com.m404.app.ui.onboarding.pages.PrivacyPage
import com.m404.app.ui.onboarding.pages.WelcomePage

/**
 * Top-level vals are created once, so every composition puts the same lambda instances into the
 * page list.
 */
private val firstLaunchWelcome: @Composable (Float) -> Unit = { p -> WelcomePage(p) }
private val firstLaunchPrivacy: @Composable (Float) -> Unit = { p -> PrivacyPage(p) }
private val firstLaunchFeatures: @Composable (Float) -> Unit = { p -> FeaturesPage(p) }

@Composable
fun FirstLaunchOnboardingScreen(
    onComplete: () -> Unit,
) {
    // List order is swipe order; the last entry is the page whose button shows the start label.
    val pages = listOf(
        OnboardingPageContent(
            titleRes = R.string.onboarding_welcome_title,
            subtitleRes = R.string.onboarding_welcome_subtitle,
            animation = firstLaunchWelcome,
        ),
        OnboardingPageContent(
            titleRes = R.string.onboarding_privacy_title,
            subtitleRes = R.string.onboarding_privacy_subtitle,
            animation = firstLaunchPrivacy,
        ),
        OnboardingPageContent(
            titleRes = R.string.onboarding_features_title,
            subtitleRes = R.string.onboarding_features_subtitle,
            animation = firstLaunchFeatures,
        ),
    )
    OnboardingPager(pages = pages, onComplete = onComplete)
}
