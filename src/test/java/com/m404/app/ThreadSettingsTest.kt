package com.m404.app

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.test.core.app.ActivityScenario
import com.m404.app.data.local.CHAT_THEME_PRESETS
import com.m404.app.data.local.ConversationPreferences
import com.m404.app.ui.messaging.components.patterns.BackgroundPattern
import com.m404.stubs.StandIns
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The conversation's menu beyond mute: leaving it, blocking its other member, its look on this device. */
@RunWith(RobolectricTestRunner::class)
class ThreadSettingsTest : ThreadTestBase() {

    /**
     * Opens the thread's menu by its content description, waits for the entry to be composed, then
     * taps it through its click action, since touch input is covered by the closed drawer.
     */
    private fun fromMenu(item: String) {
        compose.onNode(hasContentDescription(app.getString(R.string.thread_menu))).tap()
        compose.waitForText(item)
        compose.onNode(hasText(item) and hasClickAction()).tap()
    }

    /**
     * The threads the server lists for the session's user; the tests compare only its length.
     */
    private fun threadsOf(session: ServerSession) = session.call("GET", "/api/v2/threads").getJSONArray("threads")

    @Test
    fun `leaving the conversation takes it out of the user's list while the other side keeps it`() {
        StandIns.installTor(app)
        ActivityScenario.launch(MainActivity::class.java).use {
            StandIns.runStartedServices(app)
            val (bob, _) = openThreadWithBob()
            fromMenu(app.getString(R.string.delete))
            compose.waitForText("Cette conversation sera retir\u00e9e de votre liste.")
            compose.onNode(hasText("Confirmer") and hasClickAction()).tap()
            // The screen goes back to the user's conversations, none left.
            compose.waitForText(app.getString(R.string.messaging_start_new_conversation))
            // openThreadWithBob returns only bob's session, so a new one is opened for alice to
            // read her list.
            assertEquals(0, threadsOf(ServerSession("alice", PASSWORD)).length())
            assertEquals(1, threadsOf(bob).length())
        }
    }

    @Test
    fun `blocking the other user mutes and archives the conversation, then leaves it`() {
        StandIns.installTor(app)
        ActivityScenario.launch(MainActivity::class.java).use {
            StandIns.runStartedServices(app)
            val (bob, _) = openThreadWithBob()
            fromMenu("Bloquer")
            compose.waitForText("Bloquer bob ?")
            // The menu's entry leaves while the dialog comes in.
            untilShown("the dialog alone") { compose.onAllNodes(hasText("Bloquer") and hasClickAction()).fetchSemanticsNodes().size == 1 }
            compose.onNode(hasText("Bloquer") and hasClickAction()).tap()
            compose.waitForText(app.getString(R.string.messaging_start_new_conversation))
            // Blocking ends as leaving does: alice's list is empty and bob still holds the one
            // thread.
            assertEquals(0, threadsOf(ServerSession("alice", PASSWORD)).length())
            assertEquals(1, threadsOf(bob).length())
        }
    }

    @Test
    fun `a theme picked in the customizer is kept on the device, and a pattern picked then keeps the theme's colours`() {
        StandIns.installTor(app)
        ActivityScenario.launch(MainActivity::class.java).use {
            StandIns.runStartedServices(app)
            val (_, threadId) = openThreadWithBob()
            fromMenu(app.getString(R.string.thread_customize_colors))
            compose.waitForText(app.getString(R.string.customizer_themes))
            // The expected colours come from the preset whose id is forest, which the customizer
            // shows as Forest.
            val forest = CHAT_THEME_PRESETS.first { it.id == "forest" }
            compose.onNode(hasText("Forest") and hasClickAction()).tap()
            // Half a second on the test clock lets the pick reach the stored style before it is
            // read.
            compose.mainClock.advanceTimeBy(500)
            // A missing style for the thread fails here on the null assertion.
            val themed = ConversationPreferences(app).getStyle(threadId)!!
            assertEquals(forest.ownBubbleColor, themed.ownBubbleColor)
            assertEquals(forest.backgroundColor, themed.backgroundColor)
            compose.onNode(hasText("Waves") and hasClickAction()).tap()
            compose.mainClock.advanceTimeBy(500)
            val patterned = ConversationPreferences(app).getStyle(threadId)!!
            assertEquals(BackgroundPattern.WAVES, patterned.backgroundPattern)
            // Comparing whole objects checks that the pattern is the only field that changed, so
            // the theme's colours stay as they were.
            assertEquals(themed.copy(backgroundPattern = BackgroundPattern.WAVES), patterned)
        }
    }
}
