/*
 * Checks that the payment methods screen, reached from the dashboard's payment summary, lists the
 * shop's methods under their kind, each with its state. The shop is created and its methods are
 * read from the server before the app starts. The UI checks then look for the crypto section, the
 * Monero entry, its mandatory marker and its not-configured status. The last asserts tie what the
 * screen showed to the first method the server returned.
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
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The shop's payment methods, opened from the dashboard's summary: each method of the stand-in with its state, by kind. */
@RunWith(RobolectricTestRunner::class)
class VendorPaymentMethodsTest {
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

    private fun tap(text: String) = compose.tapText(text).also { compose.mainClock.advanceTimeBy(500) }
    private fun type(label: Int, text: String) = compose.typeIn(app.getString(label), text)
    private fun until(what: String, check: () -> Boolean) = compose.advanceUntil(what, check)

    @Test
    fun `the shop's payment methods show by kind with their state, the required one marked`() {
        val catalog = Catalog(password)
        catalog.shop("Corner Shop")
        // Read once, before the UI runs; the asserts at the end check this snapshot, not a later
        // read.
        val methods = catalog.vendor.call("GET", "/api/v1/vendor/payment-methods").getJSONArray("payment_methods")

        StandIns.installTor(app)
        ActivityScenario.launch(MainActivity::class.java).use {
            StandIns.runStartedServices(app)
            compose.skipToLogin(app)
            compose.logIn(app, "cat_vendor", password)
            compose.waitForText("Corner Shop", 30_000)
            // The payment screen is reached through the dashboard summary's manage entry.
            tap(app.getString(R.string.vendor_dashboard_payment_manage))
            compose.waitForText(app.getString(R.string.vendor_payment_methods_section_crypto), 20_000)
            compose.waitForText("Monero (XMR)", 20_000)
            compose.waitForText(app.getString(R.string.vendor_payment_methods_mandatory), 20_000)
            compose.waitForText(app.getString(R.string.vendor_payment_methods_status_not_configured), 20_000)
        }
        // The server's first method is xmr with status not_configured, matching the Monero row and
        // the not-configured label the screen showed.
        assertEquals("xmr", methods.getJSONObject(0).getString("id"))
        assertEquals("not_configured", methods.getJSONObject(0).getString("status"))
    }
}
