package com.m404.app.ui.onboarding

import androidx.compose.runtime.Composable
import com.m404.app.ui.onboarding.pages.FeaturesPage
import com.m404.app.ui.onboarding.pages.PrivacyPage
import com.m404.app.ui.onboarding.pages.WelcomePage

/**
 * Top-level vals, so each page lambda is built once and reused across recompositions.
 */
private val firstLaunchWelcome: @Composable (Float) -> Unit = { p -> WelcomePage(p) }
private val firstLaunchPrivacy: @Composable (Float) -> Unit = { p -> PrivacyPage(p) }
private val firstLaunchFeatures: @Composable (Float) -> Unit = { p -> FeaturesPage(p) }
