package com.m404.app

import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import com.m404.app.util.Constants

class MainActivity : AppCompatActivity() {

    data class ShareToChatRequest(
        val type:  String,
        val slug:  String = "",
        val id:    String? = null,
    )

    /** Navigue vers une route native à partir d'un chemin ; repli sur l'accueil si la route est inconnue */
    private fun navigateNative(path: String, navCtrl: NavHostController) {
        /**
         * Only one leading slash is removed, so "/orders" becomes "orders".
         */
        val route = path.removePrefix("/")
        /**
         * An unknown route makes navigate throw IllegalArgumentException, so the catch falls back
         * to "home" with the same options; launchSingleTop stops a repeat tap stacking a second
         * copy.
         */
        try { navCtrl.navigate(route) { popUpTo(0) { inclusive = false }; launchSingleTop = true } }
        catch (_: IllegalArgumentException) { navCtrl.navigate("home") { popUpTo(0) { inclusive = false }; launchSingleTop = true } }
    }

    /**
     * L'URL effective correspondant à la route courante de l'app native
     * composée. Chaque surface native est mappée vers son écran web, à partir
     * de BASE_URL.
     */
    @Composable
    fun effectiveUrl(controller: NavHostController): String {
        val e by controller.currentBackStackEntryAsState()
        // With no back stack entry the route is empty and falls to the home URL.
        val route = e?.destination?.route ?: ""
        val base = Constants.BASE_URL
        // Matches the route pattern, not filled-in arguments, so "messages/{id}" is compared
        // literally. Exact matches for "vendor" and "grossiste" plus the "/" prefix keep names
        // that merely start with those words out.
        return when {
            // Messagerie, contacts, carnet d'adresses et groupes → /messages
            route == "messages" || route == "messages/{id}" || route == "messages/new?userId={userId}"
                || route == "contacts" || route == "address-book" || route.startsWith("groups") -> "$base/messages"
            // Portefeuille → /wallet
            route.startsWith("wallet") -> "$base/wallet"
            // Catalogue produits & recherche → /products
            route.startsWith("products") || route == "search" -> "$base/products"
            // Liste des boutiques → /shops
            route == "shops" -> "$base/shops"
            // Panier / checkout / paiement → /cart
            route == "cart" || route == "checkout" || route.startsWith("payment") -> "$base/cart"
            // Express → /products
            route.startsWith("express") -> "$base/products"
            // Livraison → accueil
            route.startsWith("livreur") -> "$base/"
            // Mes commandes → /orders
            route.startsWith("orders") -> "$base/orders"
            // Accueil → /
            route == "home" -> "$base/"
            // Espace vendeur → /vendor
            route == "vendor" || route.startsWith("vendor/") -> "$base/vendor"
            // Espace grossiste → /grossiste
            route == "grossiste" || route.startsWith("grossiste/") -> "$base/grossiste"
            // Administration → /admin
            route.startsWith("admin") -> "$base/admin"
            // Tout autre écran natif → accueil
            else -> "$base/"
        }
    }

    fun exitApp() {
        // Finishing the activity alone does not stop a foreground service, so it is stopped first.
        TorForegroundService.stop(this)
        finishAndRemoveTask()
    }

    override fun onDestroy() {
        // Arrête le rafraîchissement périodique de la config UI.
        MarketplaceApp.instance.uiConfigManager.stopPeriodicRefresh()
        super.onDestroy()
    }
}
