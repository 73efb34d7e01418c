/*
 * Checks that sharing a product from its page sends it to the chosen conversation as an encrypted
 * embed. Before the buyer logs in, conversationWithRita registers rita, has the buyer open a
 * private thread with her and stores its id in threadId. The test body then drives the share
 * through the UI and reads the thread back through rita's own ServerSession. The single message is
 * decoded as a UnifiedMessageDto, decrypted with the key privateKey unlocks from rita's key data
 * on the server, and its plaintext is parsed as EmbedData.
 */
package com.m404.app

import android.app.Application
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import com.m404.app.crypto.MessageCrypto
import com.m404.app.crypto.NaClCrypto
import com.m404.shared.model.EmbedData
import com.m404.shared.model.UnifiedMessageDto
import com.m404.stubs.AndroidKeyStoreStandIn
import com.m404.stubs.StandIns
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.serialization.json.Json
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A product's share to chat: the buyer picks a conversation and the product goes there as an encrypted embed. */
@RunWith(RobolectricTestRunner::class)
class BrowseShareToChatTest {
    /**
     * The rule launches no activity, because browseAs launches it itself, and composition effects
     * run on a StandardTestDispatcher.
     */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(effectContext = StandardTestDispatcher())
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val json = Json { ignoreUnknownKeys = true }

    companion object {
        @JvmStatic @BeforeClass fun keyStore() = AndroidKeyStoreStandIn.install()
    }

    @Before fun market() = StandIns.startMarket()

    @After fun stopTor() = TorManager.getInstance(app).stop()

    @Test
    fun `a product shared from its page reaches the conversation picked, as the product's embed`() = compose.browseAs(app, "Products", { catalog ->
        catalog.shop("Corner Shop")
        catalog.product("Blue Novel", catalog.category("Books"), "12.50")
    }, beforeLogIn = { conversationWithRita() }, landing = "rita") {
        compose.tapText("Blue Novel")
        compose.waitForText("Blue Novel, as described.", 20_000)
        // The share button has no text, so it is found by its content description.
        compose.onNode(hasContentDescription(app.getString(R.string.share)) and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        compose.tapText("rita")
        compose.tapText("Envoyer")
        compose.waitForText("Envoy\u00e9 !", 20_000)
        val rita = ServerSession("rita", BUYER_PASSWORD)
        val messages = rita.call("GET", "/api/v2/threads/$threadId/messages").getJSONArray("messages")
        // Exactly one message, so the share must have sent only once.
        assertEquals(1, messages.length())
        val message = json.decodeFromString(UnifiedMessageDto.serializer(), messages.getJSONObject(0).toString())
        assertEquals("embed", message.messageType)
        // Only rita's private key can open the embed, since it went to her conversation; the cast
        // throws ClassCastException if decryption did not succeed.
        val plain = MessageCrypto.decrypt(message, currentUserId = "", myPrivateKey = privateKey(rita, "rita")) as MessageCrypto.DecryptionResult.Success
        val embed = json.decodeFromString(EmbedData.serializer(), plain.plaintext)
        assertEquals("product" to "Blue Novel", embed.embedType to embed.title)
    }

    /**
     * Set by conversationWithRita during browseAs's beforeLogIn step, then read by the test body
     * once the app is running.
     */
    private var threadId = ""

    /** rita signs up through the app; the buyer opens a conversation with her from another browser. */
    private fun conversationWithRita() {
        Accounts.register("rita", BUYER_PASSWORD)
        // rita's user id comes from her ui-config and is the recipient that the thread request
        // needs.
        val ritaId = ServerSession("rita", BUYER_PASSWORD).call("GET", "/api/v1/app/ui-config").getJSONObject("user").getString("id")
        // The buyer's session opens the thread before the app logs in, so the conversations screen
        // can land on rita.
        threadId = ServerSession(BUYER, BUYER_PASSWORD).call("POST", "/api/v2/threads/private", JSONObject().put("recipient_id", ritaId))
            .getJSONObject("thread").getString("id")
    }

    /** The private E2E key of [username], unlocked from the server's copy as the app does at log-in. */
    private fun privateKey(session: ServerSession, username: String): ByteArray {
        val data = session.call("GET", "/api/v1/keys/me").getJSONObject("encrypted_key_data")
        // The key is derived from the username joined to the password and the stored salt; the !!
        // turns a failed derivation or decryption into a NullPointerException.
        val key = NaClCrypto.deriveKey(username + BUYER_PASSWORD, NaClCrypto.fromBase64(data.getString("key_salt")))!!
        return NaClCrypto.decryptSecretBox(
            NaClCrypto.fromBase64(data.getString("encrypted_private_key")), NaClCrypto.fromBase64(data.getString("key_nonce")), key
        )!!
    }
}
