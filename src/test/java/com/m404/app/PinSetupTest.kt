/*
 * Walks the PIN setup screens as a user would. Logging in through the form brings up an invitation
 * to set a PIN. It leads through the protect, choose and confirm screens, a skipped duress step
 * and a summary, then activation. The lock must show at once and open with the PIN. On a second
 * launch, a wrong PIN must show the attempts left and raise the failure counter, and the right one
 * must reset it and bring the user back.
 */
package com.m404.app

import android.app.Application
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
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
class PinSetupTest {
    // The PIN logins go on after withContext(Dispatchers.IO); a queued effect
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
    /**
     * Each digit is pressed through the OnClick semantics action on the key that shows it.
     */
    private fun enter(code: String) = code.forEach { button(it.toString()).performSemanticsAction(SemanticsActions.OnClick) }
    private val pinManager get() = MarketplaceApp.instance.pinManager
    /**
     * The expected error is a fixed French line, a line break, then the attempts-left string
     * formatted with left.
     */
    private fun wrongPin(left: Int) = "Code PIN incorrect\n" + app.getString(R.string.pin_remaining_attempts, left)

    @Test
    fun `a PIN set after log-in is asked for at once and at the next start, a wrong one is refused and counted`() {
        StandIns.installTor(app)
        ActivityScenario.launch(MainActivity::class.java).use {
            StandIns.runStartedServices(app)
            compose.skipToLogin(app)
            Accounts.register("paul", "correct horse battery")
            // The form is filled and submitted by hand here, and the PIN invitation is awaited
            // after it.
            compose.onNode(hasSetTextAction() and hasText(app.getString(R.string.login_username))).performTextInput("paul")
            compose.onNode(hasSetTextAction() and hasText(app.getString(R.string.login_password))).performTextInput("correct horse battery")
            button(R.string.login_button).performSemanticsAction(SemanticsActions.OnClick)
            compose.waitForText(app.getString(R.string.pin_invitation_title), 30_000)
            // The invitation's button opens the first setup screen, which has a button with the
            // same label.
            button(R.string.pin_setup_configure).performSemanticsAction(SemanticsActions.OnClick)
            compose.waitForText(app.getString(R.string.pin_setup_protect_account))
            compose.waitForOnly(app.getString(R.string.pin_setup_configure)) // the invitation's button is gone
            // Now the only button with that label, so this click reaches the setup screen's own
            // button.
            button(R.string.pin_setup_configure).performSemanticsAction(SemanticsActions.OnClick)
            compose.waitForText(app.getString(R.string.pin_setup_choose_pin))
            // The same PIN is typed on the choose screen and then on the confirm screen.
            enter("123456")
            compose.waitForText(app.getString(R.string.pin_setup_confirm_pin))
            enter("123456")
            compose.waitForText(app.getString(R.string.pin_setup_duress_title))
            // Skipping the duress code leads to the summary with the activate button.
            button(R.string.pin_setup_skip_step).performSemanticsAction(SemanticsActions.OnClick)
            compose.waitForText(app.getString(R.string.pin_setup_activate))
            // Back from the summary of a skipped duress code is its entry again, skipped once more.
            compose.onNode(hasContentDescription(app.getString(R.string.back)) and hasClickAction())
                .performSemanticsAction(SemanticsActions.OnClick)
            compose.waitForText(app.getString(R.string.pin_setup_duress_title))
            button(R.string.pin_setup_skip_step).performSemanticsAction(SemanticsActions.OnClick)
            compose.waitForText(app.getString(R.string.pin_setup_activate))
            button(R.string.pin_setup_activate).performSemanticsAction(SemanticsActions.OnClick)
            // The new PIN is asked for at once (the lock shows as soon as a PIN is on).
            compose.waitForText(app.getString(R.string.pin_enter_title), 30_000)
            assertTrue(pinManager.isPinEnabled())
            enter("123456")
            compose.waitForText(app.getString(R.string.messaging_no_conversations), 30_000)
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            StandIns.runStartedServices(app)
            compose.waitForText(app.getString(R.string.pin_enter_title))
            enter("111111")
            // One wrong PIN leaves 4 attempts and counts 1 failure.
            compose.waitForText(wrongPin(4))
            assertEquals(1, pinManager.getFailedAttempts())
            enter("123456")
            compose.waitForText(app.getString(R.string.messaging_no_conversations), 30_000)
            // The right PIN resets the counter and signs in the user stored with it.
            assertEquals(0, pinManager.getFailedAttempts())
            assertEquals("paul", MarketplaceApp.instance.uiConfigManager.config.value?.user?.username)
        }
    }
}
