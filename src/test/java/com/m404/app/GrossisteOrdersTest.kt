package com.m404.app

import android.app.Application
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.m404.stubs.AndroidKeyStoreStandIn
import com.m404.stubs.StandIns
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The wholesaler's side of a vendor's catalog order (placed and paid through the stand-in, as the vendor's screens do), and its payment methods. */
@RunWith(RobolectricTestRunner::class)
class GrossisteOrdersTest {
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(effectContext = StandardTestDispatcher())
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * One password is shared by every account these tests register, and shipping asks for it
     * again.
     */
    private val password = "correct horse battery"

    companion object {
        @JvmStatic @BeforeClass fun standIns() {
            AndroidKeyStoreStandIn.install()
            StandIns.startMarket()
        }
    }

    @After fun stopTor() = TorManager.getInstance(app).stop()

    /**
     * Taps, then advances 500 ms so the next screen can settle. type fills the field labelled by a
     * string resource, and until is advanceUntil under a shorter name.
     */
    private fun tap(text: String) = compose.tapText(text).also { compose.mainClock.advanceTimeBy(500) }
    private fun type(label: Int, text: String) = compose.typeIn(app.getString(label), text)
    private fun until(what: String, check: () -> Boolean) = compose.advanceUntil(what, check)

    @Test
    fun `a vendor's paid catalog order is opened from the wholesaler's dashboard with its address and escrow, its line marked processing then shipped`() {
        val catalog = Catalog(password)
        val category = catalog.category("Grains")
        StandIns.installTor(app)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            StandIns.runStartedServices(app)
            compose.skipToLogin(app)
            Accounts.register("gord", password, "grossiste")
            val server = ServerSession("gord", password)
            server.call("POST", "/api/v1/vendor/shop", JSONObject().put("name", "Gord Wholesale").put("template", "default"))
            // A multipart upload: every form value is a string, with one image part named
            // images[0]; the product's id comes back as product_id.
            val rice = server.upload("/api/v1/vendor/products", mapOf("title" to "Basmati 25 kg", "category_id" to "$category",
                "description" to "Long grain rice by the sack", "pricing_mode" to "simple", "price" to "40.00", "stock" to "100",
                "is_digital" to "0", "is_active" to "1", "is_slow_delivery" to "0"), listOf("images[0]")).getString("product_id")
            // Ten sacks at 40.00 make 400.00, the total the dashboard shows below.
            val order = catalog.paidCatalogOrder(rice, 10, "Dock 4, Lyon")
            val number = order.getString("order_number")
            // Re-reads the order from the server on each call and returns its first and only line.
            fun line() = server.call("GET", "/api/v1/vendor/orders/${order.get("id")}").getJSONObject("order").getJSONArray("items").getJSONObject(0)

            compose.logIn(app, "gord", password)
            compose.waitForText("Gord Wholesale", 30_000) // the log-in lands on the dashboard
            compose.waitForText("400.00 €") // the recent order's total, in euros
            // Clicks the orders entry until the to-process status shows; runCatching absorbs
            // clicks made before the entry exists.
            compose.clickUntilShown(app.getString(R.string.grossiste_order_status_to_process)) {
                runCatching { compose.onAllNodes(hasText(app.getString(R.string.grossiste_orders)) and hasClickAction())[0]
                    .performSemanticsAction(SemanticsActions.OnClick) }
            }
            compose.waitForOnly(number) // the dashboard's recent orders fade out
            // The line reads as the title, a multiplication sign and the quantity.
            compose.clickUntilShown("Basmati 25 kg \u00d7 10") {
                compose.onNode(hasText(number) and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
            }
            compose.waitForText(app.getString(R.string.grossiste_shipping_address) + " : Dock 4, Lyon")
            // 400 EUR at 150 EUR per XMR is 2.6666…, shown to eight decimals.
            compose.waitForText("2.66666667 XMR") // the escrow holds the 400 EUR paid in XMR

            tap(app.getString(R.string.vendor_order_detail_processing))
            // Waits for the server to record the change before checking the screen's status.
            until("the line was not marked processing") { line().getString("status") == "processing" }
            compose.waitForText(app.getString(R.string.grossiste_status_processing), 20_000)

            tap(app.getString(R.string.grossiste_ship))
            type(R.string.grossiste_carrier, "DHL Freight")
            type(R.string.grossiste_tracking_number, "DHL-0042")
            // Shipping with tracking asks for the account password again.
            type(R.string.grossiste_password, password)
            tap(app.getString(R.string.grossiste_ship_with_tracking))
            until("the line was not shipped") { line().getString("status") == "shipped" }
            // The carrier and the tracking number are shown joined by a middle dot.
            compose.waitForText("DHL Freight \u00b7 DHL-0042", 20_000)
            assertEquals("DHL-0042", line().getString("tracking_number"))
            // With a single line shipped, the whole order is shipped.
            assertEquals("shipped", server.call("GET", "/api/v1/vendor/orders/${order.get("id")}").getJSONObject("order").getString("status"))

            // Back on the list, which reloads on its return: the order shows all shipped.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.waitForText(app.getString(R.string.grossiste_all_shipped), 20_000)
        }
    }

    @Test
    fun `the wholesaler's sidebar opens its payment methods, the vendor's screen`() {
        StandIns.installTor(app)
        ActivityScenario.launch(MainActivity::class.java).use {
            StandIns.runStartedServices(app)
            compose.skipToLogin(app)
            Accounts.register("gpay", password, "grossiste")
            ServerSession("gpay", password).call("POST", "/api/v1/vendor/shop", JSONObject().put("name", "Gpay Wholesale").put("template", "default"))

            compose.logIn(app, "gpay", password)
            compose.waitForText("Payment methods", 30_000) // the sidebar of the server's UI config
            // The entry stands in the bottom bar and in the sidebar: each is tried in turn, through its click action.
            var n = 0
            // Clicks until the XMR entry of the payment methods screen shows.
            compose.clickUntilShown("Monero (XMR)") {
                val entries = compose.onAllNodes(hasText("Payment methods") and hasClickAction())
                // n++ modulo the current count cycles through the matches: with two entries the
                // clicks go 0, 1, 0, 1.
                entries[n++ % entries.fetchSemanticsNodes().size].performSemanticsAction(SemanticsActions.OnClick)
            }
            // A new wholesaler has no payment method set up yet.
            compose.waitForText(app.getString(R.string.vendor_payment_methods_status_not_configured), 20_000)
        }
    }
}
