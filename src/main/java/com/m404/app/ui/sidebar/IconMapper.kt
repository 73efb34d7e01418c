/*
 * Resolves string icon keys to Compose ImageVector values. Most keys are looked up in a fixed map
 * of Material outlined icons, which is built once when the object is first used. One key is
 * checked before the map and resolves to an app drawable instead. Any key that matches neither,
 * including null, gets the home icon, so the caller always receives a drawable vector.
 */
package com.m404.app.ui.sidebar

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material.icons.automirrored.outlined.HelpOutline
import androidx.compose.material.icons.automirrored.outlined.ListAlt
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material.icons.outlined.AssignmentTurnedIn
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.Calculate
import androidx.compose.material.icons.outlined.ConfirmationNumber
import androidx.compose.material.icons.outlined.CreditCard
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Dns
import androidx.compose.material.icons.outlined.FlashOn
import androidx.compose.material.icons.outlined.Group
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.LocalShipping
import androidx.compose.material.icons.outlined.LocationOn
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.material.icons.outlined.MenuBook
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.People
import androidx.compose.material.icons.outlined.Sell
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material.icons.outlined.ShoppingBag
import androidx.compose.material.icons.outlined.ShoppingCart
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material.icons.outlined.Storefront
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.vectorResource
import com.m404.app.R

/**
 * Mappe les noms d'icônes vers les vecteurs Material de l'app.
 */
object IconMapper {
    /**
     * Keys are kebab-case strings and must match exactly, so "Home" or "home " misses and falls
     * back to the default. The AutoMirrored entries flip horizontally in right-to-left layouts;
     * the others draw the same way in both directions.
     */
    private val iconMap: Map<String, ImageVector> = mapOf(
        "home" to Icons.Outlined.Home,
        "bars-3" to Icons.Outlined.Menu,
        "tag" to Icons.Outlined.Sell,
        "building-storefront" to Icons.Outlined.Storefront,
        "clipboard-document-list" to Icons.AutoMirrored.Outlined.ListAlt,
        "wallet" to Icons.Outlined.AccountBalanceWallet,
        "chat-bubble-bottom-center-text" to Icons.AutoMirrored.Outlined.Chat,
        "shopping-cart" to Icons.Outlined.ShoppingCart,
        "shopping-bag" to Icons.Outlined.ShoppingBag,
        "question-mark-circle" to Icons.AutoMirrored.Outlined.HelpOutline,
        "chart-bar-square" to Icons.Outlined.BarChart,
        "cube" to Icons.Outlined.Inventory2,
        "lock-closed" to Icons.Outlined.Lock,
        "shield-exclamation" to Icons.Outlined.Shield,
        "star" to Icons.Outlined.Star,
        "ticket" to Icons.Outlined.ConfirmationNumber,
        "users" to Icons.Outlined.People,
        "cog-6-tooth" to Icons.Outlined.Settings,
        "document-text" to Icons.Outlined.Description,
        "arrow-left" to Icons.AutoMirrored.Outlined.ArrowBack,
        "truck" to Icons.Outlined.LocalShipping,
        "map-pin" to Icons.Outlined.LocationOn,
        "user-group" to Icons.Outlined.Group,
        "bolt" to Icons.Outlined.FlashOn,
        "calculator" to Icons.Outlined.Calculate,
        "credit-card" to Icons.Outlined.CreditCard,
        "globe-alt" to Icons.Outlined.Language,
        "server" to Icons.Outlined.Dns,
        "bell-alert" to Icons.Outlined.Notifications,
        "book-open" to Icons.Outlined.MenuBook,
        "clipboard-document-check" to Icons.Outlined.AssignmentTurnedIn,
    )

    /**
     * This must be called from composable code because vectorResource loads the drawable through
     * the current composition. The special key is tested before the map, so adding
     * "chat-bubble-left-right" to iconMap would have no effect.
     */
    @Composable
    fun getIcon(key: String?): ImageVector {
        // Icône de messagerie propre à l'app, hors de la table
        if (key == "chat-bubble-left-right") return ImageVector.vectorResource(R.drawable.ic_messagerie)
        // A null, empty or unknown key finds nothing in the map and yields Icons.Outlined.Home.
        // For example, getIcon("truck") returns LocalShipping, while getIcon("car") returns Home.
        // As a result, a misspelled key shows the home icon instead of failing.
        return iconMap[key] ?: Icons.Outlined.Home
    }
}
