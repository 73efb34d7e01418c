/*
 * Runs alice's side of group conversations in the app against the market server that StandIns
 * starts, while other users act through ServerSession calls. group() builds a group over the API
 * as its owner would. It generates the group key locally and seals it for every listed member. The
 * tests keep that raw key so they can encrypt messages themselves or check what the app sends.
 * openGroup, openSettings and backToConversation move alice between screens, and tapIconBeside
 * reaches unlabelled edit, save and remove buttons by their row.
 */
package com.m404.app

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasText
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import com.m404.app.crypto.GroupKeyManager
import com.m404.app.crypto.MessageCrypto
import com.m404.app.crypto.NaClCrypto
import com.m404.app.data.api.ThreadApi
import com.m404.shared.model.GroupKeyEnvelopeDto
import com.m404.shared.model.SendMessagePayload
import com.m404.stubs.StandIns
import org.json.JSONObject
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A group made by another member, as alice meets it in the app: its messages, and its settings. */
@RunWith(RobolectricTestRunner::class)
class GroupThreadTest : ThreadTestBase() {

    /**
     * Holds what a test needs after group(): the thread id, the id of the first key epoch and the
     * raw group key, which lets a test decrypt what the app sends or check that a later epoch's
     * messages no longer open with it.
     */
    private class Group(val id: String, val epochId: String, val key: ByteArray)

    /** [owner] makes the group [name] with [members] through the stand-in and seals its first key for all of them. */
    private fun group(owner: ServerSession, name: String, vararg members: String): Group {
        /**
         * The caller's session creates the thread, so that user is its owner; only the new
         * thread's id is read from the reply.
         */
        val id = owner.call("POST", "/api/v2/threads/group", JSONObject().put("name", name)).getJSONObject("thread").getString("id")
        /**
         * The key leaves this method only as sealed copies in the envelopes, or raw in the
         * returned Group.
         */
        val key = NaClCrypto.generateGroupKey()
        val envelopes = JSONObject()
        members.forEach {
            // The first search hit is taken as the user, so each name must find that user first;
            // an empty result makes getJSONObject(0) throw.
            val user = owner.call("GET", "/api/v1/users/search?q=$it").getJSONArray("users").getJSONObject(0)
            owner.call("POST", "/api/v2/threads/$id/members", JSONObject().put("user_id", user.getString("id")))
        }
        /**
         * The list is read back after the adds, so every user the server reports as member gets an
         * envelope, not only those named in members.
         */
        val all = owner.call("GET", "/api/v2/threads/$id/members").getJSONArray("members")
        for (i in 0 until all.length()) {
            val userId = all.getJSONObject(i).getString("user_id")
            val publicKey = owner.call("GET", "/api/v1/keys/$userId").getString("public_key")
            // Each envelope seals the same key to one member's public key, with the nonce and
            // sender public key that member needs to open it.
            val (sealed, nonce, sender) = NaClCrypto.encryptGroupKeyForMember(key, NaClCrypto.fromBase64(publicKey))
            envelopes.put(userId, JSONObject().put("encrypted_key", NaClCrypto.toBase64(sealed))
                .put("nonce", NaClCrypto.toBase64(nonce)).put("sender_public_key", NaClCrypto.toBase64(sender)))
        }
        /**
         * All envelopes go in one setup request, which creates the first epoch; messages under
         * this key carry its id as key_epoch_id.
         */
        val epoch = owner.call("POST", "/api/v2/threads/$id/keys/setup", JSONObject().put("envelopes", envelopes)).getJSONObject("epoch")
        return Group(id, epoch.getString("id"), key)
    }

    /**
     * Bob owns the group and alice is its only other member, so the app can show bob's message
     * only after opening alice's envelope, and her answer must use the same key and epoch.
     */
    @Test
    fun `alice reads in the app what bob wrote in their group, and answers with the group key`() {
        StandIns.installTor(app)
        ActivityScenario.launch(MainActivity::class.java).use {
            StandIns.runStartedServices(app)
            compose.skipToLogin(app)
            Accounts.register("alice", PASSWORD)
            Accounts.register("bob", PASSWORD)
            val bob = ServerSession("bob", PASSWORD)
            val group = group(bob, "Book club", "alice")
            val payload = MessageCrypto.encryptForGroup("hello from bob", group.key, group.epochId)
            bob.call("POST", "/api/v2/threads/${group.id}/messages", JSONObject(json.encodeToString(SendMessagePayload.serializer(), payload)))

            openGroup()
            compose.waitForText("hello from bob")

            send("hi bob")
            compose.waitForText("hi bob")
            // Two messages are awaited and index 1 is read: bob's was posted first, so the second
            // is alice's answer.
            val answer = waitForMessages(bob, group.id, 2).getJSONObject(1)
            assertEquals(group.epochId, answer.getString("key_epoch_id"))
            // Decrypting with the raw key from group() shows the app encrypted with the key it
            // opened from alice's envelope.
            assertEquals("hi bob", NaClCrypto.decryptGroupMessage(
                NaClCrypto.fromBase64(answer.getString("ciphertext")), NaClCrypto.fromBase64(answer.getString("nonce")), group.key,
            ))
        }
    }

    /** Alice logs in and opens the group "Book club". */
    private fun openGroup() {
        compose.logIn(app, "alice", PASSWORD)
        compose.waitForText("Book club")
        compose.onNodeWithText("Book club").performClick()
        // The thread menu's content description is taken as the sign that the conversation screen
        // is open.
        untilShown("the conversation") { compose.onAllNodes(hasContentDescription(app.getString(R.string.thread_menu))).fetchSemanticsNodes().isNotEmpty() }
    }

    /** Alice opens the group's settings from its conversation's menu. */
    private fun openSettings() {
        openGroup()
        compose.onNode(hasContentDescription(app.getString(R.string.thread_menu))).tap()
        compose.waitForText("Membres")
        compose.onNode(hasText("Membres") and hasClickAction()).tap()
        compose.waitForOnly("Book club")
    }

    /**
     * Leaves settings through the activity's back dispatcher, called on the main thread via
     * onActivity, then waits until the conversation is the only screen with a text field.
     */
    private fun backToConversation(scenario: ActivityScenario<MainActivity>) {
        scenario.onActivity { activity -> activity.onBackPressedDispatcher.onBackPressed() }
        // While the settings screen leaves, its "Max members" field may be the only text field: text typed then goes there.
        untilShown("the conversation alone") {
            compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size == 1 && compose.shows("Message")
        }
    }

    /** Taps the unlabelled icon button on the row of the node [beside] finds (the rightmost one). */
    private fun tapIconBeside(beside: SemanticsMatcher) {
        // Rows below the small test screen are laid out but clipped: their unclipped positions are compared.
        val row = compose.onAllNodes(beside).fetchSemanticsNodes().first()
        // Vertical centre of a node in root coordinates: a node at y 100 with height 40 gives 120.
        val centerY = { node: SemanticsNode -> node.positionInRoot.y + node.size.height / 2f }
        // Only clickable nodes with neither text nor editable text stay, which leaves icon
        // buttons. A button is on the row when its centre lies within half the row's height plus
        // 20 px of the row's centre. For a row centred at 120 with height 40, a button at 150
        // qualifies and one at 165 does not. The rightmost wins and its OnClick runs directly,
        // since clipped rows take no touch. first() and maxBy throw when nothing matches.
        compose.onAllNodes(hasClickAction()).fetchSemanticsNodes()
            .filter { SemanticsProperties.Text !in it.config && SemanticsProperties.EditableText !in it.config }
            .filter { abs(centerY(it) - centerY(row)) < row.size.height / 2f + 20f }
            .maxBy { it.positionInRoot.x }.config[SemanticsActions.OnClick].action!!.invoke()
    }

    /**
     * Alice creates the group with bob and carol, so she holds the owner's controls in settings;
     * each change is made in the UI and read back through bob's session.
     */
    @Test
    fun `alice renames and describes her group, sets auto-delete and her ghost mode, makes bob admin and removes carol, whose key the new epoch leaves out`() {
        StandIns.installTor(app)
        ActivityScenario.launch(MainActivity::class.java).use {
            StandIns.runStartedServices(app)
            compose.skipToLogin(app)
            listOf("alice", "bob", "carol").forEach { Accounts.register(it, PASSWORD) }
            val group = group(ServerSession("alice", PASSWORD), "Book club", "bob", "carol")

            openSettings()
            compose.waitForText("carol")

            tapIconBeside(hasText("Book club"))
            val nameField = hasSetTextAction() and hasText("Group name")
            untilShown("the name field") { compose.onAllNodes(nameField).fetchSemanticsNodes().isNotEmpty() }
            // The field is emptied to submit a blank name first; after this and each later edit
            // the test clock moves on 200 ms before the save icon is tapped.
            compose.onNode(nameField).performTextClearance()
            compose.mainClock.advanceTimeBy(200)
            // A blank name is refused: the stand-in's message shows in the list and the field stays open.
            tapIconBeside(nameField)
            compose.waitForText("Le nom du groupe est obligatoire.")
            compose.onNode(nameField).performTextInput("Reading club")
            compose.mainClock.advanceTimeBy(200)
            tapIconBeside(nameField)
            untilShown("the new name") { compose.onAllNodes(nameField).fetchSemanticsNodes().isEmpty() && compose.shows("Reading club") }
            tapIconBeside(hasText("No description"))
            val descriptionField = hasSetTextAction() and hasText("Description")
            untilShown("the description field") { compose.onAllNodes(descriptionField).fetchSemanticsNodes().isNotEmpty() }
            // The text has surrounding spaces, while the checks below expect the stored
            // description trimmed.
            compose.onNode(descriptionField).performTextInput("  One book a month ")
            compose.mainClock.advanceTimeBy(200)
            tapIconBeside(descriptionField)
            untilShown("the new description") { compose.onAllNodes(descriptionField).fetchSemanticsNodes().isEmpty() && compose.shows("One book a month") }
            // No save tap follows the auto-delete value, yet the checks below expect 24 hours
            // stored.
            compose.onNode(hasSetTextAction() and hasText("Auto-delete (hours)")).performTextInput("24")
            // Her ghost mode is the last switch of the screen.
            compose.onAllNodes(isToggleable()).onLast().performSemanticsAction(SemanticsActions.OnClick)
            untilShown("ghost mode on") {
                compose.onAllNodes(isToggleable()).fetchSemanticsNodes().last().config[SemanticsProperties.ToggleableState] == ToggleableState.On
            }
            tapIconBeside(hasText("carol"))
            untilShown("carol's removal") { !compose.shows("carol") }
            // The clickable "Admin" entry is tapped, and "Demote" appearing is the sign the
            // promotion took.
            compose.onNode(hasText("Admin") and hasClickAction()).tap()
            compose.waitForText("Demote")

            val bob = ServerSession("bob", PASSWORD)
            val thread = bob.call("GET", "/api/v2/threads/${group.id}").getJSONObject("thread")
            assertEquals("Reading club", thread.getString("title"))
            assertEquals("One book a month", thread.getString("description"))
            assertEquals(24, thread.getInt("auto_delete_hours"))
            assertEquals(2, thread.getInt("member_count"))
            val roles = bob.call("GET", "/api/v2/threads/${group.id}/members").getJSONArray("members")
            assertEquals("admin", (0 until roles.length()).map { roles.getJSONObject(it) }.first { it.getString("username") == "bob" }.getString("role"))
            assertEquals(true, (0 until roles.length()).map { roles.getJSONObject(it) }.first { it.getString("username") == "alice" }.getBoolean("is_ghost"))
            // A second epoch, sealed for bob (and alice) only: carol is no member any more and gets no envelope.
            val epochs = bob.call("GET", "/api/v2/threads/${group.id}/keys").getJSONArray("epochs")
            // One epoch comes from group() and one more from carol's removal.
            assertEquals(2, epochs.length())
            val epoch = epochs.getJSONObject(1)
            // Read through bob's session, the epoch carries one envelope, which bob's private key
            // must open.
            val envelope = epoch.getJSONObject("envelope")
            // A null result would mean the envelope was not sealed for bob, which the next check
            // rejects.
            val bobKey = GroupKeyManager.decryptEnvelope(
                GroupKeyEnvelopeDto(envelope.getString("encrypted_key"), envelope.getString("nonce"), envelope.getString("sender_public_key")),
                privateKey(bob, "bob"),
            )
            assertNotNull(bobKey)

            // Back in the conversation, alice writes under the new epoch: bob reads it, carol's first key opens nothing.
            backToConversation(it)
            send("carol is gone")
            compose.waitForText("carol is gone")
            val sent = waitForMessages(bob, group.id, 1).getJSONObject(0)
            // Alice's message must carry the new epoch's id, not group.epochId.
            assertEquals(epoch.getString("id"), sent.getString("key_epoch_id"))
            val ciphertext = NaClCrypto.fromBase64(sent.getString("ciphertext"))
            val nonce = NaClCrypto.fromBase64(sent.getString("nonce"))
            assertEquals("carol is gone", NaClCrypto.decryptGroupMessage(ciphertext, nonce, bobKey!!))
            // The first key, which carol also received, opens nothing: decryptGroupMessage returns
            // null for it.
            assertNull(NaClCrypto.decryptGroupMessage(ciphertext, nonce, group.key))
        }
    }

    /**
     * Alice owns a group with bob only; carol joins through settings, and dave, registered but
     * never added, serves the refusal check.
     */
    @Test
    fun `alice adds carol through the settings' Add member dialog, and carol's key opens what alice writes next`() {
        StandIns.installTor(app)
        ActivityScenario.launch(MainActivity::class.java).use {
            StandIns.runStartedServices(app)
            compose.skipToLogin(app)
            listOf("alice", "bob", "carol", "dave").forEach { Accounts.register(it, PASSWORD) }
            val group = group(ServerSession("alice", PASSWORD), "Book club", "bob")

            openSettings()
            val addMember = app.getString(R.string.group_settings_add_member)
            compose.onNode(hasText(addMember) and hasClickAction()).tap()
            val search = hasSetTextAction() and hasText(addMember)
            untilShown("the search field") { compose.onAllNodes(search).fetchSemanticsNodes().isNotEmpty() }
            compose.onNode(search).performTextInput("car")
            untilShown("carol in the results") { compose.shows("carol") }
            // Choosing carol makes the app add her and post an envelope of the current key for
            // her.
            compose.onNode(hasText("carol") and hasClickAction()).tap()
            val carol = ServerSession("carol", PASSWORD)
            // optJSONObject gives null while carol has no envelope, so the wait below polls until
            // the app has posted one.
            fun envelope() = carol.call("GET", "/api/v2/threads/${group.id}/keys").getJSONArray("epochs").getJSONObject(0).optJSONObject("envelope")
            untilShown("carol's envelope on the stand-in") { envelope() != null }
            // The envelope JSON is decoded into GroupKeyEnvelopeDto; !! throws if carol's private
            // key cannot open it.
            val carolKey = GroupKeyManager.decryptEnvelope(
                json.decodeFromString(GroupKeyEnvelopeDto.serializer(), envelope().toString()), privateKey(carol, "carol"),
            )!!

            backToConversation(it)
            send("welcome carol")
            compose.waitForText("welcome carol")
            val sent = waitForMessages(carol, group.id, 1).getJSONObject(0)
            // Adding carol kept the first epoch, and carol's copy of that key opens the message.
            assertEquals(group.epochId, sent.getString("key_epoch_id"))
            assertEquals("welcome carol", NaClCrypto.decryptGroupMessage(
                NaClCrypto.fromBase64(sent.getString("ciphertext")), NaClCrypto.fromBase64(sent.getString("nonce")), carolKey,
            ))

            // An envelope for dave, who is no member, is refused with the stand-in's reason, the message the settings show.
            val dave = carol.call("GET", "/api/v1/users/search?q=dave").getJSONArray("users").getJSONObject(0).getString("id")
            // The envelope is sent straight through ThreadApi with the app's own HTTP client and
            // cache manager, and runBlocking waits for the suspend call.
            val refused = runBlocking {
                ThreadApi(MarketplaceApp.instance.httpClient, MarketplaceApp.instance.apiCacheManager)
                    .addMemberEnvelope(group.id, dave, group.epochId, "key", "nonce", "sender")
            }
            // The refusal comes back as a failed result whose exception message must match the
            // server's text exactly.
            assertEquals("Cette personne n'est pas membre du groupe.", refused.exceptionOrNull()?.message)
        }
    }
}
