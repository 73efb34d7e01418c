/*
 * Drives the settings screen's notification row and checks each change on the server through a
 * separate ServerSession signed in as alice. The ntfy relay starts once for the class, and the
 * push manager stops after each test. Each test installs Tor, launches MainActivity and runs the
 * started services before the row opens. The first test turns new messages off and polls this
 * device's push settings. The second mutes a thread with bob in the row's setup block, unmutes it
 * from the list, then polls the thread's flag.
 */
package com.m404.app

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.test.core.app.ActivityScenario
import com.m404.stubs.StandIns
import org.json.JSONObject
import org.junit.After
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The settings screen's "Marketplace notifications" row, and the muted conversations behind it. */
@RunWith(RobolectricTestRunner::class)
class MessagingNotificationSettingsTest : ThreadTestBase() {

    companion object {
        @JvmStatic @BeforeClass fun ntfy() = StandIns.startNtfyRelay()
    }

    @After fun stopPush() = MarketplaceApp.instance.pushNotificationManager.stop()

    @Test
    fun `notification settings turn a type off on the server for this device`() {
        StandIns.installTor(app)
        ActivityScenario.launch(MainActivity::class.java).use {
            StandIns.runStartedServices(app)
            openSettingsRow(app.getString(R.string.notification_channel_name), app.getString(R.string.settings_manage))
            compose.waitForText("New messages")
            flip("New messages")
            val alice = ServerSession("alice", PASSWORD)
            // The device id comes from the app's push manager, so the query below reads the
            // settings held for this device; the non-null assertion fails the test if no id is set
            // by then.
            val device = MarketplaceApp.instance.pushNotificationManager.deviceId!!
            untilShown("new messages off on the server") {
                // A missing new_message key reads as true through optBoolean's default, so the
                // poll ends only once the server holds an explicit false.
                alice.call("GET", "/api/v1/push/settings?device_id=$device").getJSONObject("notification_settings").optBoolean("new_message", true).not()
            }
        }
    }

    @Test
    fun `a muted conversation is listed in the notification settings and unmuted there`() {
        var threadId = ""
        StandIns.installTor(app)
        ActivityScenario.launch(MainActivity::class.java).use {
            StandIns.runStartedServices(app)
            openSettingsRow(app.getString(R.string.notification_channel_name), app.getString(R.string.settings_manage)) {
                Accounts.register("bob", PASSWORD)
                val alice = ServerSession("alice", PASSWORD)
                // Bob's id is taken from the first search result for q=bob; alice then opens a
                // private thread with him and mutes it, and the thread id is kept for the check at
                // the end.
                val bobId = alice.call("GET", "/api/v1/users/search?q=bob").getJSONArray("users").getJSONObject(0).getString("id")
                threadId = alice.call("POST", "/api/v2/threads/private", JSONObject().put("recipient_id", bobId)).getJSONObject("thread").getString("id")
                alice.call("POST", "/api/v2/threads/$threadId/mute", JSONObject())
            }
            compose.waitForText("Muted conversations")
            compose.onNode(hasText("Muted conversations") and hasClickAction()).tap()
            compose.waitForText("bob")
            compose.onNode(hasText("Unmute") and hasClickAction()).tap()
            compose.waitForText("No muted conversations")
            val alice = ServerSession("alice", PASSWORD)
            // A fresh session reads the thread from the server, so the poll succeeds only after
            // the Unmute tap's request has gone through.
            untilShown("the thread unmuted on the server") {
                !alice.call("GET", "/api/v2/threads/$threadId").getJSONObject("thread").getBoolean("is_muted")
            }
        }
    }
}
