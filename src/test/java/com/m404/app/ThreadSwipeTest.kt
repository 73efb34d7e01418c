package com.m404.app

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.test.core.app.ActivityScenario
import com.m404.stubs.StandIns
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ThreadSwipeTest : ThreadTestBase() {
    @Test
    fun `a bubble swiped aside is quoted by the next message`() {
        StandIns.installTor(app)
        ActivityScenario.launch(MainActivity::class.java).use {
            StandIns.runStartedServices(app)
            val (bob, threadId) = openThreadWithBob()
            send("Premier")
            val first = waitForMessages(bob, threadId, 1).getJSONObject(0)
            compose.waitForText("Aujourd'hui")

            val bubble = compose.onNode(hasText("Premier") and hasClickAction() and !hasSetTextAction())
            // To the right nothing is quoted: the user's own bubble moves only to the left.
            bubble.performTouchInput { swipeRight(startX = left, endX = left + 600f) }
            compose.mainClock.advanceTimeBy(1_000)
            // No reply banner names the sender (the closed drawer, off the screen's left edge, names the user too).
            fun bannerShown() = compose.onAllNodes(hasText("alice")).fetchSemanticsNodes().any { it.boundsInRoot.left >= 0f }
            assertFalse(bannerShown())
            // Well past the threshold to the left, it is.
            bubble.performTouchInput { swipeLeft(startX = right, endX = right - 600f) }
            untilShown("the reply banner") { bannerShown() }
            send("Ma r\u00e9ponse")
            assertEquals(first.getString("id"), waitForMessages(bob, threadId, 2).getJSONObject(1).getString("reply_to_id"))
        }
    }

    @Test
    fun `the bookmarks list shows a bookmark's conversation and note, and its arrow opens the conversation`() {
        StandIns.installTor(app)
        ActivityScenario.launch(MainActivity::class.java).use {
            StandIns.runStartedServices(app)
            // Bob writes to alice and alice bookmarks his message, through the stand-in's endpoints.
            val (bob, threadId) = threadFromBob()
            val messageId = bob.call("POST", "/api/v2/threads/$threadId/messages", JSONObject().put("content", "Salut"))
                .getJSONObject("message").getString("id")
            ServerSession("alice", PASSWORD).call("POST", "/api/v2/bookmarks",
                JSONObject().put("thread_id", threadId).put("message_id", messageId).put("note", "A relire"))

            compose.logIn(app, "alice", PASSWORD)
            compose.waitForText("bob")
            // The list's top bar holds three unlabelled actions, highest on the screen: settings, bookmarks, contacts.
            fun topActions(): List<SemanticsNode> {
                val unlabelled = compose.onAllNodes(hasClickAction()).fetchSemanticsNodes().filter {
                    SemanticsProperties.Text !in it.config && SemanticsProperties.ContentDescription !in it.config
                }
                val top = unlabelled.minOfOrNull { it.boundsInRoot.top }
                return unlabelled.filter { it.boundsInRoot.top == top }.sortedBy { it.boundsInRoot.left }
            }
            untilShown("the top bar's actions") { topActions().size == 3 }
            compose.runOnIdle { topActions()[1].config[SemanticsActions.OnClick].action!!.invoke() }
            compose.waitForText("A relire")
            // The row names the conversation: bob shows in the list and in the bookmark.
            untilShown("the bookmark's conversation") { compose.onAllNodes(hasText("bob")).fetchSemanticsNodes().size >= 2 }

            // The arrow beside the note, not the delete button after it.
            val delete = app.getString(R.string.messaging_delete)
            compose.onNode(hasClickAction() and hasAnySibling(hasText("A relire")) and !hasContentDescription(delete)).tap()
            compose.waitForText("Conversation")
        }
    }
}
