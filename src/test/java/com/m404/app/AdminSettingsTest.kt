/*
 * A Robolectric test of the admin platform settings form. It first saves a commission rate of 5,
 * which is refused, then saves 0.1 with maintenance on and a message. It checks the result through
 * the admin settings endpoint and through a plain user's FAQ request. Finally it switches
 * maintenance off again; tearDown also forces it off so that no later test starts in maintenance.
 */
package com.m404.app

import android.app.Application
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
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
class AdminSettingsTest {
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(effectContext = StandardTestDispatcher())
    /**
     * Read anew from each test's Robolectric application.
     */
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val password = "correct horse battery"

    companion object {
        /**
         * Once per class: the key store replacement and the market server start before any
         * activity.
         */
        @JvmStatic @BeforeClass fun standIns() {
            AndroidKeyStoreStandIn.install()
            StandIns.startMarket()
        }
    }

    /**
     * Turns maintenance off on the server even if the test failed midway, then stops the
     * TorManager singleton.
     */
    @After fun tearDown() {
        StandIns.call("POST", "/__maintenance", "{\"on\":false}")
        TorManager.getInstance(app).stop()
    }

    /**
     * Taps the single node that shows this text and can be clicked; onNode fails if none or
     * several match.
     */
    private fun click(text: String) = compose.onNode(hasText(text) and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)

    /**
     * The editable field matched by its label text from the given string resource.
     */
    private fun field(label: Int) = compose.onNode(hasSetTextAction() and hasText(app.getString(label)))

    @Test
    fun `an admin puts the server in maintenance (a commission over 1 is refused), users get its message, the admin still works`() {
        StandIns.call("POST", "/__reset")
        StandIns.installTor(app)
        ActivityScenario.launch(MainActivity::class.java).use {
            StandIns.runStartedServices(app)
            compose.skipToLogin(app)
            Accounts.register("root", password)
            Accounts.register("carl", password)
            StandIns.call("POST", "/__role", """{"username": "root", "role": "admin"}""")
            val root = ServerSession("root", password)
            val carl = ServerSession("carl", password)
            compose.logIn(app, "root", password)
            compose.waitForText(app.getString(R.string.admin_dashboard_active_users_24h), 20_000)

            compose.openAdminEntry("Platform settings")
            compose.waitForText(app.getString(R.string.admin_settings_maintenance_mode))
            // Replacing, not appending, so the field holds exactly 5, which lies outside the
            // accepted range of 0 to 1.
            field(R.string.admin_settings_commission_rate).performTextReplacement("5")
            // onNode requires exactly one toggleable node, the maintenance switch; this tap turns
            // it on.
            compose.onNode(isToggleable()).performSemanticsAction(SemanticsActions.OnClick)
            field(R.string.admin_settings_maintenance_message).performTextInput("Back at noon.")
            click(app.getString(R.string.save))
            // The refused save must change nothing, so maintenance is still off on the server even
            // though the switch is on in the form.
            compose.waitForText("Le taux de commission doit etre entre 0 et 1")
            assertFalse(root.call("GET", "/api/v1/admin/settings").getJSONObject("settings").getBoolean("maintenance_mode"))

            // 0.1 is inside 0 to 1; the switch and message are still set in the form, so this save
            // stores all three.
            field(R.string.admin_settings_commission_rate).performTextReplacement("0.1")
            click(app.getString(R.string.save))
            compose.waitForText("Paramètres enregistrés.")
            // While maintenance is on, a plain user's FAQ request carries the admin's message.
            assertEquals("Back at noon.", carl.call("GET", "/api/v1/faq").getString("message"))
            val settings = root.call("GET", "/api/v1/admin/settings").getJSONObject("settings")
            assertTrue(settings.getBoolean("maintenance_mode"))
            // A 1e-9 tolerance, since 0.1 does not come back exact as a double.
            assertEquals(0.1, settings.getDouble("commission_rate"), 1e-9)

            // The second tap turns maintenance off again; the save is asynchronous, so carl's FAQ
            // replies are polled until the message key is gone.
            compose.onNode(isToggleable()).performSemanticsAction(SemanticsActions.OnClick)
            click(app.getString(R.string.save))
            awaitMain { !carl.call("GET", "/api/v1/faq").has("message") }
        }
    }
}
