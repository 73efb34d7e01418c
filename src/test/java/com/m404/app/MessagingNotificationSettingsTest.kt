package com.m404.app

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.m404.app.data.local.MessagingPreferences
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

    /** Signs alice in (after [before]) and opens the settings row [row] (the one described by [description]). */
    private fun openSettingsRow(row: String, description: String, before: () -> Unit = {}) {
        compose.skipToLogin(app)
        Accounts.register("alice", PASSWORD)
        before()
        compose.logIn(app, "alice", PASSWORD)
        compose.waitForText(app.getString(R.string.messaging_title))
        compose.onNode(hasText("Menu") and hasClickAction()).performClick()
        compose.mainClock.advanceTimeBy(1_000)
        compose.onNode(hasText("Settings") and hasClickAction()).tap()
        compose.mainClock.advanceTimeBy(1_000)
        compose.waitForText(description)
        compose.onNode(hasText(row) and hasText(description) and hasClickAction()).tap()
    }

    /** Flips the switch on the row titled [title]: the first switch after the title among its card's children. */
    private fun flip(title: String) {
        val text = compose.onNode(hasText(title), useUnmergedTree = true).fetchSemanticsNode()
        val siblings = text.parent!!.children
        siblings.drop(siblings.indexOfFirst { it.id == text.id }).first { SemanticsProperties.ToggleableState in it.config }
            .config[SemanticsActions.OnClick].action!!.invoke()
    }

    private fun waitUntil(what: String, done: () -> Boolean) = untilShown(what, done)

    @Test
    fun `notification settings turn a type off on the server for this device`() {
        StandIns.installTor(app)
        ActivityScenario.launch(MainActivity::class.java).use {
            StandIns.runStartedServices(app)
            openSettingsRow(app.getString(R.string.notification_channel_name), app.getString(R.string.settings_manage))
            compose.waitForText("New messages")
            flip("New messages")
            val alice = ServerSession("alice", PASSWORD)
            val device = MarketplaceApp.instance.pushNotificationManager.deviceId!!
            waitUntil("new messages off on the server") {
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
            waitUntil("the thread unmuted on the server") {
                !alice.call("GET", "/api/v2/threads/$threadId").getJSONObject("thread").getBoolean("is_muted")
            }
        }
    }
}
