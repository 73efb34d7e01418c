package com.m404.app

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasText
import androidx.test.core.app.ActivityScenario
import com.m404.app.crypto.MessageCrypto
import com.m404.app.crypto.NaClCrypto
import com.m404.shared.model.SendMessagePayload
import com.m404.stubs.StandIns
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A group made by another member, as alice meets it in the app. */
@RunWith(RobolectricTestRunner::class)
class GroupThreadTest : ThreadTestBase() {

    private class Group(val id: String, val epochId: String, val key: ByteArray)

    /** [owner] makes the group [name] with [members] through the stand-in and seals its first key for all of them. */
    private fun group(owner: ServerSession, name: String, vararg members: String): Group {
        val id = owner.call("POST", "/api/v2/threads/group", JSONObject().put("name", name)).getJSONObject("thread").getString("id")
        val key = NaClCrypto.generateGroupKey()
        val envelopes = JSONObject()
        members.forEach {
            val user = owner.call("GET", "/api/v1/users/search?q=$it").getJSONArray("users").getJSONObject(0)
            owner.call("POST", "/api/v2/threads/$id/members", JSONObject().put("user_id", user.getString("id")))
        }
        val all = owner.call("GET", "/api/v2/threads/$id/members").getJSONArray("members")
        for (i in 0 until all.length()) {
            val userId = all.getJSONObject(i).getString("user_id")
            val publicKey = owner.call("GET", "/api/v1/keys/$userId").getString("public_key")
            val (sealed, nonce, sender) = NaClCrypto.encryptGroupKeyForMember(key, NaClCrypto.fromBase64(publicKey))
            envelopes.put(userId, JSONObject().put("encrypted_key", NaClCrypto.toBase64(sealed))
                .put("nonce", NaClCrypto.toBase64(nonce)).put("sender_public_key", NaClCrypto.toBase64(sender)))
        }
        val epoch = owner.call("POST", "/api/v2/threads/$id/keys/setup", JSONObject().put("envelopes", envelopes)).getJSONObject("epoch")
        return Group(id, epoch.getString("id"), key)
    }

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

            compose.logIn(app, "alice", PASSWORD)
            compose.waitForText("Book club")
            compose.onNodeWithText("Book club").performClick()
            untilShown("the conversation") { compose.onAllNodes(hasContentDescription(app.getString(R.string.thread_menu))).fetchSemanticsNodes().isNotEmpty() }
            compose.waitForText("hello from bob")

            send("hi bob")
            val answer = waitForMessages(bob, group.id, 2).getJSONObject(1)
            assertEquals(group.epochId, answer.getString("key_epoch_id"))
            assertEquals("hi bob", NaClCrypto.decryptGroupMessage(
                NaClCrypto.fromBase64(answer.getString("ciphertext")), NaClCrypto.fromBase64(answer.getString("nonce")), group.key,
            ))
        }
    }
}
