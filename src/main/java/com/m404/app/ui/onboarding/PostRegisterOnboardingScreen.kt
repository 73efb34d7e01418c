package com.m404.app.ui.onboarding

import androidx.compose.runtime.Composable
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
 * Top-level vals give one lambda instance per page; each forwards its Float argument unchanged to
 * the page composable.
 */
private val vendorShopPage: @Composable (Float) -> Unit = { p -> VendorShopPage(p) }
private val vendorEscrowPage: @Composable (Float) -> Unit = { p -> VendorEscrowPage(p) }
private val vendorToolsPage: @Composable (Float) -> Unit = { p -> VendorToolsPage(p) }
/**
 * Grossiste pages, three like the vendor set above.
 */
private val grossisteCatalogPage: @Composable (Float) -> Unit = { p -> GrossisteCatalogPage(p) }
private val grossisteBulkPage: @Composable (Float) -> Unit = { p -> GrossisteBulkPage(p) }
private val grossistePricingPage: @Composable (Float) -> Unit = { p -> GrossistePricingPage(p) }
/**
 * Client pages, completing three sets of three.
 */
private val clientBuyPage: @Composable (Float) -> Unit = { p -> ClientBuyPage(p) }
private val clientEscrowPage: @Composable (Float) -> Unit = { p -> ClientEscrowPage(p) }
private val clientWalletPage: @Composable (Float) -> Unit = { p -> ClientWalletPage(p) }
