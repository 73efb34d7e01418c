/*
 * Exercises a conversation between alice, driven through the UI, and bob, driven over HTTP through
 * a ServerSession. It covers encrypted send and receive, a shared product's card, a reaction and a
 * deletion, a reply and an edit, a bookmark, muting, and the other user's profile. Every test
 * installs Tor, launches MainActivity, runs the started services and then opens or receives bob's
 * thread. Server records are read back as JSON and, where the content is encrypted, decrypted with
 * a private key taken from the sender's or recipient's session. The shared json instance turns
 * server JSON into UnifiedMessageDto so MessageCrypto can read it.
 */
package com.m404.app

import android.app.Application
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.m404.app.crypto.MessageCrypto
import com.m404.app.crypto.NaClCrypto
import com.m404.shared.model.EmbedData
import com.m404.shared.model.SendMessagePayload
import com.m404.shared.model.UnifiedMessageDto
import com.m404.stubs.AndroidKeyStoreStandIn
import com.m404.stubs.StandIns
import kotlinx.serialization.json.Json
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ThreadMessagingTest : ThreadTestBase() {
    @Test
    fun `a conversation opened from a user search exchanges end-to-end encrypted messages`() {
        StandIns.installTor(app)
        ActivityScenario.launch(MainActivity::class.java).use {
            StandIns.runStartedServices(app)
            val (bob, threadId) = openThreadWithBob()
            val bobKey = privateKey(bob, "bob")

            send("Bonjour bob")
            // waitForMessages returns the thread's messages as seen by bob, once the first one has
            // arrived.
            val sent = waitForMessages(bob, threadId, 1).getJSONObject(0)
            // The server holds only ciphertext, which bob's key opens.
            assertTrue(sent.isNull("content"))
            // Decoding the raw JSON into the app's DTO lets the test call the same
            // MessageCrypto.decrypt the app uses.
            val dto = json.decodeFromString(UnifiedMessageDto.serializer(), sent.toString())
            assertEquals(
                MessageCrypto.DecryptionResult.Success("Bonjour bob"),
                MessageCrypto.decrypt(dto, currentUserId = "", myPrivateKey = bobKey)
            )

            // Bob answers, encrypted for alice with her public key; alice's open thread shows it.
            sayToAlice(bob, bobKey, threadId, "Salut alice")
            compose.waitForText("Salut alice")
        }
    }

    @Test
    fun `a product shared into the conversation by the other side shows as its card`() {
        StandIns.installTor(app)
        ActivityScenario.launch(MainActivity::class.java).use {
            StandIns.runStartedServices(app)
            val (bob, threadId) = openThreadWithBob()
            val embed = EmbedData(embedType = "product", entitySlug = "lampe-en-laiton", title = "Lampe en laiton", priceLabel = "12.00 EUR")
            // The embed is encoded as JSON and sent as the "embed" message type, encrypted like
            // any text.
            sayToAlice(bob, privateKey(bob, "bob"), threadId, json.encodeToString(EmbedData.serializer(), embed), type = "embed")
            compose.waitForText("Lampe en laiton")
            // The card, not the embed's encoded data.
            assertTrue(compose.onAllNodes(hasText("lampe-en-laiton", substring = true)).fetchSemanticsNodes().isEmpty())
        }
    }

    @Test
    fun `a reaction and a deletion of the user's own message reach the server`() {
        StandIns.installTor(app)
        ActivityScenario.launch(MainActivity::class.java).use {
            StandIns.runStartedServices(app)
            val (bob, threadId) = openThreadWithBob()
            send("A supprimer")
            waitForMessages(bob, threadId, 1)
            compose.waitForText("Aujourd'hui") // the day's header shows with the first message

            // The long press opens the message's sheet, whose reaction row holds the heart.
            compose.onNode(hasText("A supprimer") and hasClickAction() and !hasSetTextAction()).performSemanticsAction(SemanticsActions.OnLongClick)
            compose.waitForText("\u2764\ufe0f")
            compose.onNode(hasText("\u2764\ufe0f") and hasClickAction()).tap()
            // The bubble now shows the heart with a count of one.
            compose.waitForText("\u2764\ufe0f 1")
            val reactions = messages(bob, threadId).getJSONObject(0).getJSONArray("reactions")
            // The server stores the reaction by the name "heart" rather than by the emoji itself.
            assertEquals("heart", reactions.getJSONObject(0).getString("emoji"))
            // A tap on the bubble's reaction takes the user's own back.
            compose.onNode(hasText("\u2764\ufe0f 1") and hasClickAction()).tap()
            untilShown("the reaction taken back") { !compose.shows("\u2764\ufe0f 1") }
            // The server's reaction list for the message is empty again.
            assertEquals(0, messages(bob, threadId).getJSONObject(0).getJSONArray("reactions").length())

            compose.onNode(hasText("A supprimer") and hasClickAction() and !hasSetTextAction()).performSemanticsAction(SemanticsActions.OnLongClick)
            compose.waitForText(app.getString(R.string.thread_delete_message))
            compose.onNode(hasText(app.getString(R.string.thread_delete_message)) and hasClickAction()).tap()
            // The confirmation dialog is matched by its literal text and button.
            compose.waitForText("Ce message sera supprim\u00e9.")
            compose.onNode(hasText("Supprimer") and hasClickAction()).tap()
            // The deleted-message placeholder replaces the bubble's text.
            compose.waitForText(app.getString(R.string.thread_message_deleted))
            assertTrue(messages(bob, threadId).getJSONObject(0).getBoolean("is_deleted"))
        }
    }

    @Test
    fun `a reply quotes its original and an edit of the user's own message reaches the other side, both encrypted`() {
        StandIns.installTor(app)
        ActivityScenario.launch(MainActivity::class.java).use {
            StandIns.runStartedServices(app)
            val (bob, threadId) = openThreadWithBob()
            val bobKey = privateKey(bob, "bob")
            send("Premier")
            val first = waitForMessages(bob, threadId, 1).getJSONObject(0)
            compose.waitForText("Aujourd'hui")

            act("Premier", app.getString(R.string.thread_reply))
            compose.waitForText("alice") // the reply banner names the quoted sender
            send("Ma r\u00e9ponse")
            // The reply is the second message in bob's view of the thread.
            val reply = waitForMessages(bob, threadId, 2).getJSONObject(1)
            // The reply points to the original through reply_to_id.
            assertEquals(first.getString("id"), reply.getString("reply_to_id"))
            assertTrue(reply.isNull("content"))
            assertEquals(MessageCrypto.DecryptionResult.Success("Ma r\u00e9ponse"), decrypt(reply, bobKey))
            // The reply's bubble quotes the original: "Premier" shows in two bubbles.
            untilShown("the reply's quote") { compose.onAllNodes(hasText("Premier") and hasClickAction()).fetchSemanticsNodes().size == 2 }

            // The not argument keeps act off the reply's bubble, which also shows "Premier" in its
            // quote.
            act("Premier", app.getString(R.string.edit), not = "r\u00e9ponse")
            compose.waitForText(app.getString(R.string.message_input_editing))
            compose.onNode(hasSetTextAction()).performTextReplacement("Premier corrig\u00e9")
            // Half a second lets the editing state settle before sending.
            compose.mainClock.advanceTimeBy(500)
            // The send button is found as the last clickable node that is not editable and has the
            // input as a sibling.
            compose.onAllNodes(hasClickAction() and !hasSetTextAction() and hasAnySibling(hasSetTextAction())).onLast().tap()
            // The edited marker shows once the server accepted the edit.
            compose.waitForText("(modifi\u00e9)")
            val edited = messages(bob, threadId).getJSONObject(0)
            // The edit is flagged, and the server still holds no plaintext for it.
            assertTrue(edited.getBoolean("is_edited") && edited.isNull("content"))
            assertEquals(MessageCrypto.DecryptionResult.Success("Premier corrig\u00e9"), decrypt(edited, bobKey))
            assertTrue(compose.shows("Premier corrig\u00e9"))
        }
    }

    @Test
    fun `a bookmarked message is kept in the user's bookmarks, and only once`() {
        StandIns.installTor(app)
        ActivityScenario.launch(MainActivity::class.java).use {
            StandIns.runStartedServices(app)
            val (bob, threadId) = openThreadWithBob()
            send("A garder")
            val kept = waitForMessages(bob, threadId, 1).getJSONObject(0)
            compose.waitForText("Aujourd'hui")

            act("A garder", app.getString(R.string.messaging_bookmarks))
            compose.waitForText(app.getString(R.string.thread_bookmark_added))
            val alice = ServerSession("alice", PASSWORD)
            // Alice's own session reads her bookmarks from the server.
            val marks = alice.call("GET", "/api/v2/bookmarks").getJSONArray("bookmarks")
            assertEquals(1, marks.length())
            assertEquals(kept.getString("id"), marks.getJSONObject(0).getString("message_id"))

            // A second bookmark of the same message is refused: the user reads the refusal instead.
            act("A garder", app.getString(R.string.messaging_bookmarks))
            untilShown("the refusal") { !compose.shows(app.getString(R.string.thread_bookmark_added)) }
            // The server still holds one bookmark, so the second request added none.
            assertEquals(1, alice.call("GET", "/api/v2/bookmarks").getJSONArray("bookmarks").length())
        }
    }

    @Test
    fun `muting the conversation from its menu is kept by the server and can be undone`() {
        StandIns.installTor(app)
        ActivityScenario.launch(MainActivity::class.java).use {
            StandIns.runStartedServices(app)
            val (_, threadId) = openThreadWithBob()
            val alice = ServerSession("alice", PASSWORD)
            // Evaluated anew on each call, so the polls read the thread's current mute state.
            val muted = { alice.call("GET", "/api/v2/threads/$threadId").getJSONObject("thread").getBoolean("is_muted") }

            compose.onNode(hasContentDescription(app.getString(R.string.thread_menu))).tap()
            compose.waitForText(app.getString(R.string.messaging_mute_notifications))
            compose.onNode(hasText(app.getString(R.string.messaging_mute_notifications)) and hasClickAction()).tap()
            // The mute request ends after the tap, so the server is polled until it reports the
            // thread muted.
            untilShown("the mute on the server") { muted() }

            compose.onNode(hasContentDescription(app.getString(R.string.thread_menu))).tap()
            compose.waitForText(app.getString(R.string.messaging_unmute_notifications))
            compose.onNode(hasText(app.getString(R.string.messaging_unmute_notifications)) and hasClickAction()).tap()
            // The unmute label in the menu shows that the app took in the mute before it was
            // undone.
            untilShown("the unmute on the server") { !muted() }
        }
    }

    @Test
    fun `the other user's profile opens from the conversation's avatar and leads back to the chat`() {
        StandIns.installTor(app)
        ActivityScenario.launch(MainActivity::class.java).use {
            StandIns.runStartedServices(app)
            // Bob starts the conversation, through the stand-in's endpoints.
            threadFromBob()

            compose.logIn(app, "alice", PASSWORD)
            compose.waitForText("bob")
            // The avatar is matched by the letter it shows and its click action.
            compose.onNode(hasText("B") and hasClickAction()).tap()
            compose.waitForText(app.getString(R.string.user_profile_send_message))
            assertTrue(compose.shows(app.getString(R.string.user_profile_online))) // bob is signed in
            compose.onNode(hasText(app.getString(R.string.user_profile_send_message)) and hasClickAction()).tap()
            // A second of test clock lets the switch from the profile back to the chat finish.
            compose.mainClock.advanceTimeBy(1_000)
            // Bob's name shows while the profile's send button is gone, so the chat has replaced
            // the profile.
            assertTrue(compose.shows("bob") && !compose.shows(app.getString(R.string.user_profile_send_message)))
        }
    }
}
