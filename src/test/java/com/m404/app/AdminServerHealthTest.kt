/*
 * A Robolectric test that registers an admin, logs it into MainActivity and opens the
 * server-health screen. It scrolls the lazy list to reach the service rows and the session count.
 * It then compares the screen with the server-health endpoint, read afterwards over a fresh
 * session, which adds one to the sessions the app displayed.
 */
package com.m404.app

import android.app.Application
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performScrollToIndex
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.m404.stubs.AndroidKeyStoreStandIn
import com.m404.stubs.StandIns
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdminServerHealthTest {
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(effectContext = StandardTestDispatcher())
    /**
     * A getter, so it is read anew in each test's Robolectric run.
     */
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val password = "correct horse battery"

    companion object {
        /**
         * Runs once before any test so the key store replacement and market server are ready.
         */
        @JvmStatic @BeforeClass fun standIns() {
            AndroidKeyStoreStandIn.install()
            StandIns.startMarket()
        }
    }

    /**
     * Stops the TorManager singleton between tests.
     */
    @After fun stopTor() = TorManager.getInstance(app).stop()

    @Test
    fun `an admin reads the server's health (Tor up, no database nor health check, the signed-in sessions)`() {
        // A fresh server, so only root's sessions count toward the active total.
        StandIns.call("POST", "/__reset")
        StandIns.installTor(app)
        ActivityScenario.launch(MainActivity::class.java).use {
            StandIns.runStartedServices(app)
            compose.skipToLogin(app)
            Accounts.register("root", password)
            // The health screen is under the admin menu, so root must be an admin before logging
            // in.
            StandIns.call("POST", "/__role", """{"username": "root", "role": "admin"}""")
            compose.logIn(app, "root", password)
            compose.waitForText(app.getString(R.string.admin_dashboard_active_users_24h), 20_000)

            compose.openAdminEntry("Server health")
            compose.waitForText(app.getString(R.string.admin_server_health_load_average))
            // Rows beyond the first screen are composed only when scrolled to, so waitForText
            // could not find Tor or PostgreSQL without this scroll.
            compose.onNode(hasScrollToIndexAction()).performScrollToIndex(5)
            compose.waitForText("Tor")
            compose.waitForText("PostgreSQL")
            compose.waitForText(app.getString(R.string.admin_server_health_status_ko)) // no database behind the stand-in
            // The active sessions row sits further down and needs a second scroll.
            compose.onNode(hasScrollToIndexAction()).performScrollToIndex(13)
            compose.waitForText(app.getString(R.string.admin_server_health_active_sessions))
            // This login opens one more session on the server after the screen already read its
            // count.
            val health = ServerSession("root", password).call("GET", "/api/v1/admin/server-health")
            // The Tor service has to report ok even though the database row shows the ko status.
            assertTrue(health.getJSONObject("services").getJSONObject("tor").getString("status") == "ok")
            // The sessions the app showed: the app's own and the registration's, before this test's own session.
            compose.waitForText((health.getJSONObject("application").getInt("active_sessions") - 1).toString())
        }
    }
}
