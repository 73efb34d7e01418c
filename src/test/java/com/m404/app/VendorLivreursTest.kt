/*
 * Covers the vendor's courier screen, opened from the dashboard's drivers entry: creating a
 * courier through the form, and two refusals, one caught by the form itself and one returned by
 * the server. Each test registers its own vendor and shop through server calls once the login
 * screen is reached, then logs in through the UI. A ServerSession for that vendor reads the
 * courier list, so every UI step is checked against what the server holds. Tor is stopped after
 * each test.
 */
package com.m404.app

import android.app.Application
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.m404.stubs.AndroidKeyStoreStandIn
import com.m404.stubs.StandIns
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VendorLivreursTest {
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(effectContext = StandardTestDispatcher())
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val password = "correct horse battery"

    companion object {
        @JvmStatic @BeforeClass fun standIns() {
            AndroidKeyStoreStandIn.install()
            StandIns.startMarket()
        }
    }

    @After fun stopTor() = TorManager.getInstance(app).stop()

    /**
     * Clicks the first clickable node carrying the string, so plain text with the same wording is
     * never chosen; the click fails if no clickable node matches.
     */
    private fun tap(text: Int) = compose.onAllNodes(hasText(app.getString(text)) and hasClickAction())[0].performSemanticsAction(SemanticsActions.OnClick)
    /** Types into a field, then lets a frame pass so that the form's button sees the new value. */
    private fun type(label: Int, text: String) {
        compose.onNode(hasSetTextAction() and hasText(app.getString(label))).performTextInput(text)
        compose.mainClock.advanceTimeBy(500)
    }
    /**
     * Waits up to 30 s for the text, then gives the screen another second of main-clock time so
     * transitions end before the next step acts.
     */
    private fun waitForScreen(text: String) {
        compose.waitForText(text, 30_000)
        compose.mainClock.advanceTimeBy(1_000)
    }
    private fun until(what: String, check: () -> Boolean) = compose.advanceUntil(what, check)

    @Test
    fun `a vendor creates a courier from the dashboard, the display name being required, then deactivates it`() {
        StandIns.installTor(app)
        ActivityScenario.launch(MainActivity::class.java).use {
            StandIns.runStartedServices(app)
            compose.skipToLogin(app)
            Accounts.register("liv", password, "vendor")
            val server = ServerSession("liv", password)
            // The shop is made through the server before logging in, so the dashboard opens on its
            // name.
            server.call("POST", "/api/v1/vendor/shop", JSONObject().put("name", "Liv Express").put("template", "default"))
            // Reads the vendor's couriers from the server on each call, so the asserts see the
            // current state rather than an earlier snapshot.
            fun couriers() = server.call("GET", "/api/v1/vendor/livreurs").getJSONArray("livreurs")

            compose.logIn(app, "liv", password)
            waitForScreen("Liv Express")
            tap(R.string.vendor_dashboard_drivers)
            // The empty-state title confirms the vendor starts with no courier.
            waitForScreen(app.getString(R.string.vendor_livreur_empty_title))

            // The add button is found by its content description, as it carries no text to match.
            compose.onNode(hasContentDescription(app.getString(R.string.vendor_livreur_add))).performSemanticsAction(SemanticsActions.OnClick)
            waitForScreen(app.getString(R.string.vendor_livreur_form_create_title))
            type(R.string.vendor_livreur_form_username, "rider1")
            type(R.string.vendor_livreur_form_password, "rider password")
            // Without a display name the form is refused before anything is sent.
            tap(R.string.vendor_livreur_form_create_button)
            waitForScreen(app.getString(R.string.vendor_livreur_form_display_name_required))
            // Zero couriers on the server shows the refusal happened in the app, before any
            // request was made.
            assertEquals(0, couriers().length())

            type(R.string.vendor_livreur_form_display_name, "Rider One")
            tap(R.string.vendor_livreur_form_create_button)
            // The new courier's row shows the username with an @ prefix.
            waitForScreen("@rider1")
            compose.waitForText("Rider One")
            assertEquals("Rider One", couriers().getJSONObject(0).getString("display_name"))
            assertEquals(true, couriers().getJSONObject(0).getBoolean("is_active"))

            // The first toggleable node is taken as the only courier's active switch; the change
            // is applied asynchronously, so the server is polled until is_active turns false.
            compose.onAllNodes(isToggleable())[0].performSemanticsAction(SemanticsActions.OnClick)
            until("the courier is deactivated") { !couriers().getJSONObject(0).getBoolean("is_active") }
        }
    }

    @Test
    fun `a username already taken is refused by the server, its message shown in the form kept open`() {
        StandIns.installTor(app)
        ActivityScenario.launch(MainActivity::class.java).use {
            StandIns.runStartedServices(app)
            compose.skipToLogin(app)
            Accounts.register("lia", password, "vendor")
            val server = ServerSession("lia", password)
            server.call("POST", "/api/v1/vendor/shop", JSONObject().put("name", "Lia Express").put("template", "default"))
            // A courier named rider2 exists before login, so the list opens on Rider Two and the
            // form below reuses that username with a different display name.
            server.call("POST", "/api/v1/vendor/livreurs", JSONObject().put("username", "rider2")
                .put("password", "rider password").put("display_name", "Rider Two"))
            fun couriers() = server.call("GET", "/api/v1/vendor/livreurs").getJSONArray("livreurs")

            compose.logIn(app, "lia", password)
            waitForScreen("Lia Express")
            tap(R.string.vendor_dashboard_drivers)
            waitForScreen("Rider Two")

            compose.onNode(hasContentDescription(app.getString(R.string.vendor_livreur_add))).performSemanticsAction(SemanticsActions.OnClick)
            waitForScreen(app.getString(R.string.vendor_livreur_form_create_title))
            type(R.string.vendor_livreur_form_username, "rider2")
            type(R.string.vendor_livreur_form_password, "another password")
            type(R.string.vendor_livreur_form_display_name, "Rider Bis")
            tap(R.string.vendor_livreur_form_create_button)
            // The server refuses the taken username: its message shows in the form, which stays open.
            waitForScreen("Cet identifiant est déjà pris dans votre boutique.")
            // The create button still being shown means the form stayed open after the refusal.
            assertTrue(compose.shows(app.getString(R.string.vendor_livreur_form_create_button)))
            // Still one courier, still named Rider Two rather than Rider Bis: the refused request
            // neither added a courier nor changed the existing one.
            assertEquals(1, couriers().length())
            assertEquals("Rider Two", couriers().getJSONObject(0).getString("display_name"))
        }
    }
}
