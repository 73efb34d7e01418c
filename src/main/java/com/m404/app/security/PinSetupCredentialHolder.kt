package com.m404.app.security

/**
 * Hands the credentials of a fresh login to the PIN setup screen without putting them in the
 * navigation route. They are taken once: consume() clears them.
 */
object PinSetupCredentialHolder {
    /** (username, password, shopSlug); shopSlug is set only for a courier (livreur) login. */
    private var pending: Triple<String, String, String?>? = null

    fun set(username: String, password: String, shopSlug: String? = null) {
        pending = Triple(username, password, shopSlug)
    }

    fun consume(): Triple<String, String, String?>? {
        val credentials = pending
        pending = null
        return credentials
    }
}
