/*
 * Drives the vendor's shipping-zone wizard end to end under Robolectric and checks what it saved
 * through the vendor API. Each test launches MainActivity, builds a shop with Catalog, logs in as
 * cat_vendor and opens the zone list. It then walks the standard or express creation form step by
 * step by tapping labelled nodes. It first proves that a step with a missing required field is
 * refused. Finally it reads the created zone back from the server. Screens settle only through
 * waits and explicit main-clock advances. The keystore is installed once for the class, the market
 * is started before each test, and Tor is stopped after each.
 */
package com.m404.app

import android.app.Application
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasAnySibling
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
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VendorZoneTest {
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(effectContext = StandardTestDispatcher())
    /**
     * Read on every access, so it always returns the Application of the test that is running.
     */
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    companion object {
        // JUnit calls @BeforeClass methods statically, which @JvmStatic provides from the
        // companion, so the keystore is installed once before any test.
        @JvmStatic @BeforeClass fun keyStore() = AndroidKeyStoreStandIn.install()
    }

    @Before fun market() = StandIns.startMarket()

    @After fun stopTor() = TorManager.getInstance(app).stop()

    /**
     * Takes the first node matching the label and a click action, since a label can appear on more
     * than one node, and fires the click semantics action. It fails if no node matches.
     */
    private fun tap(text: String) = compose.onAllNodes(hasText(text) and hasClickAction())[0].performSemanticsAction(SemanticsActions.OnClick)
    private fun tap(text: Int) = tap(app.getString(text))
    /**
     * Waits up to 30 s for the text, then moves the clock one more second so the screen's
     * transition finishes before the next tap.
     */
    private fun waitForScreen(text: String) {
        compose.waitForText(text, 30_000)
        compose.mainClock.advanceTimeBy(1_000)
    }

    @Test
    fun `a standard zone needs a country, then is saved with its price and offered at the buyer's checkout`() {
        StandIns.installTor(app)
        ActivityScenario.launch(MainActivity::class.java).use {
            StandIns.runStartedServices(app)
            compose.skipToLogin(app)
            val catalog = Catalog()
            catalog.shop("Zone Corner")
            val novel = catalog.product("White Novel", catalog.category("Books"), "11.00")
            // A local function, so each call asks the server again and sees the zones saved so
            // far.
            fun zones() = catalog.vendor.call("GET", "/api/v1/vendor/shipping-zones").getJSONArray("zones")

            compose.logIn(app, "cat_vendor", "correct horse battery")
            waitForScreen("Zone Corner")
            tap(R.string.vendor_dashboard_zones)
            waitForScreen(app.getString(R.string.vendor_zone_list_empty))
            // The add button is found by its content description because it carries no text.
            compose.onNode(hasContentDescription(app.getString(R.string.vendor_zone_list_add))).performSemanticsAction(SemanticsActions.OnClick)
            waitForScreen(app.getString(R.string.vendor_zone_create_standard_title))
            tap(R.string.vendor_zone_create_standard_title)
            waitForScreen(app.getString(R.string.vendor_zone_form_standard_title_create))

            // The name field is matched by its label, the same string resource the express form
            // uses.
            compose.onNode(hasSetTextAction() and hasText(app.getString(R.string.vendor_express_zone_form_name))).performTextInput("Benelux")
            compose.mainClock.advanceTimeBy(500)
            tap(R.string.vendor_zone_next)
            waitForScreen("Belgique")
            // Without a country the step is refused.
            tap(R.string.vendor_zone_next)
            waitForScreen("Selectionnez au moins un pays.")
            tap("Belgique")
            tap("Pays-Bas")
            // The rate field is found by its initial "0.00" content, which is replaced with 7.50.
            compose.onNode(hasSetTextAction() and hasText("0.00")).performTextReplacement("7.50")
            compose.mainClock.advanceTimeBy(500)
            tap(R.string.vendor_zone_next)
            waitForScreen(app.getString(R.string.vendor_zone_form_create_button))
            tap(R.string.vendor_zone_form_create_button)
            waitForScreen("Benelux")
            // The list card joins the country codes and the rate, e.g. "BE, NL · 7.50 €".
            compose.waitForText("BE, NL · 7.50 €")
            val zone = zones().getJSONObject(0)
            assertEquals(7.5, zone.getDouble("rate"), 0.0)
            // Countries are compared as a set, so the order the server returns them in does not
            // matter.
            assertEquals(setOf("BE", "NL"), (0 until zone.getJSONArray("countries").length()).map { zone.getJSONArray("countries").getString(it) }.toSet())

            // The buyer's checkout offers the zone for a Belgian address.
            val buyer = catalog.buyerSession("zone_buyer")
            buyer.call("POST", "/api/v1/cart/add", JSONObject().put("product_id", novel).put("quantity", 1))
            val estimate = buyer.call("POST", "/api/v1/checkout/shipping-estimate", JSONObject().put("country", "BE"))
            assertEquals(7.5, estimate.getDouble("shipping_total"), 0.0)
            // The array under the first key of available_zones is taken, whatever that key is, and
            // its first entry is read.
            val offered = estimate.getJSONObject("available_zones").let { it.getJSONArray(it.keys().next()) }.getJSONObject(0)
            assertEquals("Benelux", offered.getString("name"))
        }
    }

    @Test
    fun `an express zone needs its centre, then is saved with its radius and its weekly slot`() {
        StandIns.installTor(app)
        ActivityScenario.launch(MainActivity::class.java).use {
            StandIns.runStartedServices(app)
            compose.skipToLogin(app)
            val catalog = Catalog()
            catalog.shop("Express Corner")
            fun zones() = catalog.vendor.call("GET", "/api/v1/vendor/express-zones").getJSONArray("zones")

            compose.logIn(app, "cat_vendor", "correct horse battery")
            waitForScreen("Express Corner")
            tap(R.string.vendor_dashboard_zones)
            waitForScreen(app.getString(R.string.vendor_zone_list_empty))
            compose.onNode(hasContentDescription(app.getString(R.string.vendor_zone_list_add))).performSemanticsAction(SemanticsActions.OnClick)
            waitForScreen(app.getString(R.string.vendor_zone_create_express_title))
            tap(R.string.vendor_zone_create_express_title)
            waitForScreen(app.getString(R.string.vendor_zone_form_express_title_create))

            compose.onNode(hasSetTextAction() and hasText(app.getString(R.string.vendor_express_zone_form_name))).performTextInput("Centre")
            compose.mainClock.advanceTimeBy(500)
            tap(R.string.vendor_zone_next)
            waitForScreen(app.getString(R.string.vendor_express_zone_form_center))
            // Without its centre the step is refused.
            tap(R.string.vendor_zone_next)
            // The refusal shown when Next is pressed with no latitude entered.
            waitForScreen("Latitude invalide (-90 a 90).")
            compose.onNode(hasSetTextAction() and hasText(app.getString(R.string.vendor_zone_form_latitude))).performTextInput("48.8566")
            compose.onNode(hasSetTextAction() and hasText(app.getString(R.string.vendor_zone_form_longitude))).performTextInput("2.3522")
            compose.mainClock.advanceTimeBy(500)
            tap(R.string.vendor_zone_next)
            waitForScreen("Lundi")
            // Monday's switch is the first toggleable node that sits beside the "Lundi" label.
            compose.onAllNodes(isToggleable() and hasAnySibling(hasText("Lundi")))[0].performSemanticsAction(SemanticsActions.OnClick)
            compose.mainClock.advanceTimeBy(500)
            tap(R.string.vendor_zone_next)
            waitForScreen(app.getString(R.string.vendor_zone_form_create_button))
            // The review step shows the slot that the toggled day received, 09:00 to 18:00.
            compose.waitForText("09:00 - 18:00", 5_000)
            tap(R.string.vendor_zone_form_create_button)
            // The list's card (the review also shows the name).
            waitForScreen(app.getString(R.string.vendor_express_zone_radius_surcharge, 5.0, "5.00"))
            val zone = zones().getJSONObject(0)
            // The card's 5.0 radius corresponds to 5000 m at the server.
            assertEquals(5000, zone.getInt("radius_meters"))
            assertEquals(48.8566, zone.getDouble("center_lat"), 1e-6)
            val slot = zone.getJSONArray("schedules").getJSONObject(0)
            // The slot is Monday, as day 0, with the hours shown on the review step.
            assertEquals(listOf(0, "09:00", "18:00"), listOf(slot.getInt("day_of_week"), slot.getString("start_time"), slot.getString("end_time")))
        }
    }
}
