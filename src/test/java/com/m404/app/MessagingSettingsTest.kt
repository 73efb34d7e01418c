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

/** The settings screen's "Messaging" row. Its own class: the view-model factory keeps the first application of a JVM. */
@RunWith(RobolectricTestRunner::class)
class MessagingSettingsTest : ThreadTestBase() {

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
    fun `messaging settings keep a display choice on the device and send read receipts off to the server`() {
        StandIns.installTor(app)
        ActivityScenario.launch(MainActivity::class.java).use {
            StandIns.runStartedServices(app)
            openSettingsRow("Messaging", app.getString(R.string.settings_messaging_subtitle))
            compose.waitForText("Last message preview")
            compose.mainClock.advanceTimeBy(1_000) // the screen slides in
            flip("Last message preview")
            waitUntil("the preview off") { !MessagingPreferences(app).isShowSubtitle() }
            // Its line count goes with it.
            waitUntil("the line count hidden") { !compose.shows("Preview lines") }
            flip("Read receipts")
            val alice = ServerSession("alice", PASSWORD)
            waitUntil("read receipts off on the server") { !alice.call("GET", "/api/v2/settings/privacy").getBoolean("send_read_receipts") }
        }
    }
}
