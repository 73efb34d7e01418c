/*
 * Runs the PGP password recovery from the login screen against the market that StandIns starts
 * once for the class, with a gpg process acting for bob in a temporary home. The test registers
 * bob, makes a signing key, saves its armored public key to his account, then walks the recovery
 * screens: username, challenge, clear-signed reply, new password, and a login with that password.
 * After each test Tor stops, gpg's processes for the home are killed and the home is deleted.
 */
package com.m404.app

import android.app.Application
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.m404.stubs.AndroidKeyStoreStandIn
import com.m404.stubs.StandIns
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PgpRecoveryTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    // Bob's own gpg home, kept short for the agent's socket path.
    private val home: File = Files.createTempDirectory(Path.of("/tmp"), "gpg").toFile()

    companion object {
        @JvmStatic @BeforeClass fun standIns() {
            AndroidKeyStoreStandIn.install()
            StandIns.startMarket()
        }
    }

    @After fun stop() {
        TorManager.getInstance(app).stop()
        // gpgconf ends the agent started for this home, and waitFor blocks until that is done, so
        // the directory is deleted only after it.
        ProcessBuilder("gpgconf", "--homedir", home.path, "--kill", "all").start().waitFor()
        home.deleteRecursively()
    }

    /** Runs Debian's gpg in Bob's home, as he would in a terminal; returns what it prints. */
    private fun gpg(vararg args: String, input: String = ""): String {
        // --batch keeps gpg from prompting; its errors go to the test's own output and only
        // standard output is returned.
        val p = ProcessBuilder("gpg", "--batch", "--homedir", home.path, *args)
            .redirectError(ProcessBuilder.Redirect.INHERIT).start()
        // The input is written and the stream closed before reading, so gpg sees the end of its
        // input; with the empty default it gets nothing.
        p.outputStream.use { it.write(input.toByteArray()) }
        val out = p.inputStream.bufferedReader().readText()
        // A non-zero exit fails the test, naming the arguments in the message.
        check(p.waitFor() == 0) { "gpg ${args.toList()} failed" }
        return out
    }

    private fun field(label: Int) = compose.onNode(hasSetTextAction() and hasText(app.getString(label)))
    private fun button(label: Int) = compose.onNode(hasText(app.getString(label)) and hasClickAction())

    /** Waits for a screen after a navigation and lets the one before fade out (they share labels). */
    private fun waitForScreen(text: Int) {
        compose.waitForText(app.getString(text))
        // One second of the compose clock lets the earlier screen fade away, so field and button
        // lookups match only the new screen's nodes.
        compose.mainClock.advanceTimeBy(1_000)
    }

    @Test
    fun `a forgotten password is reset by signing the server's challenge with the account's PGP key`() {
        StandIns.installTor(app)
        ActivityScenario.launch(MainActivity::class.java).use {
            StandIns.runStartedServices(app)
            compose.waitForText(app.getString(R.string.onboarding_skip))
            compose.onNodeWithText(app.getString(R.string.onboarding_skip)).performClick()
            compose.waitForText(app.getString(R.string.login_forgot_password))
            Accounts.register("bob", "old password 123")
            // The empty passphrase leaves the key unprotected, so later batch signing needs no
            // prompt; the key is ed25519, for signing only, and never expires.
            gpg("--passphrase", "", "--quick-gen-key", "bob <bob@example.invalid>", "ed25519", "sign", "never")
            val key = gpg("--armor", "--export", "bob@example.invalid")
            // The key is saved with bob's old password; if success is not true, the assertion
            // message shows the server's whole reply.
            val saved = ServerSession("bob", "old password 123").call("PUT", "/api/v1/settings/pgp", JSONObject().put("pgp_public_key", key))
            assertTrue(saved.toString(), saved.optBoolean("success"))

            compose.onNodeWithText(app.getString(R.string.login_forgot_password)).performClick()
            waitForScreen(R.string.pgp_recovery_username_instruction)
            field(R.string.pgp_recovery_username_label).performTextInput("bob")
            button(R.string.pgp_recovery_continue).performClick()
            compose.waitForText(app.getString(R.string.pgp_recovery_challenge_to_sign))
            // The challenge node is found by the start of its text, and its Text entries are
            // joined into one string so the whole challenge is signed as shown.
            val challenge = compose.onNode(hasText("Account recovery for bob", substring = true)).fetchSemanticsNode()
                .config[SemanticsProperties.Text].joinToString("") { it.text }

            // --clearsign returns the challenge and its signature in one armored block, which goes
            // into the signature field as typed text.
            field(R.string.pgp_recovery_signature_label).performTextInput(gpg("--clearsign", input = challenge))
            button(R.string.pgp_recovery_verify).performClick()
            compose.waitForText(app.getString(R.string.pgp_recovery_new_password_instruction))
            field(R.string.pgp_recovery_new_password_label).performTextInput("new password 456")
            field(R.string.pgp_recovery_confirm_password_label).performTextInput("new password 456")
            button(R.string.pgp_recovery_reset).performClick()
            // The confirmation is matched by its literal French text, not through a string
            // resource.
            compose.waitForText("Mot de passe réinitialisé. Vous pouvez vous connecter.")
            button(R.string.pgp_recovery_login).performClick()

            waitForScreen(R.string.login_forgot_password)
            field(R.string.login_username).performTextInput("bob")
            field(R.string.login_password).performTextInput("new password 456")
            button(R.string.login_button).performClick()
            // The PIN invitation shows only after a login, so reaching it proves the new password
            // was accepted.
            compose.waitForText(app.getString(R.string.pin_invitation_title))
        }
    }
}
