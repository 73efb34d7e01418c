package com.m404.app

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.m404.app.notification.PushNotificationManager.PushConnectionState
import com.m404.stubs.AndroidKeyStoreStandIn
import com.m404.stubs.StandIns
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushNotificationTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    companion object {
        @JvmStatic @BeforeClass fun standIns() {
            AndroidKeyStoreStandIn.install()
            StandIns.startMarket()
            StandIns.startNtfyRelay()
        }
    }

    @After fun stopTor() = TorManager.getInstance(app).stop()

    private fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "$what did not happen" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun `after log-in a message sent to the user shows as a notification on the messages channel, through the ntfy stream`() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        StandIns.installTor(app)
        ActivityScenario.launch(MainActivity::class.java).use {
            StandIns.runStartedServices(app)
            compose.skipToLogin(app)
            Accounts.register("alice", "correct horse battery")
            Accounts.register("bob", "battery staple horse")
            compose.logIn(app, "alice", "correct horse battery")
            compose.waitForText(app.getString(R.string.messaging_no_conversations), 20_000)
            val push = MarketplaceApp.instance.pushNotificationManager
            waitFor("the ntfy stream") { push.connectionState.value == PushConnectionState.Clearnet }
            val alice = ServerSession("alice", "correct horse battery")
            // The server holds the device's subscription.
            assertEquals(JSONObject().toString(), alice.call("GET", "/api/v1/push/settings?device_id=${push.deviceId}")
                .getJSONObject("notification_settings").toString())

            val bob = ServerSession("bob", "battery staple horse")
            val aliceId = MarketplaceApp.instance.uiConfigManager.config.value!!.user!!.id
            val thread = bob.call("POST", "/api/v2/threads/private", JSONObject().put("recipient_id", aliceId))
                .getJSONObject("thread").getString("id")
            bob.call("POST", "/api/v2/threads/$thread/messages", JSONObject().put("ciphertext", "c2VhbGVk").put("nonce", "bm9uY2U="))

            val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
            // The Tor service's own notification aside.
            val posted = { notifications.allNotifications.filter { it.extras.getString(Notification.EXTRA_TITLE) == "Nouveau message" } }
            waitFor("the notification") { posted().isNotEmpty() }
            val shown = posted().single()
            assertEquals("marketplace_messages", shown.channelId)
            assertEquals("bob vous a écrit.", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
            assertEquals(1, push.notificationsDisplayed)
        }
    }
}
