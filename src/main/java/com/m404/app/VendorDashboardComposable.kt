/*
 * Builds the vendor dashboard destination by binding each click callback that
 * VendorDashboardScreen exposes to a NavHostController action. Each action either pushes a vendor
 * route, pushes a public shop route, or pops the back stack. Every callback is created through
 * remember keyed on the controller and then handed unchanged to the screen.
 */
package com.m404.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.m404.app.ui.vendor.VendorDashboardScreen

/** Vendor Dashboard — centre nerveux des routes vendor. */
internal class VendorDashboardComposable(private val navCtrl: NavHostController) {

    /**
     * Keying every remember on navCtrl keeps the same lambda instances across recompositions, so
     * the screen gets stable callbacks. A different controller produces fresh ones.
     */
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // popBackStack returns a Boolean saying whether an entry was popped, and the explicit ()
        // -> Unit type discards it.
        val onBack: () -> Unit = remember(navCtrl) { { navCtrl.popBackStack() } }
        // The order id is inserted verbatim into the path, so id 42 opens vendor/orders/42.
        val onOrderClick: (String) -> Unit = remember(navCtrl) { { id -> navCtrl.navigate("vendor/orders/$id") } }
        val onProductsClick: () -> Unit = remember(navCtrl) { { navCtrl.navigate("vendor/products") } }
        val onAccountingClick: () -> Unit = remember(navCtrl) { { navCtrl.navigate("vendor/accounting") } }
        val onOrdersClick: () -> Unit = remember(navCtrl) { { navCtrl.navigate("vendor/orders") } }
        val onReviewsClick: () -> Unit = remember(navCtrl) { { navCtrl.navigate("vendor/reviews") } }
        val onDisputesClick: () -> Unit = remember(navCtrl) { { navCtrl.navigate("vendor/disputes") } }
        val onPromoCodesClick: () -> Unit = remember(navCtrl) { { navCtrl.navigate("vendor/promo-codes") } }
        val onZonesClick: () -> Unit = remember(navCtrl) { { navCtrl.navigate("vendor/zones") } }
        val onLivreursClick: () -> Unit = remember(navCtrl) { { navCtrl.navigate("vendor/livreurs") } }
        val onPickupClick: () -> Unit = remember(navCtrl) { { navCtrl.navigate("vendor/pickup") } }
        // Builds the same vendor/accounting route as onAccountingClick and is passed to the
        // screen's onAccountingClick2 parameter.
        val onAccountingAltClick: () -> Unit = remember(navCtrl) { { navCtrl.navigate("vendor/accounting") } }
        val onPaymentMethodsClick: () -> Unit = remember(navCtrl) { { navCtrl.navigate("vendor/payment-methods") } }
        val onShopCreateClick: () -> Unit = remember(navCtrl) { { navCtrl.navigate("vendor/shop/create") } }
        val onShopFormClick: () -> Unit = remember(navCtrl) { { navCtrl.navigate("vendor/shop/form") } }
        // Unlike the other callbacks, this one targets the public shops/ route rather than a
        // vendor/ one, with the slug appended as given.
        val onShopClick: (String) -> Unit = remember(navCtrl) { { slug -> navCtrl.navigate("shops/$slug") } }
        VendorDashboardScreen(
            onBackClick = onBack,
            onOrderClick = onOrderClick,
            onProductsClick = onProductsClick,
            onAccountingClick = onAccountingClick,
            onOrdersClick = onOrdersClick,
            onReviewsClick = onReviewsClick,
            onDisputesClick = onDisputesClick,
            onPromoCodesClick = onPromoCodesClick,
            onZonesClick = onZonesClick,
            onLivreursClick = onLivreursClick,
            onPickupClick = onPickupClick,
            onAccountingClick2 = onAccountingAltClick,
            onPaymentMethodsClick = onPaymentMethodsClick,
            onShopCreateClick = onShopCreateClick,
            onShopFormClick = onShopFormClick,
            onShopClick = onShopClick,
        )
    }
}
