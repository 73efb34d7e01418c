/*
 * Collects the server endpoints, proxy settings, certificate pins, notification channel ids and
 * storage names used across the app. Every endpoint is a computed property built on BASE_URL,
 * which wraps ONION_ADDRESS, which in turn reads the shared module's Constants on each access, so
 * these URLs follow whatever that property returns at call time. Only the members marked const are
 * compile-time constants inlined into callers; the getters rebuild their strings on every read.
 */
package com.m404.app.util

/**
 * Application-wide constants for URLs, configuration, and static values.
 */
object Constants {

    // --- Onion / Base URLs ---
    val ONION_ADDRESS: String
        get() = com.m404.shared.util.Constants.ONION_ADDRESS

    /**
     * The scheme is fixed to plain http and there is no trailing slash, which is why every derived
     * path below starts with "/".
     */
    val BASE_URL: String
        get() = "http://${ONION_ADDRESS}"

    // --- Auth & Core ---
    val LOGIN_URL: String
        get() = "$BASE_URL/login"

    val LOGOUT_URL: String
        get() = "$BASE_URL/logout"

    val TWO_FACTOR_VERIFY_URL: String
        get() = "$BASE_URL/2fa/verify"

    /**
     * Registration lives under /api/v1, while login, logout and 2FA verification sit directly at
     * the root path.
     */
    val REGISTER_URL: String
        get() = "$BASE_URL/api/v1/register"

    // --- Registration & Identity ---
    val USERS_SEARCH_URL: String
        get() = "$BASE_URL/api/v1/users/search"

    val KEYS_ME_URL: String
        get() = "$BASE_URL/api/v1/keys/me"

    /**
     * This is a bare prefix, the same as KEYS_ME_URL without the "/me" segment.
     */
    val KEYS_USER_URL: String
        get() = "$BASE_URL/api/v1/keys"

    // --- Threads / Social Feed ---
    val THREADS_URL: String
        get() = "$BASE_URL/api/v2/threads"

    /**
     * Media stays on the v1 prefix, while THREADS_URL above uses v2.
     */
    val MEDIA_URL: String
        get() = "$BASE_URL/api/v1/media"

    // --- Wallet ---
    val WALLET_API_URL: String
        get() = "$BASE_URL/api/v1/wallet"

    // --- App Services ---
    val UPDATE_URL: String
        get() = "$BASE_URL/api/v1/app/version"

    val APK_DOWNLOAD_URL: String
        get() = "$BASE_URL/api/v1/app/download"

    val UI_CONFIG_URL: String
        get() = "$BASE_URL/api/v1/app/ui-config"

    val BADGES_URL: String
        get() = "$BASE_URL/api/v1/app/badges"

    /**
     * Declared const, so its value is fixed in the build and does not depend on BASE_URL or the
     * onion address.
     */
    const val UPDATE_PUBLIC_KEY_BASE64 = "E7h0n1c2qjXvf+xWU18nWXUS80tZEgkIg1QN7r9tS6Y="

    // --- Marketplace & Vendor Portal ---
    val PRODUCTS_API_URL: String
        get() = "$BASE_URL/api/v1/products"

    val SETTINGS_PGP_URL: String
        get() = "$BASE_URL/api/v1/settings/pgp"

    val CHAT_ROOMS_URL: String
        get() = "$BASE_URL/api/v1/chat/rooms"

    val VENDOR_ORDERS_API_URL: String
        get() = "$BASE_URL/api/v1/vendor/orders"

    val VENDOR_ACCOUNTING_API_URL: String
        get() = "$BASE_URL/api/v1/vendor/accounting"

    val VENDOR_PAYMENT_METHODS_API_URL: String
        get() = "$BASE_URL/api/v1/vendor/payment-methods"

    val VENDOR_ESCROWS_API_URL: String
        get() = "$BASE_URL/api/v1/vendor/escrows"

    val VENDOR_DISPUTES_API_URL: String
        get() = "$BASE_URL/api/v1/vendor/disputes"

    val VENDOR_REVIEWS_API_URL: String
        get() = "$BASE_URL/api/v1/vendor/reviews"

    val VENDOR_PROMOS_API_URL: String
        get() = "$BASE_URL/api/v1/vendor/promo-codes"

    val VENDOR_SHIPPING_ZONES_API_URL: String
        get() = "$BASE_URL/api/v1/vendor/shipping-zones"

    val VENDOR_PICKUP_API_URL: String
        get() = "$BASE_URL/api/v1/vendor/pickup"

    val EXPRESS_CHECKOUT_API_URL: String
        get() = "$BASE_URL/api/v1/express-checkout"

    val VENDOR_CATALOG_API_URL: String
        get() = "$BASE_URL/api/v1/vendor/catalog"

    // --- Networking ---
    const val TOR_SOCKS_HOST = "127.0.0.1"
    /**
     * Together with TOR_SOCKS_HOST, this is the default target of NetworkUtils.createSocksProxy;
     * callers can pass another port there.
     */
    const val TOR_SOCKS_PORT = 9050
    /**
     * Two fixed user agent strings that differ in version and a NativeNav tag; each getter returns
     * the same literal on every read.
     */
    val USER_AGENT: String
        get() = "404App/1.0 (Android)"
    val USER_AGENT_NATIVE: String
        get() = "404App/2.0 (Android; NativeNav)"

    // --- Certificate Pinning ---
    const val CERT_PIN_SHA256: String  = "b/JyLWxRWz/lhKnaAuydiGJm8ehf5BYsWoh4CJ00lTo="
    /**
     * A second pin kept beside CERT_PIN_SHA256. Both are const, so changing either requires a new
     * build.
     */
    const val CERT_PIN_BACKUP_SHA256: String  = "8A7TGEjj8YNxsSjPltTWg9UBH/bpEiC35sv7LBk2Kbo="

    // --- Storage ---
    val PREFS_NAME: String
        get() = "marketplace_secure_prefs"

    // --- Help & Support ---
    val HELP_API_URL: String
        get() = "$BASE_URL/api/v1/app/help"

    val FAQ_API_URL: String
        get() = "$BASE_URL/api/v1/faq"

    val REFERRAL_API_URL: String
        get() = "$BASE_URL/api/v1/referral"

    // --- Push Notifications ---
    val PUSH_SUBSCRIBE_URL: String
        get() = "$BASE_URL/api/v1/push/subscribe"

    val PUSH_UNSUBSCRIBE_URL: String
        get() = "$BASE_URL/api/v1/push/unsubscribe"

    val PUSH_SETTINGS_URL: String
        get() = "$BASE_URL/api/v1/push/settings"

    val PUSH_MY_PENDING_URL: String
        get() = "$BASE_URL/api/v1/push/my-pending"

    // --- Notification Channels ---
    const val NOTIFICATION_CHANNEL_ID = "marketplace_default"
    /**
     * Android treats a channel id as the channel's identity, so changing one of these creates a
     * new channel rather than renaming the existing one.
     */
    const val NOTIFICATION_CHANNEL_MESSAGES = "marketplace_messages"
    const val NOTIFICATION_CHANNEL_ORDERS = "marketplace_orders"
    const val NOTIFICATION_CHANNEL_ESCROW = "marketplace_escrow"

    /**
     * Unlike every other URL here, this is a fixed https address that does not depend on BASE_URL.
     */
    const val NTFY_BASE_URL = "https://push-relay.example"
    /**
     * 300_000 ms is five minutes.
     */
    const val NTFY_FALLBACK_TIMEOUT_MS = 300_000L

    // --- Admin ---
    val ADMIN_DISPUTES_API_URL: String
        get() = "$BASE_URL/api/v1/admin/disputes"

    /**
     * Admin endpoints share the /api/v1/admin prefix and mirror the vendor disputes and reviews
     * paths above.
     */
    val ADMIN_REVIEWS_API_URL: String
        get() = "$BASE_URL/api/v1/admin/reviews"
}
