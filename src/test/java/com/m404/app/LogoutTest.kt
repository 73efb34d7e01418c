package com.m404.app

import android.app.Application
import android.webkit.CookieManager
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.m404.app.util.Constants
import com.m404.stubs.AndroidKeyStoreStandIn
import com.m404.stubs.StandIns
import java.net.HttpURLConnection
import kotlinx.coroutines.test.StandardTestDispatcher
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LogoutTest {
    // The drawer's logout goes on after withContext(Dispatchers.IO); a device resumes it on the main
    // thread, which the test's default (unconfined) effect dispatcher does not: a queued one does.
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

    private fun field(label: Int) = compose.onNode(hasSetTextAction() and hasText(app.getString(label)))
    private fun button(text: String) = compose.onNode(hasText(text) and hasClickAction())

    /** The status the stand-in gives to the UI config asked for with [cookie], as the app asks for it. */
    private fun uiConfigStatus(cookie: String): Int {
        val conn = URL("http://${StandIns.marketAddr}/api/v1/app/ui-config").openConnection() as HttpURLConnection
        conn.setRequestProperty("Cookie", cookie)
        return conn.responseCode
    }

    @Test
    fun `log out from the drawer ends the server session, shows login, and a later start goes to login`() {
        StandIns.installTor(app)
        ActivityScenario.launch(MainActivity::class.java).use {
            StandIns.runStartedServices(app)
            compose.waitForText(app.getString(R.string.onboarding_skip))
            compose.onNodeWithText(app.getString(R.string.onboarding_skip)).performClick()
            compose.waitForText(app.getString(R.string.login_button))
            Accounts.register("alice", "correct horse battery")
            field(R.string.login_username).performTextInput("alice")
            field(R.string.login_password).performTextInput("correct horse battery")
            button(app.getString(R.string.login_button)).performClick()
            compose.waitForText(app.getString(R.string.pin_invitation_title))
            compose.onNodeWithText(app.getString(R.string.pin_invitation_later)).performClick()
            compose.waitForText(app.getString(R.string.messaging_no_conversations), 20_000)
            val cookie = CookieManager.getInstance().getCookie(Constants.BASE_URL)
            assertEquals(200, uiConfigStatus(cookie))

            button("Menu").performClick()
            compose.mainClock.advanceTimeBy(1_000) // the drawer slides open
            button(app.getString(R.string.sidebar_logout)).performClick()
            // The drawer and the signed-out redirect both open login.
            compose.waitForOnly(app.getString(R.string.login_username))
            field(R.string.login_username).assertExists()
            assertFalse(MarketplaceApp.instance.uiConfigManager.isAuthenticated.value)
            assertEquals(401, uiConfigStatus(cookie))
        }
        // The next start is signed out and, past onboarding once, goes straight to login.
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText(app.getString(R.string.login_button))
            assertFalse(compose.shows(app.getString(R.string.onboarding_skip)))
            assertFalse(compose.shows(app.getString(R.string.messaging_no_conversations)))
        }
    }
}
