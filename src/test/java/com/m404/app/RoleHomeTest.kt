/*
 * Checks that signing in sends each role to its own home. Within a single launch it signs in as an
 * admin, a vendor and a grossiste in turn, with a log-out between them, and waits each time for
 * text that only that home shows. A second launch, without signing in again, must open on the last
 * user's dashboard. The accounts are created over HTTP once the login screen is up, and the admin
 * role is granted through a separate server call. Key store and market setup run once per class,
 * and Tor is stopped after each test.
 */
package com.m404.app

import android.app.Application
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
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
class RoleHomeTest {
    // The drawer's logout goes on after withContext(Dispatchers.IO): see LogoutTest.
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

    @Test
    fun `a log-in goes on to the role's home, again after a log-out, and the next start opens the role's dashboard`() {
        val password = "correct horse battery"
        StandIns.installTor(app)
        ActivityScenario.launch(MainActivity::class.java).use {
            StandIns.runStartedServices(app)
            compose.skipToLogin(app)
            // The accounts are created only after skipToLogin has taken the app past onboarding.
            Accounts.register("vera", password, "vendor")
            Accounts.register("gus", password, "grossiste")
            // Called without a role argument, so root starts with the default role until the call
            // below changes it.
            Accounts.register("root", password)
            // Admins are not registered: the server's operator gives the role.
            StandIns.call("POST", "/__role", """{"username": "root", "role": "admin"}""")

            compose.logIn(app, "root", password)
            // The admin's home is told apart by its formatted users subtitle; the text only
            // matches when the admin dashboard has loaded its figures.
            compose.waitForText(app.getString(R.string.admin_dashboard_users_subtitle, 3, 1, 1), 20_000)
            // Each log-out returns to the login screen, so the next logIn starts from the form.
            compose.logOut(app)
            compose.logIn(app, "vera", password)
            compose.waitForText(app.getString(R.string.vendor_dashboard_no_shop), 20_000)
            compose.logOut(app)
            compose.logIn(app, "gus", password)
            compose.waitForText(app.getString(R.string.grossiste_no_shop), 20_000)
            compose.mainClock.advanceTimeBy(1_000) // the conversations list slides out
            // The grossiste's home must have replaced the conversations list, so the list's
            // empty-state text has to be gone.
            assertFalse(compose.shows(app.getString(R.string.messaging_no_conversations)))
        }
        // The second launch neither signs in nor runs the started services; the session kept from
        // the last log-in decides the first screen.
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText(app.getString(R.string.grossiste_no_shop))
        }
    }
}
