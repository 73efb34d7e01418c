/*
 * Chooses one of three three-page onboarding sequences from a role string and shows it in
 * OnboardingPager, forwarding onDone as the completion callback. Matching is exact and
 * case-sensitive, so only "vendor" and "grossiste" select their own pages. Any other value,
 * including a differently cased role, gets the client pages. Each page pairs a title and subtitle
 * resource with one of the top-level animation lambdas declared above the screen.
 */
package com.m404.app.ui.onboarding

import androidx.compose.runtime.Composable
import com.m404.app.R
import com.m404.app.ui.onboarding.pages.ClientBuyPage
import com.m404.app.ui.onboarding.pages.ClientEscrowPage
import com.m404.app.ui.onboarding.pages.ClientWalletPage
import com.m404.app.ui.onboarding.pages.GrossisteBulkPage
import com.m404.app.ui.onboarding.pages.GrossisteCatalogPage
import com.m404.app.ui.onboarding.pages.GrossistePricingPage
import com.m404.app.ui.onboarding.pages.VendorEscrowPage
import com.m404.app.ui.onboarding.pages.VendorShopPage
import com.m404.app.ui.onboarding.pages.VendorToolsPage

/**
 * Each page composable is wrapped in a top-level val built once, so the lists below always receive
 * the same lambda instance for a given page.
 */
private val vendorShopPage: @Composable (Float) -> Unit = { p -> VendorShopPage(p) }
private val vendorEscrowPage: @Composable (Float) -> Unit = { p -> VendorEscrowPage(p) }
private val vendorToolsPage: @Composable (Float) -> Unit = { p -> VendorToolsPage(p) }
private val grossisteCatalogPage: @Composable (Float) -> Unit = { p -> GrossisteCatalogPage(p) }
private val grossisteBulkPage: @Composable (Float) -> Unit = { p -> GrossisteBulkPage(p) }
private val grossistePricingPage: @Composable (Float) -> Unit = { p -> GrossistePricingPage(p) }
/**
 * These three client lambdas serve both the client role and every role string that matches no
 * other branch.
 */
private val clientBuyPage: @Composable (Float) -> Unit = { p -> ClientBuyPage(p) }
private val clientEscrowPage: @Composable (Float) -> Unit = { p -> ClientEscrowPage(p) }
private val clientWalletPage: @Composable (Float) -> Unit = { p -> ClientWalletPage(p) }

/**
 * role only picks the page list; onDone is passed through untouched and fires from Skip or from
 * the last page's start button.
 */
@Composable
fun PostRegisterOnboardingScreen(
    role: String,
    onDone: () -> Unit,
) {
    // Every branch yields exactly three pages, so the pager's last index is 2 and the start label
    // appears on the third page whatever the role.
    val pages = when (role) {
        "vendor" -> listOf(
            OnboardingPageContent(
                titleRes = R.string.onboarding_vendor_shop_title,
                subtitleRes = R.string.onboarding_vendor_shop_subtitle,
                animation = vendorShopPage,
            ),
            OnboardingPageContent(
                titleRes = R.string.onboarding_vendor_escrow_title,
                subtitleRes = R.string.onboarding_vendor_escrow_subtitle,
                animation = vendorEscrowPage,
            ),
            OnboardingPageContent(
                titleRes = R.string.onboarding_vendor_tools_title,
                subtitleRes = R.string.onboarding_vendor_tools_subtitle,
                animation = vendorToolsPage,
            ),
        )
        "grossiste" -> listOf(
            OnboardingPageContent(
                titleRes = R.string.onboarding_grossiste_catalog_title,
                subtitleRes = R.string.onboarding_grossiste_catalog_subtitle,
                animation = grossisteCatalogPage,
            ),
            OnboardingPageContent(
                titleRes = R.string.onboarding_grossiste_bulk_title,
                subtitleRes = R.string.onboarding_grossiste_bulk_subtitle,
                animation = grossisteBulkPage,
            ),
            OnboardingPageContent(
                titleRes = R.string.onboarding_grossiste_pricing_title,
                subtitleRes = R.string.onboarding_grossiste_pricing_subtitle,
                animation = grossistePricingPage,
            ),
        )
        else -> listOf(
            OnboardingPageContent(
                titleRes = R.string.onboarding_client_buy_title,
                subtitleRes = R.string.onboarding_client_buy_subtitle,
                animation = clientBuyPage,
            ),
            OnboardingPageContent(
                titleRes = R.string.onboarding_client_escrow_title,
                subtitleRes = R.string.onboarding_client_escrow_subtitle,
                animation = clientEscrowPage,
            ),
            OnboardingPageContent(
                titleRes = R.string.onboarding_client_wallet_title,
                subtitleRes = R.string.onboarding_client_wallet_subtitle,
                animation = clientWalletPage,
            ),
        )
    }
    // No completion flag is written here. onDone should call completePostRegister with this
    // same role, because the pending check is keyed by the raw role string. A role that falls
    // through to the client pages is still stored under its own key.
    OnboardingPager(pages = pages, onComplete = onDone)
}
