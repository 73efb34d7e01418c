/*
 * Logs in through the UI as a user whose 2FA was enabled on the server. After the password, the
 * screen asks for a TOTP code. A deliberately wrong code must bring the refusal text. Replacing it
 * with the current code leads to the PIN offer, then the empty conversation list. The final check
 * reads the logged-in username from the app's UI config.
 */
package com.m404.app

import android.app.Application
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.m404.stubs.AndroidKeyStoreStandIn
import com.m404.stubs.StandIns
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TwoFactorLoginTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    companion object {
        @JvmStatic @BeforeClass fun standIns() {
            AndroidKeyStoreStandIn.install()
            StandIns.startMarket()
        }
    }

    @After fun stopTor() = TorManager.getInstance(app).stop()

    private fun field(label: Int) = compose.onNode(hasSetTextAction() and hasText(app.getString(label)))
    private fun button(text: Int) = compose.onNode(hasText(app.getString(text)) and hasClickAction())

    @Test
    fun `a user with 2FA is asked for the code, a wrong code is refused, the right one logs in`() {
        StandIns.installTor(app)
        ActivityScenario.launch(MainActivity::class.java).use {
            StandIns.runStartedServices(app)
            compose.skipToLogin(app)
            Accounts.register("bob", "correct horse battery")
            // Registers bob and turns 2FA on through a server session, keeping the secret so codes
            // can be computed locally.
            val secret = ServerSession("bob", "correct horse battery").enable2fa()

            field(R.string.login_username).performTextInput("bob")
            field(R.string.login_password).performTextInput("correct horse battery")
            button(R.string.login_button).performClick()
            compose.waitForText(app.getString(R.string.login_2fa_title))
            compose.waitForText(app.getString(R.string.login_2fa_hint))

            // A code that is not the current one: each digit shifted by one.
            val wrong = ServerSession.totp(secret).map { '0' + (it - '0' + 1) % 10 }.joinToString("")
            // For instance 123459 becomes 234560, so every digit differs from the code computed at
            // that moment.
            field(R.string.login_2fa_code).performTextInput(wrong)
            button(R.string.login_2fa_verify).performClick()
            compose.waitForText("Code invalide.")

            // Replacement clears the wrong code first, since typing would append to it. The code
            // is computed again here, so a time step passing since the wrong one does not matter.
            field(R.string.login_2fa_code).performTextReplacement(ServerSession.totp(secret))
            button(R.string.login_2fa_verify).performClick()
            compose.waitForText(app.getString(R.string.pin_invitation_title))
            compose.onNodeWithText(app.getString(R.string.pin_invitation_later)).performClick()
            compose.waitForText(app.getString(R.string.messaging_no_conversations), 20_000)
            assertEquals("bob", MarketplaceApp.instance.uiConfigManager.config.value?.user?.username)
        }
    }
}
