/*
 * Checks the wipe after repeated wrong PINs. A first launch registers "wanda" and sets a PIN and a
 * duress code. A second launch types a wrong PIN five times at the lock. The first four errors
 * must show 4 down to 1 attempts left. The fifth must bring back the login form, with no PIN, no
 * duress code, no stored accounts and no signed-in user.
 */
package com.m404.app

import android.app.Application
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.m404.app.security.AccountManager
import com.m404.stubs.AndroidKeyStoreStandIn
import com.m404.stubs.StandIns
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PinWipeTest {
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

    private fun enter(code: String) = code.forEach {
        compose.onNode(hasText(it.toString()) and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
    }
    private fun wrongPin(left: Int) = "Code PIN incorrect\n" + app.getString(R.string.pin_remaining_attempts, left)

    @Test
    fun `five wrong PINs at the lock screen wipe the app back to the login form`() {
        StandIns.installTor(app)
        ActivityScenario.launch(MainActivity::class.java).use {
            StandIns.runStartedServices(app)
            compose.skipToLogin(app)
            Accounts.register("wanda", "correct horse battery")
            compose.logIn(app, "wanda", "correct horse battery")
            compose.waitForText(app.getString(R.string.messaging_no_conversations), 20_000)
            // A duress code is set too, so the test can check that the wipe removes it as well.
            check(MarketplaceApp.instance.pinManager.setupPin("123456", "654321", "wanda", "correct horse battery"))
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            StandIns.runStartedServices(app)
            compose.waitForText(app.getString(R.string.pin_enter_title))
            // Each wrong entry must show the attempts left, counting from 4 down to 1.
            for (left in 4 downTo 1) {
                enter("111111")
                compose.waitForText(wrongPin(left))
            }
            // The fifth wrong entry awaits no message, only the login form.
            enter("111111")
            // The username field marks the login form.
            compose.waitForText(app.getString(R.string.login_username), 30_000)
            val pinManager = MarketplaceApp.instance.pinManager
            assertFalse(pinManager.isPinEnabled())
            assertFalse(pinManager.hasDuressCode())
            assertTrue(AccountManager.accounts.value.isEmpty())
            assertNull(MarketplaceApp.instance.uiConfigManager.config.value?.user)
        }
    }
}
