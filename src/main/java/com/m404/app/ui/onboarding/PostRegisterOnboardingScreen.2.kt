package com.m404.app.ui.onboarding

import androidx.compose.runtime.Composable
import com.m404.app.R

/**
 * Every role gets exactly three pages, so the pager always receives the same page count.
 */
@Composable
fun PostRegisterOnboardingScreen(
    role: String,
    onComplete: () -> Unit,
) {
    // The role is matched as an exact, case-sensitive string. Anything other than "vendor" or
    // "grossiste" falls through to the client pages.
    val pages = when (role) {
        "vendor" -> listOf(
            OnboardingPageContent(
                titleRes = R.string.onboarding_vendor_shop_title,
                subtitleRes = R.string.onboarding_vendor_shop_subtitle,
                animation = { progress -> ConstellationBloomAnimation(progress = progress) },
            ),
            OnboardingPageContent(
                titleRes = R.string.onboarding_vendor_escrow_title,
                subtitleRes = R.string.onboarding_vendor_escrow_subtitle,
                animation = { progress -> TerminalBootAnimation(progress = progress) },
            ),
            OnboardingPageContent(
                titleRes = R.string.onboarding_vendor_tools_title,
                subtitleRes = R.string.onboarding_vendor_tools_subtitle,
                animation = { progress -> ShieldDerivationAnimation(progress = progress) },
            ),
        )
        "grossiste" -> listOf(
            OnboardingPageContent(
                titleRes = R.string.onboarding_grossiste_catalog_title,
                subtitleRes = R.string.onboarding_grossiste_catalog_subtitle,
                animation = { progress -> ConstellationBloomAnimation(progress = progress) },
            ),
            OnboardingPageContent(
                titleRes = R.string.onboarding_grossiste_bulk_title,
                subtitleRes = R.string.onboarding_grossiste_bulk_subtitle,
                animation = { progress -> LockAssemblyAnimation(progress = progress) },
            ),
            OnboardingPageContent(
                titleRes = R.string.onboarding_grossiste_pricing_title,
                subtitleRes = R.string.onboarding_grossiste_pricing_subtitle,
                animation = { progress -> ShieldDerivationAnimation(progress = progress) },
            ),
        )
        else -> listOf(
            OnboardingPageContent(
                titleRes = R.string.onboarding_client_buy_title,
                subtitleRes = R.string.onboarding_client_buy_subtitle,
                animation = { progress -> LockAssemblyAnimation(progress = progress) },
            ),
            OnboardingPageContent(
                titleRes = R.string.onboarding_client_escrow_title,
                subtitleRes = R.string.onboarding_client_escrow_subtitle,
                animation = { progress -> ShieldDerivationAnimation(progress = progress) },
            ),
            OnboardingPageContent(
                titleRes = R.string.onboarding_client_wallet_title,
                subtitleRes = R.string.onboarding_client_wallet_subtitle,
                animation = { progress -> ConstellationBloomAnimation(progress = progress) },
            ),
        )
    }
    // No completion flag is written here. onComplete should call completePostRegister with this
    // same role, because the pending check is keyed by the raw role string. A role that falls
    // through to the client pages is still stored under its own key.
    OnboardingPager(pages = pages, onComplete = onComplete)
}
