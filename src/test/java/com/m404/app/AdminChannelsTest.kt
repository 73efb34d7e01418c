/*
 * Follows an admin's announcement channel from creation to a posted message and the mandatory
 * flag, with compose.startAsAdmin signing root in and handing over root's ServerSession. Each step
 * taken in the UI is then confirmed through the admin channels API. Both tap helpers wait before
 * they click, because buttons here appear only after a screen loads or text is entered. Their
 * waits, like the polling for the posted message, move the compose clock and sleep briefly in real
 * time so that both queued effects and network work can progress.
 */
package com.m404.app

import android.app.Application
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.m404.stubs.AndroidKeyStoreStandIn
import com.m404.stubs.StandIns
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** An admin's announcement channel: created, posted in, made mandatory; a nameless one is refused. */
@RunWith(RobolectricTestRunner::class)
class AdminChannelsTest {
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(effectContext = StandardTestDispatcher())
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    companion object {
        @JvmStatic @BeforeClass fun standIns() {
            AndroidKeyStoreStandIn.install()
            StandIns.startMarket()
        }
    }

    /**
     * Stops the TorManager singleton so it does not stay running into the next test.
     */
    @After fun stopTor() = TorManager.getInstance(app).stop()

    /**
     * Waits for the text, then clicks the first clickable match, so several nodes with the same
     * label do not make it fail.
     */
    private fun tap(text: String) {
        compose.waitForText(text)
        compose.onAllNodes(hasText(text) and hasClickAction()).onFirst().performSemanticsAction(SemanticsActions.OnClick)
    }

    /** Taps the first button described as [description] once it shows (a send button shows once there is text). */
    private fun tapIcon(description: String) {
        // Each check queries the tree again; after 30 seconds it fails with the description.
        val icon = hasContentDescription(description) and hasClickAction()
        val end = System.currentTimeMillis() + 30_000
        while (compose.onAllNodes(icon).fetchSemanticsNodes().isEmpty()) {
            check(System.currentTimeMillis() < end) { "no button \"$description\"" }
            compose.mainClock.advanceTimeBy(50)
            Thread.sleep(10)
        }
        compose.onAllNodes(icon).onFirst().performSemanticsAction(SemanticsActions.OnClick)
    }

    @Test
    fun `an admin creates a channel, posts in it and makes it mandatory, a nameless channel is refused`() =
        compose.startAsAdmin(app, {}) { root, _ ->
            compose.openAdminEntry("Channels")
            // A fresh market has no channels, so the empty title marks a loaded list.
            compose.waitForText(app.getString(R.string.admin_channels_empty_title))
            tapIcon(app.getString(R.string.admin_channels_create))
            tap(app.getString(R.string.admin_channel_form_create))
            compose.waitForText("Name is required.") // checked before anything is sent
            compose.onNode(hasSetTextAction() and hasText(app.getString(R.string.admin_channel_form_name))).performTextReplacement("Site news")
            tap(app.getString(R.string.admin_channel_form_create))
            // The slug site-news comes from the name Site news, as the later check on the saved
            // slug confirms.
            compose.waitForText("#site-news")
            // Taps the channel's slug until its empty message list appears.
            compose.clickUntilShown(app.getString(R.string.admin_channel_detail_empty)) { compose.onNodeWithText("#site-news").performClick() }
            compose.onNode(hasSetTextAction()).performTextReplacement("Maintenance tonight.")
            tapIcon(app.getString(R.string.message_input_send))
            // Only one channel exists, so the first in the admin list is the new one.
            val channel = root.call("GET", "/api/v1/admin/channels").getJSONArray("channels").getJSONObject(0).getString("id")
            val end = System.currentTimeMillis() + 30_000
            // Polls the server until the message arrives, with the same 30 second limit and clock
            // stepping as tapIcon.
            while (root.call("GET", "/api/v1/admin/channels/$channel/messages").getJSONArray("messages").length() == 0) {
                check(System.currentTimeMillis() < end) { "nothing was posted" }
                compose.mainClock.advanceTimeBy(50)
                Thread.sleep(10)
            }
            compose.waitForOnly("Maintenance tonight.") // in the list, the field emptied
            val posted = root.call("GET", "/api/v1/admin/channels/$channel/messages").getJSONArray("messages").getJSONObject(0)
            // The post holds the typed text and root as its sender.
            assertEquals(listOf("Maintenance tonight.", "root"), listOf(posted.getString("content"), posted.getString("sender_username")))
            tapIcon(app.getString(R.string.edit))
            compose.waitForText(app.getString(R.string.admin_channel_form_mandatory))
            // The first toggle on the form is the mandatory switch, flipped through its click
            // action.
            compose.onAllNodes(isToggleable()).onFirst().performSemanticsAction(SemanticsActions.OnClick) // mandatory
            tap(app.getString(R.string.save))
            compose.waitForText(app.getString(R.string.admin_channel_mandatory))
            val saved = root.call("GET", "/api/v1/admin/channels/$channel").getJSONObject("channel")
            // Saving the flag leaves the slug as it was created.
            assertEquals(listOf(true, "site-news"), listOf(saved.getBoolean("is_mandatory"), saved.getString("slug")))
        }
}
