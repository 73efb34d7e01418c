/*
 * Drives the thread screen as alice, using the helpers of ThreadTestBase, while the server's view
 * is read through the sessions of bob and carol. Messages from the other side are sent with
 * sayToAlice under bob's private key, and the app must decrypt them before it can show or search
 * them. Actions start from a bubble's long-press sheet or from the thread menu, and each test then
 * polls with untilShown or waitForMessages until the server or the screen catches up. pinAction
 * retries the sheet because it may offer the opposite choice until the screen has caught up with
 * the last change.
 */
package com.m404.app

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.m404.app.crypto.MessageCrypto
import com.m404.stubs.StandIns
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The thread's other message actions: search, pin, forward, select and delete. */
@RunWith(RobolectricTestRunner::class)
class ThreadActionsTest : ThreadTestBase() {

    @Test
    fun `a search in the conversation finds the decrypted messages holding the words and steps through them`() {
        StandIns.installTor(app)
        ActivityScenario.launch(MainActivity::class.java).use {
            StandIns.runStartedServices(app)
            val (bob, threadId) = openThreadWithBob()
            val bobKey = privateKey(bob, "bob")
            // "pomme verte" and "Pomme rouge" differ in case, and "poire" holds no match, so a
            // search for "pomme" counts two hits out of three messages.
            for (text in listOf("pomme verte", "poire", "Pomme rouge")) sayToAlice(bob, bobKey, threadId, text)
            compose.waitForText("pomme verte")
            compose.waitForText("Pomme rouge")

            compose.onNode(hasContentDescription(app.getString(R.string.thread_menu))).tap()
            compose.waitForText(app.getString(R.string.search))
            compose.onNode(hasText(app.getString(R.string.search)) and hasClickAction()).tap()
            // The search field counts as shown once a second editable node exists next to the
            // message input.
            untilShown("the search field") { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size == 2 }
            // The new field is told apart from the input by its placeholder, the search string.
            compose.onNode(hasSetTextAction() and hasText(app.getString(R.string.search))).performTextInput("pomme")
            compose.waitForText("2/2") // the newest of the two matches first
            // Previous moves from the newest match to the older one (2/2 to 1/2), and Next moves
            // back.
            compose.onNode(hasContentDescription(app.getString(R.string.thread_search_previous))).tap()
            compose.waitForText("1/2")
            compose.onNode(hasContentDescription(app.getString(R.string.thread_search_next))).tap()
            compose.waitForText("2/2")
            // No message holds the word: nothing to step through.
            compose.onNode(hasSetTextAction() and hasText("pomme")).performTextReplacement("kiwi")
            // "kiwi" is in none of the messages, so the counter shows zero of zero.
            compose.waitForText("0/0")
        }
    }

    /**
     * Picks [wanted] (pin or unpin) in the actions sheet of the bubble showing [text]. The sheet offers the other choice
     * of the two until the screen holds the last change: picking that one repeats the change, and the sheet opens again.
     */
    private fun pinAction(text: String, wanted: String) {
        // The sheet shows one of these two labels at a time.
        val choices = listOf(app.getString(R.string.messaging_pin), app.getString(R.string.messaging_unpin))
        // Ten rounds bound the retries; each wrong pick repeats the last change and reopens the
        // sheet.
        repeat(10) {
            // The click-action and not-editable conditions keep the message input from matching
            // when it holds the same text.
            compose.onNode(hasText(text) and hasClickAction() and !hasSetTextAction()).performSemanticsAction(SemanticsActions.OnLongClick)
            untilShown("the message's actions") { choices.any { compose.shows(it) } }
            // The label shown now is the one the sheet offers this round.
            val offered = choices.first { compose.shows(it) }
            compose.onNode(hasText(offered) and hasClickAction()).tap()
            if (offered == wanted) return
            // Half a second lets the sheet close before the next long press opens it again.
            compose.mainClock.advanceTimeBy(500)
        }
        throw AssertionError("\"$wanted\" was not offered")
    }

    @Test
    fun `a pinned message is pinned on the server, unpinned from the same sheet, and listed in the pinned messages`() {
        StandIns.installTor(app)
        ActivityScenario.launch(MainActivity::class.java).use {
            StandIns.runStartedServices(app)
            val (bob, threadId) = openThreadWithBob()
            send("A \u00e9pingler")
            waitForMessages(bob, threadId, 1)
            compose.waitForText("Aujourd'hui")
            // Evaluated anew on each call, so the polls below read the current pin state from the
            // server.
            val pinned = { messages(bob, threadId).getJSONObject(0).getBoolean("is_pinned") }

            // Pin, unpin and pin again checks both directions from the same sheet, and leaves the
            // message pinned for the list below.
            pinAction("A \u00e9pingler", app.getString(R.string.messaging_pin))
            untilShown("the pin on the server") { pinned() }
            pinAction("A \u00e9pingler", app.getString(R.string.messaging_unpin))
            untilShown("the unpin on the server") { !pinned() }
            pinAction("A \u00e9pingler", app.getString(R.string.messaging_pin))
            untilShown("the pin on the server") { pinned() }

            compose.onNode(hasContentDescription(app.getString(R.string.thread_menu))).tap()
            compose.waitForText(app.getString(R.string.thread_pinned_messages))
            compose.onNode(hasText(app.getString(R.string.thread_pinned_messages)) and hasClickAction()).tap()
            // The pinned message's card: its sender and text, beside the bubble.
            untilShown("the pinned message's card") {
                // Two nodes with the text: the card in the pinned list and the bubble under it.
                compose.shows("alice") && compose.onAllNodes(hasText("A \u00e9pingler")).fetchSemanticsNodes().size == 2
            }
        }
    }

    @Test
    fun `a forwarded message reaches the other conversation, encrypted for its member`() {
        StandIns.installTor(app)
        ActivityScenario.launch(MainActivity::class.java).use {
            StandIns.runStartedServices(app)
            val (bob, threadId) = openThreadWithBob()
            // Carol starts a second conversation with alice, through the stand-in's endpoints.
            Accounts.register("carol", PASSWORD)
            val carol = ServerSession("carol", PASSWORD)
            // The first user found by searching for alice gives her id for the new private thread.
            val aliceId = carol.call("GET", "/api/v1/users/search?q=alice").getJSONArray("users").getJSONObject(0).getString("id")
            val carolThread = carol.call("POST", "/api/v2/threads/private", JSONObject().put("recipient_id", aliceId))
                .getJSONObject("thread").getString("id")
            send("A transmettre")
            waitForMessages(bob, threadId, 1)
            compose.waitForText("Aujourd'hui")

            act("A transmettre", app.getString(R.string.thread_forward))
            // Carol's thread shows up in the forward picker.
            compose.waitForText("carol")
            compose.onNode(hasText("carol") and hasClickAction()).tap()
            compose.waitForText(app.getString(R.string.thread_forwarded))
            val forwarded = waitForMessages(carol, carolThread, 1).getJSONObject(0)
            // Carol's key opens the copy, so the forwarded message was encrypted again for carol.
            assertEquals(MessageCrypto.DecryptionResult.Success("A transmettre"), decrypt(forwarded, privateKey(carol, "carol")))
            // Forwarding left bob's thread with its single message.
            assertEquals(1, messages(bob, threadId).length())
        }
    }

    @Test
    fun `selected messages are deleted together, and the other side's message is not deleted`() {
        StandIns.installTor(app)
        ActivityScenario.launch(MainActivity::class.java).use {
            StandIns.runStartedServices(app)
            val (bob, threadId) = openThreadWithBob()
            send("Premier envoi")
            waitForMessages(bob, threadId, 1)
            send("Second envoi")
            waitForMessages(bob, threadId, 2)
            // Bob's message is the third in the thread, after alice's two.
            sayToAlice(bob, privateKey(bob, "bob"), threadId, "Message de bob")
            compose.waitForText("Second envoi")
            compose.waitForText("Message de bob")

            act("Premier envoi", app.getString(R.string.thread_select))
            // The select action starts selection mode with the long-pressed message already
            // counted.
            compose.waitForText(app.getString(R.string.thread_selected_count, 1))
            // In selection mode a tap adds the message.
            compose.onNode(hasText("Second envoi") and hasClickAction()).tap()
            compose.waitForText(app.getString(R.string.thread_selected_count, 2))
            compose.onNode(hasText("Message de bob") and hasClickAction()).tap()
            compose.waitForText(app.getString(R.string.thread_selected_count, 3))
            compose.onNode(hasContentDescription(app.getString(R.string.thread_delete_messages))).tap()
            compose.waitForText(app.getString(R.string.thread_confirm_delete_messages, 3))
            compose.onNode(hasText(app.getString(R.string.delete)) and hasClickAction()).tap()

            // The screen leaves selection mode once every delete has returned.
            untilShown("the end of the selection") { !compose.shows(app.getString(R.string.thread_selected_count, 3)) }
            // The three messages are read by index in the order they were sent: alice's two, then
            // bob's.
            val held = messages(bob, threadId)
            assertTrue(held.getJSONObject(0).getBoolean("is_deleted") && held.getJSONObject(1).getBoolean("is_deleted"))
            // Only the sender may delete a message: the server refused alice's delete of bob's.
            assertFalse(held.getJSONObject(2).getBoolean("is_deleted"))
            // Alice's deleted messages no longer show their text.
            assertFalse(compose.shows("Premier envoi") || compose.shows("Second envoi"))
        }
    }
}
