/*
 * Tests creating a group conversation from the conversations list, building on ThreadTestBase's
 * session, send and key helpers. openGroupForm opens the form through the list's unlabelled "new"
 * button. The first test checks that a form without a name is refused and no thread reaches the
 * server. The second has alice create a group with bob, then checks as bob that the thread exists
 * with two members. Bob must be able to open the first key epoch's envelope with his private key
 * and decrypt alice's message with the key it holds.
 */
package com.m404.app

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.m404.app.crypto.GroupKeyManager
import com.m404.app.crypto.NaClCrypto
import com.m404.shared.model.GroupKeyEnvelopeDto
import com.m404.stubs.StandIns
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A group made from the conversations list's "new" button: its members, its first key epoch, its messages. */
@RunWith(RobolectricTestRunner::class)
class GroupCreateTest : ThreadTestBase() {

    /** From the conversations list: the "new" button (the one unlabelled button lowest on the screen), then "New group". */
    private fun openGroupForm() {
        compose.waitForText(app.getString(R.string.messaging_start_new_conversation))
        // The button shows with the list's content: a tap made before it came lands elsewhere, and is made again.
        untilShown("the new conversation dialog") {
            // Among clickable nodes with neither text nor a content description, takes the one
            // whose bottom edge is lowest and invokes its click action directly; maxBy throws if
            // no such node exists.
            compose.onAllNodes(hasClickAction()).fetchSemanticsNodes()
                .filter { SemanticsProperties.Text !in it.config && SemanticsProperties.ContentDescription !in it.config }
                .maxBy { it.boundsInRoot.bottom }.config[SemanticsActions.OnClick].action!!.invoke()
            compose.mainClock.advanceTimeBy(500)
            // The block's last value, whether New group shows, decides whether untilShown tries
            // again.
            compose.shows("New group")
        }
        compose.onNode(hasText("New group") and hasClickAction()).tap()
        compose.waitForText("Create group")
    }

    @Test
    fun `a group without a name is not created`() {
        StandIns.installTor(app)
        ActivityScenario.launch(MainActivity::class.java).use {
            StandIns.runStartedServices(app)
            compose.skipToLogin(app)
            Accounts.register("alice", PASSWORD)
            compose.logIn(app, "alice", PASSWORD)
            openGroupForm()
            compose.onNode(hasText("Create group") and hasClickAction()).tap()
            compose.waitForText("The group name is required.")
            // No thread exists on the server for alice, so the form was stopped before any
            // request.
            assertEquals(0, ServerSession("alice", PASSWORD).call("GET", "/api/v2/threads").getJSONArray("threads").length())
        }
    }

    @Test
    fun `a new group with bob seals its key for him, and what alice writes there bob can read`() {
        StandIns.installTor(app)
        ActivityScenario.launch(MainActivity::class.java).use {
            StandIns.runStartedServices(app)
            compose.skipToLogin(app)
            Accounts.register("alice", PASSWORD)
            Accounts.register("bob", PASSWORD)
            compose.logIn(app, "alice", PASSWORD)
            openGroupForm()
            compose.onNode(hasSetTextAction() and hasText("Group name")).performTextInput("Book club")
            // Typing "bo" searches the users, and bob shows as a suggestion to pick.
            compose.onNode(hasSetTextAction() and hasText("Add members")).performTextInput("bo")
            compose.waitForText("bob")
            compose.onNode(hasText("bob") and hasClickAction()).tap()
            // The form counts only the added members, while the server's member_count of 2 also
            // counts alice.
            compose.waitForText("Members (1)")
            compose.onNode(hasText("Create group") and hasClickAction()).tap()
            // The form leaves for the group's conversation.
            untilShown("the group's conversation") { !compose.shows("Group name") && compose.shows("Book club") }

            val bob = ServerSession("bob", PASSWORD)
            // bob has only this one thread, so the first entry is the group.
            val group = bob.call("GET", "/api/v2/threads").getJSONArray("threads").getJSONObject(0)
            assertEquals("group", group.getString("type"))
            assertEquals(2, group.getInt("member_count"))
            val threadId = group.getString("id")
            val epoch = bob.call("GET", "/api/v2/threads/$threadId/keys").getJSONArray("epochs").getJSONObject(0)
            val envelope = epoch.getJSONObject("envelope")
            // Opens the epoch's envelope with bob's private key; a null result fails here through
            // the !!.
            val key = GroupKeyManager.decryptEnvelope(
                GroupKeyEnvelopeDto(envelope.getString("encrypted_key"), envelope.getString("nonce"), envelope.getString("sender_public_key")),
                privateKey(bob, "bob"),
            )!!

            send("hello group")
            compose.waitForText("hello group")
            // Waits until the server holds one message in the thread, and takes it.
            val message = waitForMessages(bob, threadId, 1).getJSONObject(0)
            // The message is tagged with the epoch whose key bob opened.
            assertEquals(epoch.getString("id"), message.getString("key_epoch_id"))
            // The ciphertext and nonce are Base64 and decrypt with the group key to alice's text.
            assertEquals("hello group", NaClCrypto.decryptGroupMessage(
                NaClCrypto.fromBase64(message.getString("ciphertext")), NaClCrypto.fromBase64(message.getString("nonce")), key,
            ))
        }
    }
}
