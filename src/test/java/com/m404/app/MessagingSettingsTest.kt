/*
 * Checks the Messaging settings row against two stores: the last message preview switch is kept on
 * the device in MessagingPreferences and also hides the preview line count, while the read
 * receipts switch goes to the server's privacy settings, read back through a ServerSession as
 * alice. The ntfy relay starts once for the class, and the push manager stops after each test.
 */
package com.m404.app

import androidx.test.core.app.ActivityScenario
import com.m404.app.data.local.MessagingPreferences
import com.m404.stubs.StandIns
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

    @Test
    fun `messaging settings keep a display choice on the device and send read receipts off to the server`() {
        StandIns.installTor(app)
        ActivityScenario.launch(MainActivity::class.java).use {
            StandIns.runStartedServices(app)
            openSettingsRow("Messaging", app.getString(R.string.settings_messaging_subtitle))
            compose.waitForText("Last message preview")
            compose.mainClock.advanceTimeBy(1_000) // the screen slides in
            flip("Last message preview")
            untilShown("the preview off") { !MessagingPreferences(app).isShowSubtitle() }
            // Its line count goes with it.
            untilShown("the line count hidden") { !compose.shows("Preview lines") }
            flip("Read receipts")
            val alice = ServerSession("alice", PASSWORD)
            // getBoolean throws if the key is absent, so every poll needs send_read_receipts in
            // the server reply, and the loop ends once it reads false.
            untilShown("read receipts off on the server") { !alice.call("GET", "/api/v2/settings/privacy").getBoolean("send_read_receipts") }
        }
    }
}
