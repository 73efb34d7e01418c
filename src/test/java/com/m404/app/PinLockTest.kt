package com.m404.app

import android.app.Application
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.m404.app.security.AccountManager
import com.m404.stubs.AndroidKeyStoreStandIn
import com.m404.stubs.StandIns
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PinLockTest {
    // The PIN and duress logins go on after withContext(Dispatchers.IO); a queued effect
    // dispatcher resumes them on the main thread as a device does.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(effectContext = StandardTestDispatcher())
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    companion object {
        @JvmStatic @BeforeClass fun standIns() {
            AndroidKeyStoreStandIn.install()
            StandIns.startMarket()
        }
    }

    @After fun stopTor() = TorManager.getInstance(app).stop()

    private fun button(text: String) = compose.onNode(hasText(text) and hasClickAction())
    private fun button(text: Int) = button(app.getString(text))
    private fun enter(code: String) = code.forEach { button(it.toString()).performClick() }
    /**
     * Read on each use, so it follows the running app's MarketplaceApp.instance.
     */
    private val pinManager get() = MarketplaceApp.instance.pinManager
    @Test
    fun `the duress PIN wipes the data and logs into the account, asking its 2FA code`() {
        // Tor is installed before the activity starts; runStartedServices then runs the services
        // that launch started.
        StandIns.installTor(app)
        ActivityScenario.launch(MainActivity::class.java).use {
            StandIns.runStartedServices(app)
            compose.skipToLogin(app)
            Accounts.register("dana", "correct horse battery")
            compose.logIn(app, "dana", "correct horse battery")
            compose.waitForText(app.getString(R.string.messaging_no_conversations), 20_000)
            // The PIN and the duress code are set with the app's PinManager, as its setup screen would.
            check(pinManager.setupPin("123456", "654321", "dana", "correct horse battery"))
        }
        // Enabled through a separate server session after the PIN was set; the returned secret
        // lets the test compute the current code.
        val secret = ServerSession("dana", "correct horse battery").enable2fa()
        ActivityScenario.launch(MainActivity::class.java).use {
            StandIns.runStartedServices(app)
            compose.waitForText(app.getString(R.string.pin_enter_title))
            // The duress code, not the PIN.
            enter("654321")
            compose.waitForText(app.getString(R.string.login_2fa_title), 30_000)
            val code = compose.onNode(hasSetTextAction() and hasText(app.getString(R.string.login_2fa_code)))
            // Each digit of the current code is shifted up by one, modulo 10, so 123456 becomes
            // 234567 and a 9 becomes 0; every digit differs, so this code is always wrong.
            code.performTextInput(ServerSession.totp(secret).map { '0' + (it - '0' + 1) % 10 }.joinToString(""))
            button(R.string.login_2fa_verify).performClick()
            compose.waitForText("Code invalide.")
            // Replacement clears the wrong code first, which performTextInput would only have
            // added to.
            code.performTextReplacement(ServerSession.totp(secret))
            button(R.string.login_2fa_verify).performClick()
            // The keys of the account are not restored by the duress login: the list asks for them.
            compose.waitForText(app.getString(R.string.key_unlock_title), 30_000)
            assertEquals("dana", MarketplaceApp.instance.uiConfigManager.config.value?.user?.username)
            // The duress code is now the PIN, its own entry and the stored accounts are gone.
            assertTrue(pinManager.isDuressModeActive())
            assertFalse(pinManager.hasDuressCode())
            assertTrue(AccountManager.accounts.value.isEmpty())
        }
    }
}
