/*
 * Checks what happens when the duress code is entered while the server refuses requests. The first
 * launch registers and signs in alice, then sets a PIN and a duress code through the app's
 * PinManager. The second launch opens on the PIN screen. Maintenance is then switched on for POST,
 * and the duress digits are tapped on the keypad. The error screen must appear with the app left
 * unauthenticated, and Retry must lead to the login form. tearDown switches maintenance off again,
 * because the market is started once for the whole class.
 */
package com.m404.app

import android.app.Application
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.m404.stubs.AndroidKeyStoreStandIn
import com.m404.stubs.StandIns
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServiceUnavailableTest {
    // The duress login navigates after withContext(Dispatchers.IO); a queued effect dispatcher
    // resumes it on the main thread as a device does.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(effectContext = StandardTestDispatcher())
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    companion object {
        @JvmStatic @BeforeClass fun standIns() {
            AndroidKeyStoreStandIn.install()
            StandIns.startMarket()
        }
    }

    /**
     * This runs even after a failure, so the server shared by the class is not left refusing
     * POSTs.
     */
    @After fun tearDown() {
        StandIns.call("POST", "/__maintenance", "{\"on\":false}")
        TorManager.getInstance(app).stop()
    }

    private fun field(label: Int) = compose.onNode(hasSetTextAction() and hasText(app.getString(label)))
    /**
     * Takes the raw text rather than a resource id, so a keypad digit such as "6" can be matched.
     */
    private fun button(text: String) = compose.onNode(hasText(text) and hasClickAction())

    @Test
    fun `a duress login the server refuses as down shows the unavailable screen, and Retry opens login`() {
        StandIns.installTor(app)
        ActivityScenario.launch(MainActivity::class.java).use {
            StandIns.runStartedServices(app)
            compose.skipToLogin(app)
            Accounts.register("alice", "correct horse battery")
            compose.logIn(app, "alice", "correct horse battery")
            // Waiting for the empty conversations list confirms the log-in ended before the PIN is
            // set.
            compose.waitForText(app.getString(R.string.messaging_no_conversations), 20_000)
            // The PIN and the duress code are set with the app's PinManager, as its setup screen would.
            check(MarketplaceApp.instance.pinManager.setupPin("123456", "654321", "alice", "correct horse battery"))
        }
        // A new launch of the same app state; with a PIN set, it opens on the PIN entry screen.
        ActivityScenario.launch(MainActivity::class.java).use {
            StandIns.runStartedServices(app)
            compose.waitForText(app.getString(R.string.pin_enter_title))
            // Switched on only after the PIN screen shows, and only for POST, so the launch itself
            // is not refused.
            StandIns.call("POST", "/__maintenance", "{\"on\":true,\"methods\":[\"POST\"]}")
            "654321".forEach { button(it.toString()).performClick() }
            compose.waitForText(app.getString(R.string.error_server_title))
            compose.onNodeWithText(app.getString(R.string.error_server_desc)).assertExists()
            // The refused duress log-in must leave the app unauthenticated.
            assertFalse(MarketplaceApp.instance.uiConfigManager.isAuthenticated.value)

            button(app.getString(R.string.retry)).performClick()
            compose.waitForText(app.getString(R.string.login_button))
            // The login form's username field confirms that Retry reached the form and not just a
            // screen with a similar title.
            field(R.string.login_username).assertExists()
        }
    }
}
