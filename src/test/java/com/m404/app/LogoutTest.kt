package com.m404.app

import android.app.Application
import android.webkit.CookieManager
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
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
            compose.skipToLogin(app)
            Accounts.register("alice", "correct horse battery")
            compose.logIn(app, "alice", "correct horse battery")
            compose.waitForText(app.getString(R.string.messaging_no_conversations), 20_000)
            val cookie = CookieManager.getInstance().getCookie(Constants.BASE_URL)
            assertEquals(200, uiConfigStatus(cookie))

            compose.logOut(app)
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
