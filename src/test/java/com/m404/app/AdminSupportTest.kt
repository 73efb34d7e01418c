/*
 * Drives an admin through the support inbox from start to end against the StandIns market server.
 * The test seeds the server directly over HTTP. It publishes a support key pair whose private half
 * is sealed under a passphrase-derived key, and carl opens a ticket sealed both for that key and
 * for his own. Root then logs in through the UI to unlock, read, answer and close the ticket.
 * After each UI step the test reads the server back through root's ServerSession, and it opens the
 * stored answer with the support private key it generated itself.
 */
package com.m404.app

import android.app.Application
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.m404.app.crypto.NaClCrypto
import com.m404.stubs.AndroidKeyStoreStandIn
import com.m404.stubs.StandIns
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdminSupportTest {
    /**
     * Composition effects run on a StandardTestDispatcher, so their coroutines only progress as
     * the compose clock advances or the rule waits for idle.
     */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(effectContext = StandardTestDispatcher())
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val password = "correct horse battery"
    private val passphrase = "support passphrase"

    companion object {
        /**
         * Done once for the whole class; each test clears the market's data itself through
         * /__reset before it registers anyone.
         */
        @JvmStatic @BeforeClass fun standIns() {
            AndroidKeyStoreStandIn.install()
            StandIns.startMarket()
        }
    }

    /**
     * Tor is stopped after every test, so a running instance does not carry over into the next
     * test's launch.
     */
    @After fun stopTor() = TorManager.getInstance(app).stop()

    /**
     * Invokes the OnClick semantics action instead of injecting a touch, so a covered button still
     * reacts; onNode fails unless exactly one clickable node carries this text.
     */
    private fun click(text: String) = compose.onNode(hasText(text) and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)

    private fun b64(bytes: ByteArray) = NaClCrypto.toBase64(bytes)

    /** A message sealed twice, as the app seals it: for the support key and for the writer's own key. */
    private fun sealed(text: String, support: ByteArray, own: ByteArray): JSONObject {
        // The same text is encrypted twice, once per recipient key, and each result is stored
        // under its own _admin or _user field names; the assertion further down opens an _admin
        // triple with the support private key.
        val (c, n, e) = NaClCrypto.encryptMessageEphemeral(text, support)
        val (cu, nu, eu) = NaClCrypto.encryptMessageEphemeral(text, own)
        return JSONObject().put("ciphertext_admin", b64(c)).put("nonce_admin", b64(n)).put("ephemeral_public_key_admin", b64(e))
            .put("ciphertext_user", b64(cu)).put("nonce_user", b64(nu)).put("ephemeral_public_key_user", b64(eu))
    }

    @Test
    fun `an admin unlocks the support key (a wrong passphrase is refused), reads a user's ticket decrypted, answers it sealed, and closes it`() {
        // Clearing the market first lets root and carl be registered again on every run.
        StandIns.call("POST", "/__reset")
        StandIns.installTor(app)
        ActivityScenario.launch(MainActivity::class.java).use {
            // Under Robolectric, services the launched activity started do not run by themselves,
            // so they are run here before the UI is used.
            StandIns.runStartedServices(app)
            compose.skipToLogin(app)
            Accounts.register("root", password)
            Accounts.register("carl", password)
            // Root registers as an ordinary account and is promoted through /__role; the support
            // key route and the admin ticket list below need that role.
            StandIns.call("POST", "/__role", """{"username": "root", "role": "admin"}""")
            val root = ServerSession("root", password)
            // The support key an admin made earlier: its private half sealed by a key derived from the passphrase.
            val (supportPublic, supportPrivate) = NaClCrypto.generateKeyPair()
            val salt = NaClCrypto.generateSalt()
            // The salt and nonce are stored beside the sealed key, because the app needs both with
            // the passphrase to reopen it. A wrong passphrase derives another key, which secretbox
            // authentication rejects. `!!` fails the test at once if derivation returns null.
            val (sealedKey, keyNonce) = NaClCrypto.encryptSecretBox(supportPrivate, NaClCrypto.deriveKey(passphrase, salt)!!)
            root.call("PUT", "/api/v1/support/key", JSONObject().put("public_key", b64(supportPublic))
                .put("encrypted_private_key", b64(sealedKey)).put("key_nonce", b64(keyNonce)).put("key_salt", b64(salt)))
            // Carl's private half is dropped: only the copy sealed for the support key is read in
            // this test.
            val (carlPublic, _) = NaClCrypto.generateKeyPair()
            val ticket = ServerSession("carl", password).call("POST", "/api/v1/support/tickets",
                sealed("My parcel never came.", supportPublic, carlPublic).put("subject", "Parcel lost")).getJSONObject("ticket").getString("id")
            compose.logIn(app, "root", password)
            compose.waitForText(app.getString(R.string.admin_dashboard_active_users_24h), 20_000)

            compose.openAdminEntry("Support")
            compose.waitForText("Parcel lost")
            // Taps the ticket row again and again until the unlock prompt is shown; hasClickAction
            // keeps the match on the clickable row, not on other text reading "Parcel lost".
            compose.clickUntilShown(app.getString(R.string.admin_support_detail_unlock_title)) {
                compose.onNode(hasText("Parcel lost") and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
            }
            // The node is kept so that the same field can be refilled after the refusal.
            val field = compose.onNode(hasSetTextAction() and hasText(app.getString(R.string.admin_support_detail_password)))
            field.performTextInput("wrong passphrase")
            click(app.getString(R.string.admin_support_detail_unlock_button))
            compose.waitForText("Mot de passe incorrect")
            // Replacement, not input, because input would append the passphrase to "wrong
            // passphrase".
            field.performTextReplacement(passphrase)
            click(app.getString(R.string.admin_support_detail_unlock_button))
            compose.waitForText("My parcel never came.", 30_000)

            compose.onNode(hasSetTextAction() and hasText(app.getString(R.string.admin_support_detail_reply_placeholder)))
                .performTextInput("It left on Monday; it should arrive tomorrow.")
            click(app.getString(R.string.admin_support_detail_send))
            // The field itself shows the typed text: wait on the stand-in holding the answer.
            val messages = { root.call("GET", "/api/v1/support/tickets/$ticket/messages").getJSONArray("messages") }
            // Two messages means carl's opening message plus the admin's answer.
            compose.advanceUntil("the answer reaches the server") { messages().length() == 2 }
            compose.waitForText("It left on Monday; it should arrive tomorrow.")
            // Index 1 is taken as the answer, the message after carl's.
            val reply = messages().getJSONObject(1)
            // Opening the admin copy with the support private key shows that the app sealed the
            // answer for the support key.
            assertEquals("It left on Monday; it should arrive tomorrow.", NaClCrypto.decryptMessageEphemeral(
                NaClCrypto.fromBase64(reply.getString("ciphertext_admin")), NaClCrypto.fromBase64(reply.getString("nonce_admin")),
                NaClCrypto.fromBase64(reply.getString("ephemeral_public_key_admin")), supportPrivate))
            // The market was reset, so the list holds only carl's ticket; answering it moves its
            // status to awaiting_user.
            assertEquals("awaiting_user", root.call("GET", "/api/v1/admin/support/tickets").getJSONArray("tickets").getJSONObject(0).getString("status"))

            click(app.getString(R.string.admin_support_detail_close))
            compose.waitForText(app.getString(R.string.admin_support_detail_ticket_closed))
            // Closing from the detail screen sets the same ticket's status to closed on the
            // server.
            assertEquals("closed", root.call("GET", "/api/v1/admin/support/tickets").getJSONArray("tickets").getJSONObject(0).getString("status"))
        }
    }
}
