package com.m404.app

import androidx.compose.ui.test.performClick
import androidx.compose.ui.semantics.SemanticsProperties
import android.app.Application
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.m404.app.crypto.MessageCrypto
import com.m404.app.crypto.NaClCrypto
import com.m404.shared.model.SendMessagePayload
import com.m404.shared.model.UnifiedMessageDto
import com.m404.stubs.AndroidKeyStoreStandIn
import com.m404.stubs.StandIns
import kotlinx.serialization.json.Json
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule

/** The thread tests' common ground: two accounts, alice and bob, and alice's way into their conversation. */
abstract class ThreadTestBase {
    @get:Rule val compose = createEmptyComposeRule()
    protected val app: Application get() = ApplicationProvider.getApplicationContext()
    protected val json = Json { ignoreUnknownKeys = true }

    companion object {
        const val PASSWORD = "correct horse battery"

        @JvmStatic @BeforeClass fun standIns() {
            AndroidKeyStoreStandIn.install()
            StandIns.startMarket()
        }
    }

    @Before fun freshServer() { StandIns.call("POST", "/__reset") }

    @After fun stopTor() = TorManager.getInstance(app).stop()

    // Taps go through the semantics actions: the closed drawer lies over the screen for touch input.
    protected fun SemanticsNodeInteraction.tap() = performSemanticsAction(SemanticsActions.OnClick)

    /** The private E2E key of [username], unlocked from the server's copy as the app does at log-in. */
    protected fun privateKey(session: ServerSession, username: String): ByteArray {
        val data = session.call("GET", "/api/v1/keys/me").getJSONObject("encrypted_key_data")
        val key = NaClCrypto.deriveKey(username + PASSWORD, NaClCrypto.fromBase64(data.getString("key_salt")))!!
        return NaClCrypto.decryptSecretBox(
            NaClCrypto.fromBase64(data.getString("encrypted_private_key")), NaClCrypto.fromBase64(data.getString("key_nonce")), key
        )!!
    }

    /** The stand-in's bytes of media [id], as [session]'s user downloads them. */
    protected fun download(session: ServerSession, id: String): ByteArray {
        val url = java.net.URL("http://${StandIns.marketAddr}/api/v1/media/$id")
        val conn = url.openConnection() as java.net.HttpURLConnection
        conn.setRequestProperty("Cookie", session.cookies.cookieStore.get(url.toURI()).joinToString("; ") { "${it.name}=${it.value}" })
        assertEquals(200, conn.responseCode)
        return conn.inputStream.use { it.readBytes() }
    }

    protected fun messages(session: ServerSession, threadId: String) =
        session.call("GET", "/api/v2/threads/$threadId/messages").getJSONArray("messages")

    /** Taps the staged attachment row's send button: the rightmost button on the line of [text]. */
    protected fun tapRightmostOnLineOf(text: String) {
        val line = compose.onNode(hasText(text)).fetchSemanticsNode().boundsInRoot.center.y
        val buttons = compose.onAllNodes(hasClickAction()).fetchSemanticsNodes()
        val send = buttons.indices.filter { kotlin.math.abs(buttons[it].boundsInRoot.center.y - line) < 8f }
            .maxBy { buttons[it].boundsInRoot.right }
        compose.onAllNodes(hasClickAction())[send].tap()
    }

    /** Lets the app run until the server holds [count] messages in the thread; returns them. */
    protected fun waitForMessages(session: ServerSession, threadId: String, count: Int): org.json.JSONArray {
        val end = System.currentTimeMillis() + 60_000
        while (true) {
            val list = messages(session, threadId)
            if (list.length() == count) return list
            check(System.currentTimeMillis() < end) { "the server holds ${list.length()} messages, not $count" }
            compose.mainClock.advanceTimeBy(100)
            Thread.sleep(100)
        }
    }

    /** Signs alice in, finds bob from the conversations list's "new message" and opens the thread; returns bob's session and the thread id. */
    protected fun openThreadWithBob(): Pair<ServerSession, String> {
        compose.skipToLogin(app)
        Accounts.register("alice", PASSWORD)
        Accounts.register("bob", PASSWORD)
        compose.logIn(app, "alice", PASSWORD)
        compose.waitForText(app.getString(R.string.messaging_start_new_conversation))
        compose.onNode(hasText(app.getString(R.string.messaging_new_message)) and hasClickAction()).tap()
        compose.waitForText(app.getString(R.string.messaging_filter_clients))
        // The conversations list's search field leaves while the new message screen comes in.
        untilShown("the new message screen alone") { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size == 1 }
        compose.onNode(hasSetTextAction()).performTextInput("bo")
        compose.waitForText("client")
        compose.onNode(hasText("bob") and hasClickAction() and !hasSetTextAction()).tap()
        compose.waitForText(app.getString(R.string.user_profile_send_message))
        compose.onNode(hasText(app.getString(R.string.user_profile_send_message)) and hasClickAction()).tap()
        compose.waitForText(app.getString(R.string.messaging_conversation))
        // The new message screen's search field leaves while the conversation comes in.
        untilShown("the conversation alone") { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size == 1 }
        val bob = ServerSession("bob", PASSWORD)
        val threads = bob.call("GET", "/api/v2/threads").getJSONArray("threads")
        assertEquals(1, threads.length())
        return bob to threads.getJSONObject(0).getString("id")
    }

    /** Registers alice and bob, and bob opens a private thread with alice through the stand-in; returns bob's session and the thread id. */
    protected fun threadFromBob(): Pair<ServerSession, String> {
        compose.skipToLogin(app)
        Accounts.register("alice", PASSWORD)
        Accounts.register("bob", PASSWORD)
        val bob = ServerSession("bob", PASSWORD)
        val aliceId = bob.call("GET", "/api/v1/users/search?q=alice").getJSONArray("users").getJSONObject(0).getString("id")
        return bob to bob.call("POST", "/api/v2/threads/private", JSONObject().put("recipient_id", aliceId)).getJSONObject("thread").getString("id")
    }

    protected fun untilShown(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "$what did not show" }
            compose.mainClock.advanceTimeBy(100)
            Thread.sleep(20)
        }
    }

    protected fun send(text: String) {
        compose.onNode(hasSetTextAction()).performTextInput(text)
        // The send button follows the text field once it holds text (the attach button precedes it). It takes the
        // microphone's place on the next frame: a tap that came before it leaves the text in the field, and is made again.
        repeat(10) {
            compose.mainClock.advanceTimeBy(500)
            compose.onAllNodes(hasClickAction() and !hasSetTextAction() and hasAnySibling(hasSetTextAction())).onLast().tap()
            compose.mainClock.advanceTimeBy(200)
            if (compose.onAllNodes(hasSetTextAction() and hasText(text, substring = true)).fetchSemanticsNodes().isEmpty()) return
        }
        throw AssertionError("\"$text\" stayed in the message field")
    }

    /** [session]'s user (the other side) sends [text] (a message of [type]) into the thread through the stand-in, encrypted with [key] for alice. */
    protected fun sayToAlice(session: ServerSession, key: ByteArray, threadId: String, text: String, type: String? = null) {
        val alice = session.call("GET", "/api/v2/threads/$threadId").getJSONObject("thread").getJSONObject("other_participant")
        val payload = MessageCrypto.encryptForRecipient(text, NaClCrypto.fromBase64(alice.getString("public_key")), key)
            .copy(type = type, messageType = type)
        session.call("POST", "/api/v2/threads/$threadId/messages", JSONObject(json.encodeToString(SendMessagePayload.serializer(), payload)))
    }

    /**
     * Bob uploads a [type] medium of [seconds] (with the file [parts], of [bytes] where given) through the stand-in's [path] and
     * sends it to alice as a message reading [text]; returns the medium's id.
     */
    protected fun bobSends(
        bob: ServerSession, threadId: String, path: String, type: String, text: String, seconds: Int? = 3,
        parts: List<String> = listOf("file"), bytes: Map<String, ByteArray> = emptyMap(),
    ): String {
        val fields = mapOf("type" to type, "encryption_mode" to "server") + listOfNotNull(seconds?.let { "duration_seconds" to "$it" })
        val mediaId = bob.upload(path, fields, parts, bytes).getJSONObject("media").getString("id")
        val alice = bob.call("GET", "/api/v2/threads/$threadId").getJSONObject("thread").getJSONObject("other_participant")
        val payload = MessageCrypto.encryptForRecipient(text, NaClCrypto.fromBase64(alice.getString("public_key")), privateKey(bob, "bob"), mediaId, type)
        bob.call("POST", "/api/v2/threads/$threadId/messages", JSONObject(json.encodeToString(SendMessagePayload.serializer(), payload)))
        compose.waitForText(text)
        return mediaId
    }

    /** Long-presses the bubble showing [text] (and not [not]) and picks [action] in its actions sheet. */
    protected fun act(text: String, action: String, not: String = "\u0000") {
        compose.onNode(hasText(text) and hasClickAction() and !hasSetTextAction() and !hasText(not, substring = true))
            .performSemanticsAction(SemanticsActions.OnLongClick)
        compose.waitForText(action)
        compose.onNode(hasText(action) and hasClickAction()).tap()
    }

    protected fun decrypt(message: JSONObject, key: ByteArray) =
        MessageCrypto.decrypt(json.decodeFromString(UnifiedMessageDto.serializer(), message.toString()), currentUserId = "", myPrivateKey = key)

    /** Signs alice in (after [before]) and opens the settings row [row] (the one described by [description]). */
    protected fun openSettingsRow(row: String, description: String, before: () -> Unit = {}) {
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
    protected fun flip(title: String) {
        val text = compose.onNode(hasText(title), useUnmergedTree = true).fetchSemanticsNode()
        val siblings = text.parent!!.children
        siblings.drop(siblings.indexOfFirst { it.id == text.id }).first { SemanticsProperties.ToggleableState in it.config }
            .config[SemanticsActions.OnClick].action!!.invoke()
    }

}
