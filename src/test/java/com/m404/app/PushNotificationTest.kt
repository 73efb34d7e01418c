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
import java.net.HttpURLConnection
import java.net.URL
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
    /**
     * No queued effect dispatcher here; waitFor idles the main looper itself.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    companion object {
        @JvmStatic @BeforeClass fun standIns() {
            AndroidKeyStoreStandIn.install()
            StandIns.startMarket()
            StandIns.startNtfyRelay()
        }
    }

    /**
     * The push manager is stopped first, then Tor.
     */
    @After fun stop() {
        MarketplaceApp.instance.pushNotificationManager.stop()
        TorManager.getInstance(app).stop()
    }

    /**
     * Checks done every 20 ms of real time and runs queued main-looper tasks between checks; once
     * timeoutMs has passed it fails, naming what in the message.
     */
    private fun waitFor(what: String, timeoutMs: Long = 60_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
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
            // The stream must be up, reported as Clearnet, before any message is sent.
            waitFor("the ntfy stream") { push.connectionState.value == PushConnectionState.Clearnet }
            val alice = ServerSession("alice", "correct horse battery")
            // The server holds the device's subscription.
            assertEquals(JSONObject().toString(), alice.call("GET", "/api/v1/push/settings?device_id=${push.deviceId}")
                .getJSONObject("notification_settings").toString())

            write(ServerSession("bob", "battery staple horse"))

            waitFor("the notification") { posted().isNotEmpty() }
            // single() also fails on two notifications, so the message must be shown exactly once.
            val shown = posted().single()
            assertEquals("marketplace_messages", shown.channelId)
            assertEquals("bob vous a écrit.", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
            assertEquals(1, push.notificationsDisplayed)
        }
    }

    private fun relayDown(on: Boolean) {
        // The relay is switched by a /__down request to localhost, on the port held in the
        // https.proxyPort system property; any answer but 200 fails the check.
        val conn = URL("http://127.0.0.1:${System.getProperty("https.proxyPort")}/__down").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.outputStream.use { it.write("""{"on": $on}""".toByteArray()) }
        check(conn.responseCode == 200)
    }

    /** [sender] writes to the signed-in user as another browser would. */
    private fun write(sender: ServerSession) {
        // Needs a signed-in user; the !! throw otherwise.
        val recipientId = MarketplaceApp.instance.uiConfigManager.config.value!!.user!!.id
        // The sender opens a private thread with the recipient and posts one message with a fixed
        // ciphertext and nonce; the notification checked afterwards names only the sender.
        val thread = sender.call("POST", "/api/v2/threads/private", JSONObject().put("recipient_id", recipientId))
            .getJSONObject("thread").getString("id")
        sender.call("POST", "/api/v2/threads/$thread/messages", JSONObject().put("ciphertext", "c2VhbGVk").put("nonce", "bm9uY2U="))
    }

    /** The message notifications posted, the Tor service's own notification aside. */
    private fun posted() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .filter { it.extras.getString(Notification.EXTRA_TITLE) == "Nouveau message" }

    @Test
    fun `with the ntfy relay down the polling fallback fetches the pending notification and shows it`() {
        // Turned down before the app starts, and turned back up in finally so later tests find the
        // relay running even if this one fails.
        relayDown(true)
        try {
            shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
            StandIns.installTor(app)
            ActivityScenario.launch(MainActivity::class.java).use {
                StandIns.runStartedServices(app)
                compose.skipToLogin(app)
                Accounts.register("carol", "correct horse battery")
                Accounts.register("dave", "battery staple horse")
                compose.logIn(app, "carol", "correct horse battery")
                compose.waitForText(app.getString(R.string.messaging_no_conversations), 20_000)
                val push = MarketplaceApp.instance.pushNotificationManager
                // Only a subscription is awaited here, not a connected stream.
                waitFor("a subscription") { push.debugInfo.subscribed }
                write(ServerSession("dave", "battery staple horse"))

                // The monitor gives the stream 90 s before it polls.
                waitFor("the polled notification", 150_000) { posted().isNotEmpty() }
                assertEquals("dave vous a écrit.", posted().single().extras.getCharSequence(Notification.EXTRA_TEXT).toString())
                // The connection state must show the fallback over Tor.
                assertEquals(PushConnectionState.TorFallback, push.connectionState.value)
                // The server handed its pending notification over.
                assertEquals(0, ServerSession("carol", "correct horse battery").call("GET", "/api/v1/push/my-pending").getInt("count"))
            }
        } finally {
            relayDown(false)
        }
    }
}
