/*
 * Drives the app end to end under Robolectric through its settings, two-factor, referral and help
 * screens. Each change is checked on screen and also through a separate ServerSession that reads
 * the same account from the server. Every test goes through signedIn, which installs Tor, launches
 * MainActivity, registers and logs in the user, and runs the test's steps while the activity is
 * still open. The optional before block runs after registration but before login, so whatever it
 * creates is already on the server when the app first loads its data. Polling goes through
 * waitUntil, which moves the Compose clock and real time forward together.
 */
package com.m404.app

import android.app.Application
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.m404.app.crypto.NaClCrypto
import com.m404.app.locale.AppLocale
import com.m404.app.locale.LocaleManager
import com.m404.stubs.AndroidKeyStoreStandIn
import com.m404.stubs.StandIns
import java.nio.file.Files
import java.nio.file.Path
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.json.JSONObject
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class AccountHelpTest {
    /**
     * No content is set on this rule; the composition comes from the MainActivity that each test
     * launches through ActivityScenario.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * One password serves every account in this class, so ServerSession and admin can sign in as
     * any user the tests register.
     */
    private val password = "correct horse battery"

    /**
     * Runs once for the class, before any test: the key store replacement must be in place before
     * the app creates keys, and the market is started only once and shared by all tests.
     */
    companion object {
        @JvmStatic @BeforeClass fun standIns() {
            AndroidKeyStoreStandIn.install()
            StandIns.startMarket()
        }
    }

    /**
     * Each test installs Tor through signedIn, so it is stopped after every test to keep the next
     * test from inheriting a running instance.
     */
    @After fun stopTor() = TorManager.getInstance(app).stop()

    /**
     * onNode expects a single match, so any label used with this helper must belong to exactly one
     * clickable node on screen.
     */
    private fun button(text: String) = compose.onNode(hasText(text) and hasClickAction())

    /** Starts the app, registers [username] (and the accounts [before] makes), logs in, runs [steps]. */
    private fun signedIn(username: String, before: () -> Unit = {}, steps: () -> Unit) {
        StandIns.installTor(app)
        // use closes the scenario when the block ends, so steps always run while the activity is
        // alive, even if they throw.
        ActivityScenario.launch(MainActivity::class.java).use {
            StandIns.runStartedServices(app)
            compose.skipToLogin(app)
            Accounts.register(username, password)
            before()
            compose.logIn(app, username, password)
            // The empty conversation list is the first screen after a successful login; waiting
            // for it up to 20 seconds lets registration and login over Tor finish.
            compose.waitForText(app.getString(R.string.messaging_no_conversations), 20_000)
            steps()
        }
    }

    /** Opens a sidebar entry by the label the server's UI config gives it. */
    private fun openFromDrawer(label: String) {
        // The drawer is opened by its "Menu" button, and the clock is advanced one second so that
        // it finishes sliding open before the entry is searched for.
        compose.onNode(hasText("Menu") and hasClickAction()).performClick()
        compose.mainClock.advanceTimeBy(1_000)
        button(label).performClick()
        compose.mainClock.advanceTimeBy(1_000) // the drawer slides shut
    }

    /**
     * Times out after 20 seconds of wall-clock time. Each round advances Compose's virtual clock
     * by 50 ms so effects and animations progress, then sleeps 20 ms so background network work
     * can progress too. The check runs first, so a condition that already holds costs nothing.
     */
    private fun waitUntil(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!check()) {
            if (System.currentTimeMillis() > end) throw AssertionError("$what did not happen")
            compose.mainClock.advanceTimeBy(50)
            Thread.sleep(20)
        }
    }

    @Test
    fun `settings turn off read receipts and switch the language to English`() {
        signedIn("alice") {
            val server = ServerSession("alice", password)
            openFromDrawer("Settings")
            compose.waitForText(app.getString(R.string.settings_privacy))
            // The read-receipts switch is matched by its label and its toggle role, because the
            // label alone may also match plain text.
            compose.onNode(hasText(app.getString(R.string.settings_read_receipts)) and isToggleable()).performClick()
            waitUntil("read receipts off on the server") {
                !server.call("GET", "/api/v2/settings/privacy").getBoolean("send_read_receipts")
            }

            // performSemanticsAction calls the node's click handler directly, with no touch
            // gesture at the node's position.
            button(app.getString(R.string.settings_language_english)).performSemanticsAction(SemanticsActions.OnClick)
            val locales = LocaleManager.getInstance()
            assertEquals(AppLocale.ENGLISH, locales.getSelectedLocale())
            // Only the start of the header is checked, since quality weights for other languages
            // may follow the "en;" prefix.
            assertTrue(locales.getAcceptLanguageHeader().startsWith("en-US,en;"))

            button(app.getString(R.string.settings_language_french)).performSemanticsAction(SemanticsActions.OnClick)
            assertEquals(AppLocale.FRENCH, locales.getSelectedLocale())
            assertTrue(locales.getAcceptLanguageHeader().startsWith("fr-FR,fr;"))
        }
    }

    /**
     * "+fr" runs the device in French, so the app starts with its French default before English is
     * picked.
     */
    @Test @Config(qualifiers = "+fr")
    fun `English chosen on a French device is kept when the app starts again`() {
        signedIn("gina") {
            openFromDrawer("Settings")
            compose.waitForText("Confidentialité") // the French default
            button(app.getString(R.string.settings_language_english)).performSemanticsAction(SemanticsActions.OnClick)
        }
        // The device gives the app the language it asked for at each start (Android 13+ per-app languages).
        val asked = app.getSystemService(android.app.LocaleManager::class.java)!!.applicationLocales
        // Applying the requested tags as device qualifiers reproduces what the device hands the
        // app at its next start.
        RuntimeEnvironment.setQualifiers("+" + asked.toLanguageTags())
        // A second launch with no skipToLogin or logIn: the test expects the session from the
        // first launch to carry over and the English labels to show.
        ActivityScenario.launch(MainActivity::class.java).use {
            StandIns.runStartedServices(app)
            compose.waitForText("No conversations")
            openFromDrawer("Settings")
            compose.waitForText("Privacy")
            assertEquals(AppLocale.ENGLISH, LocaleManager.getInstance().getSelectedLocale())
        }
    }

    /** Runs Debian's gpg in the user's own [home], as in a terminal; returns what it prints. */
    private fun gpg(home: java.io.File, vararg args: String): String {
        // stderr is inherited, so only stdout has to be drained; reading it fully before waitFor
        // keeps gpg from blocking on a full pipe.
        val p = ProcessBuilder("gpg", "--batch", "--homedir", home.path, *args).redirectError(ProcessBuilder.Redirect.INHERIT).start()
        // Closing stdin right away makes gpg see end of input instead of waiting for input that
        // never comes.
        p.outputStream.close()
        val out = p.inputStream.bufferedReader().readText()
        // A non-zero exit fails with the arguments in the message; nothing is returned in that
        // case.
        check(p.waitFor() == 0) { "gpg ${args.toList()} failed" }
        return out
    }

    @Test
    fun `a PGP public key is saved from the settings, a broken one refused, and the key removed`() {
        val home = Files.createTempDirectory(Path.of("/tmp"), "gpg").toFile() // short: the agent's socket path
        try {
            // An ed25519 signing key with an empty passphrase and no expiry is made in the private
            // home, so the user's own keyring is never touched.
            gpg(home, "--passphrase", "", "--quick-gen-key", "frank <frank@example.invalid>", "ed25519", "sign", "never")
            val key = gpg(home, "--armor", "--export", "frank@example.invalid")
            signedIn("frank") {
                val server = ServerSession("frank", password)
                openFromDrawer("Settings")
                compose.waitForText(app.getString(R.string.settings_pgp_no_key))
                // Read receipts are turned off before the key is added, so the later assertIsOff
                // can show that saving a key leaves the other settings as the server holds them.
                val receipts = compose.onNode(hasText(app.getString(R.string.settings_read_receipts)) and isToggleable())
                receipts.performClick()
                waitUntil("read receipts off on the server") {
                    !server.call("GET", "/api/v2/settings/privacy").getBoolean("send_read_receipts")
                }
                val field = compose.onNode(hasSetTextAction() and hasText(app.getString(R.string.settings_pgp_placeholder)))
                val add = button(app.getString(R.string.settings_pgp_add_key))

                fun paste(text: String, button: SemanticsNodeInteraction) { // the button turns on once the screen shows the text
                    field.performTextReplacement(text)
                    compose.mainClock.advanceTimeBy(200)
                    button.assertIsEnabled()
                }
                // paste fails through assertIsEnabled if the add button has not turned on within
                // 200 ms of virtual time after the text replacement.
                paste(key, add)
                add.performSemanticsAction(SemanticsActions.OnClick)
                waitUntil("the key stored on the server") { server.call("GET", "/api/v1/settings/pgp").getBoolean("has_pgp_key") }
                // gpg's armored output ends with a newline, so the stored key is compared with the
                // trimmed export.
                assertEquals(key.trim(), server.call("GET", "/api/v1/settings/pgp").getString("pgp_public_key"))
                compose.waitForText(app.getString(R.string.settings_pgp_current_key))
                compose.waitForText("Clé PGP enregistrée.")
                receipts.assertIsOff() // the rest of the screen keeps what the server holds

                // A block that is no key is refused by the server, which keeps the key it has.
                val update = button(app.getString(R.string.settings_pgp_update))
                // The body between the armor lines is not a valid public key, so the server must
                // refuse it and keep the stored key unchanged, which the check below confirms.
                paste("-----BEGIN PGP PUBLIC KEY BLOCK-----\n\nbm90IGEga2V5\n-----END PGP PUBLIC KEY BLOCK-----", update)
                update.performSemanticsAction(SemanticsActions.OnClick)
                compose.waitForText("La clé PGP n'est pas une clé publique valide.")
                assertEquals(key.trim(), server.call("GET", "/api/v1/settings/pgp").getString("pgp_public_key"))

                // The first Delete only opens a confirmation. The second Delete is restricted to a
                // node inside the dialog, because the screen's own Delete button is still in the
                // tree.
                button(app.getString(R.string.delete)).performSemanticsAction(SemanticsActions.OnClick)
                compose.waitForText(app.getString(R.string.settings_pgp_remove_message))
                compose.onNode(hasText(app.getString(R.string.delete)) and hasClickAction() and hasAnyAncestor(isDialog()))
                    .performSemanticsAction(SemanticsActions.OnClick)
                compose.waitForText(app.getString(R.string.settings_pgp_no_key))
                assertFalse(server.call("GET", "/api/v1/settings/pgp").getBoolean("has_pgp_key"))
            }
        } finally {
            // Runs in finally, so that the gpg-agent started under home is stopped before the
            // directory is deleted, even when the test fails.
            ProcessBuilder("gpgconf", "--homedir", home.path, "--kill", "all").start().waitFor()
            home.deleteRecursively()
        }
    }

    @Test
    fun `2FA is turned on with the first code after a wrong one, then off with a code`() {
        signedIn("bob") {
            val server = ServerSession("bob", password)
            openFromDrawer("Settings")
            compose.waitForText(app.getString(R.string.settings_2fa_description))
            button(app.getString(R.string.settings_2fa_title)).performSemanticsAction(SemanticsActions.OnClick)
            compose.waitForText(app.getString(R.string.twofactor_status_inactive))
            button(app.getString(R.string.twofactor_enable)).performClick()
            compose.waitForText(app.getString(R.string.twofactor_setup_title))
            // Collects every text from all roots, depth first, and takes the first one made of 32
            // characters from A–Z and 2–7, the base32 alphabet. first throws if the setup screen
            // shows no such text.
            val secret = compose.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap(::texts).first { it.matches(Regex("[A-Z2-7]{32}")) }
            val code = compose.onNode(hasSetTextAction() and hasText(app.getString(R.string.twofactor_verification_code)))
            // The wrong code is picked so that it can never equal the current one: if the current
            // TOTP is "000000", the field gets "111111", and otherwise it gets "000000".
            code.performTextInput(if (ServerSession.totp(secret) == "000000") "111111" else "000000")
            button(app.getString(R.string.twofactor_setup)).performClick()
            compose.waitForText("Code invalide.")
            assertFalse(server.call("GET", "/api/v1/2fa/status").getBoolean("enabled"))

            // The wrong code is replaced rather than appended to. The server computes the TOTP at
            // this moment, so the code is current when it is submitted.
            code.performTextReplacement(ServerSession.totp(secret))
            button(app.getString(R.string.twofactor_setup)).performClick()
            compose.waitForText(app.getString(R.string.twofactor_backup_codes_title))
            assertTrue(server.call("GET", "/api/v1/2fa/status").getBoolean("enabled"))
            // Turning 2FA on also creates the backup codes, and the server reports 8 of them as
            // unused.
            assertEquals(8, server.call("GET", "/api/v1/2fa/status").getInt("remaining_backup_codes"))

            button(app.getString(R.string.twofactor_codes_saved)).performClick()
            compose.waitForText(app.getString(R.string.twofactor_status_active))
            // The field is looked up again because the active-status screen shows a new code field
            // after the backup codes are confirmed.
            compose.onNode(hasSetTextAction() and hasText(app.getString(R.string.twofactor_verification_code)))
                .performTextInput(ServerSession.totp(secret))
            button(app.getString(R.string.twofactor_disable)).performClick()
            compose.waitForText(app.getString(R.string.twofactor_status_inactive))
            assertFalse(server.call("GET", "/api/v1/2fa/status").getBoolean("enabled"))

            // The screen's help action opens the server's help texts for it.
            compose.onNode(hasContentDescription("Help") and hasClickAction()).performClick()
            compose.waitForText("Chaque code de secours remplace une fois un code TOTP.")
        }
    }

    @Test
    fun `the referral page shows the user's code and the account registered with it`() {
        // Filled inside the before block, which runs before the steps block that reads it; dave is
        // registered with carol's code before carol logs in.
        var code = ""
        signedIn("carol", before = {
            code = ServerSession("carol", password).call("GET", "/api/v1/referral").getString("code")
            Accounts.register("dave", password, referralCode = code)
        }) {
            // The drawer label comes from the server's UI config, which here gives "Parrainage".
            openFromDrawer("Parrainage")
            compose.waitForText(code)
            // Exactly one referee is expected, the account registered with the code in the before
            // block.
            compose.waitForText("${app.getString(R.string.referral_referees)}: 1")
        }
    }

    /** An admin, made the operator's way; returns a session of theirs. */
    private fun admin(username: String): ServerSession {
        // The account is registered as a normal client first. The role is then raised through the
        // StandIns "/__role" call, and only after that is a session opened, so the session carries
        // the admin role.
        Accounts.register(username, password)
        StandIns.call("POST", "/__role", JSONObject().put("username", username).put("role", "admin").toString())
        return ServerSession(username, password)
    }

    @Test
    fun `help shows the FAQ an admin wrote, and a support ticket is created encrypted, read and answered`() {
        // The private key stays in the test; only the public half is sent to the server, and the
        // private key is used at the end to read the support copies.
        val (supportPublic, supportPrivate) = NaClCrypto.generateKeyPair()
        signedIn("erin", before = {
            val root = admin("root")
            root.call("POST", "/api/v1/admin/faq", JSONObject().put("category", "Commandes")
                .put("question", "Comment suivre ma commande ?").put("answer", "Depuis la page Commandes."))
            root.call("POST", "/api/v1/admin/faq", JSONObject().put("category", "Commandes")
                .put("question", "Brouillon").put("answer", "Pas encore publié.").put("is_published", false))
            root.call("PUT", "/api/v1/support/key", JSONObject().put("public_key", NaClCrypto.toBase64(supportPublic))
                .put("encrypted_private_key", "sealed-by-the-admin").put("key_nonce", "n").put("key_salt", "s"))
        }) {
            val server = ServerSession("erin", password)
            openFromDrawer("Aide")
            compose.waitForText("Comment suivre ma commande ?")
            // The FAQ entry posted with is_published false must not appear to users.
            assertFalse(compose.shows("Brouillon"))
            button("Comment suivre ma commande ?").performClick()
            compose.waitForText("Depuis la page Commandes.")

            button(app.getString(R.string.support_create_ticket)).performClick()
            compose.waitForText(app.getString(R.string.support_e2e_notice))
            compose.onNode(hasSetTextAction() and hasText(app.getString(R.string.support_subject))).performTextInput("Colis perdu")
            compose.onNode(hasSetTextAction() and hasText(app.getString(R.string.support_message))).performTextInput("Mon colis n'est pas arrivé.")
            button(app.getString(R.string.message_input_send)).performClick()
            // The new ticket opens with the message decrypted from the user's own copy.
            compose.waitForText(app.getString(R.string.support_encrypted_message_placeholder))
            compose.waitForText("Mon colis n'est pas arrivé.")

            compose.onNode(hasSetTextAction() and hasText(app.getString(R.string.support_encrypted_message_placeholder)))
                .performTextInput("Commande 42.")
            // The form's own send button shows until the form has slid away.
            val send = compose.onAllNodes(hasText(app.getString(R.string.send)) and hasClickAction())
            waitUntil("the ticket's screen alone") { send.fetchSemanticsNodes().size == 1 }
            send.onFirst().performSemanticsAction(SemanticsActions.OnClick)

            // erin has made only this one ticket, so it is taken at index 0.
            val ticket = server.call("GET", "/api/v1/support/tickets").getJSONArray("tickets").getJSONObject(0)
            assertEquals("Colis perdu", ticket.getString("subject"))
            // What the server holds is sealed; the support key opens the support's copies.
            val support = ServerSession("root", password)
            fun messages() = support.call("GET", "/api/v1/support/tickets/${ticket.getString("id")}/messages").getJSONArray("messages")
            // Two messages are expected: the opening message from the form and the reply typed on
            // the ticket screen.
            waitUntil("the reply stored") { messages().length() == 2 }
            val sealed = messages()
            // Each message is opened with its support-side ciphertext, nonce and ephemeral public
            // key together with the support private key; the result must match both plaintexts, in
            // the server's order.
            val read = (0 until sealed.length()).map { sealed.getJSONObject(it) }.map {
                NaClCrypto.decryptMessageEphemeral(NaClCrypto.fromBase64(it.getString("ciphertext_admin")),
                    NaClCrypto.fromBase64(it.getString("nonce_admin")),
                    NaClCrypto.fromBase64(it.getString("ephemeral_public_key_admin")), supportPrivate)
            }
            assertEquals(listOf("Mon colis n'est pas arrivé.", "Commande 42."), read)
        }
    }

    /**
     * Pre-order walk: a node's own Text values come first, then its children's texts, recursively
     * down the whole tree.
     */
    private fun texts(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) + node.children.flatMap(::texts)
}
