package com.m404.app

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Observes the app lifecycle and ensures the Tor connection stays alive.
 * Also triggers a relock if the user has been backgrounded for
 * more than [RELOCK_THRESHOLD_MS] milliseconds.
 */
class AppLifecycleObserver(
    private val torManager: TorManager,
    private val onShouldRelock: () -> Unit = {}
) : DefaultLifecycleObserver {

    companion object {
        /**
         * Exactly 30 seconds away does not relock; the elapsed time must exceed this.
         */
        private const val RELOCK_THRESHOLD_MS = 30_000L // 30 seconds
    }

    private var backgroundTimestamp: Long = 0L

    override fun onStop(owner: LifecycleOwner) {
        backgroundTimestamp = System.currentTimeMillis()
    }

    override fun onStart(owner: LifecycleOwner) {
        // Zero means no onStop since the last start, so the first launch skips reconnecting and
        // relocking.
        if (backgroundTimestamp > 0L) {
            // Ensure Tor is still connected
            torManager.ensureConnected()

            // Ensure push notifications are still connected
            val app = MarketplaceApp.getInstance()
            app.pushNotificationManager.ensureConnected()

            // Re-lock if backgrounded long enough
            if (System.currentTimeMillis() - backgroundTimestamp > RELOCK_THRESHOLD_MS) {
                onShouldRelock()
            }

            // Cleared so the next onStart acts only after another onStop.
            backgroundTimestamp = 0L
        }
    }
}
