/*
 * Runs two scenarios on the vendor's orders screen, opened from the dashboard. Orders are put on
 * the server directly with a chosen status, so each test starts from a known state without going
 * through a checkout. The vendor then works in the UI while helper functions read the server back
 * to confirm each change. The first test follows one paid order through processing and shipping;
 * the second checks the status filter and the express tab's assignment to a courier. Here the
 * market is started before each test rather than once per class.
 */
package com.m404.app

import android.app.Application
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.m404.stubs.AndroidKeyStoreStandIn
import com.m404.stubs.StandIns
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The shop's orders: the list from the dashboard, the detail, a line marked processing, then shipped with its tracking. */
@RunWith(RobolectricTestRunner::class)
class VendorOrdersTest {
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(effectContext = StandardTestDispatcher())
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val password = "correct horse battery"

    companion object {
        @JvmStatic @BeforeClass fun keyStore() = AndroidKeyStoreStandIn.install()
    }

    @Before fun market() = StandIns.startMarket()

    @After fun stopTor() = TorManager.getInstance(app).stop()

    private fun tap(text: String) = compose.tapText(text).also { compose.mainClock.advanceTimeBy(500) }
    private fun type(label: Int, text: String) = compose.typeIn(app.getString(label), text)
    private fun until(what: String, check: () -> Boolean) = compose.advanceUntil(what, check)

    @Test
    fun `a paid order is marked processing then shipped with its tracking, refused with a wrong password, and the buyer sees it shipped`() {
        val catalog = Catalog(password)
        catalog.shop("Corner Shop")
        val novel = catalog.product("Blue Novel", catalog.category("Books"), "12.50")
        val buyer = catalog.buyerSession(BUYER)
        val shopId = catalog.vendor.call("GET", "/api/v1/shops/corner-shop").getJSONObject("shop").get("id").toString()
        // A paid order with one unit of the novel is created straight on the server, giving the
        // vendor something to process.
        val order = JSONObject(StandIns.call("POST", "/__order", JSONObject().put("shop_id", shopId).put("buyer", BUYER)
            .put("status", "paid").put("items", JSONArray().put(JSONObject().put("product_id", novel).put("quantity", 1))).toString()))
        val number = order.getString("order_number")
        // Reads the first line of the order as the vendor sees it; the statuses checked below are
        // this line's.
        fun line() = catalog.vendor.call("GET", "/api/v1/vendor/orders/${order.get("id")}").getJSONObject("order")
            .getJSONArray("items").getJSONObject(0)

        StandIns.installTor(app)
        ActivityScenario.launch(MainActivity::class.java).use {
            StandIns.runStartedServices(app)
            compose.skipToLogin(app)
            compose.logIn(app, "cat_vendor", password)
            compose.waitForText("Corner Shop", 30_000)
            tap(app.getString(R.string.vendor_dashboard_orders))
            compose.waitForText(app.getString(R.string.vendor_orders_title), 20_000)
            compose.waitForText(app.getString(R.string.vendor_orders_status_paid), 20_000)
            // The detail is known open once the line Blue Novel × 1 shows; until then the block
            // waits for the order number and clicks the list's row.
            compose.clickUntilShown("Blue Novel \u00d7 1") {
                compose.waitForText(number, 20_000)
                // The list's row, not the dashboard's recent order while it slides out.
                compose.onNode(hasText(number) and hasText(app.getString(R.string.vendor_orders_status_paid)) and hasClickAction())
                    .performSemanticsAction(SemanticsActions.OnClick)
            }

            tap(app.getString(R.string.vendor_order_detail_processing))
            // Polls the server until the line reads processing, since the tap only starts the
            // request.
            until("the line was not marked processing") { line().getString("status") == "processing" }
            compose.waitForText(app.getString(R.string.vendor_order_detail_ship), 20_000)
            // Once the line is processing, the detail replaces the processing button with the ship
            // button; the test waits both for the new button to appear and for the old one to go.
            until("the ship button stayed hidden") { !compose.shows(app.getString(R.string.vendor_order_detail_processing)) }

            tap(app.getString(R.string.vendor_order_detail_ship))
            type(R.string.vendor_order_detail_carrier, "La Poste")
            type(R.string.vendor_order_detail_tracking_number, "LP123456789FR")
            // A wrong password first: the server's refusal must show, and the line must still be
            // processing, so no shipment went through.
            type(R.string.vendor_order_detail_password, "not my password")
            tap(app.getString(R.string.vendor_order_detail_ship_with_tracking))
            compose.waitForText("Mot de passe incorrect.", 20_000)
            assertEquals("processing", line().getString("status"))

            // A second submit with the vendor's own password must move the line to shipped.
            type(R.string.vendor_order_detail_password, password)
            tap(app.getString(R.string.vendor_order_detail_ship_with_tracking))
            until("the line was not shipped") { line().getString("status") == "shipped" }
            // The detail shows the carrier and the tracking number joined by a middle dot.
            compose.waitForText("La Poste \u00b7 LP123456789FR", 20_000)
        }
        // Read with the buyer's session: the buyer's view reports the order shipped and carries
        // the tracking number on its first item.
        val seen = buyer.call("GET", "/api/v1/orders/${order.get("id")}").getJSONObject("order")
        assertEquals("shipped", seen.getString("status"))
        assertEquals("LP123456789FR", seen.getJSONArray("items").getJSONObject(0).getString("tracking_number"))
    }

    @Test
    fun `the order list's status filter keeps the orders of that status only, and the express tab assigns a waiting express order to a courier`() {
        val catalog = Catalog(password)
        catalog.shop("Corner Shop")
        val novel = catalog.product("Blue Novel", catalog.category("Books"), "12.50")
        catalog.buyerSession(BUYER)
        val shopId = catalog.vendor.call("GET", "/api/v1/shops/corner-shop").getJSONObject("shop").get("id").toString()
        // Creates an order of one novel in the given status and returns only its order number, the
        // text the list shows for it.
        fun order(status: String, express: Boolean = false) = JSONObject(StandIns.call("POST", "/__order", JSONObject().put("shop_id", shopId)
            .put("buyer", BUYER).put("status", status).put("is_express", express)
            .put("items", JSONArray().put(JSONObject().put("product_id", novel).put("quantity", 1))).toString())).getString("order_number")
        val paid = order("paid")
        val shipped = order("shipped")
        // This is the only express order and it is in processing; it is the one the express tab is
        // expected to offer.
        val express = order("processing", express = true)
        // A courier is created before login so the assign step has Rider One to choose.
        catalog.vendor.call("POST", "/api/v1/vendor/livreurs", JSONObject().put("username", "rider1").put("display_name", "Rider One")
            .put("password", "rider password"))

        StandIns.installTor(app)
        ActivityScenario.launch(MainActivity::class.java).use {
            StandIns.runStartedServices(app)
            compose.skipToLogin(app)
            compose.logIn(app, "cat_vendor", password)
            compose.waitForText("Corner Shop", 30_000)
            tap(app.getString(R.string.vendor_dashboard_orders))
            compose.waitForText(paid, 20_000)
            compose.waitForText(shipped, 20_000)
            // The shipped filter is matched as a selectable node, so a row's status label with the
            // same text is not clicked instead.
            compose.onNode(hasText(app.getString(R.string.vendor_orders_status_shipped)) and isSelectable())
                .performSemanticsAction(SemanticsActions.OnClick)
            // With the shipped filter on, the paid order must leave the list while the shipped one
            // stays.
            until("the paid order stayed in the shipped filter") { !compose.shows(paid) }
            compose.waitForText(shipped, 20_000)

            tap(app.getString(R.string.vendor_orders_tab_express))
            compose.waitForText(express, 20_000)
            tap(app.getString(R.string.vendor_express_orders_assign_button))
            // Picking Rider One assigns the express order, after which the tab shows its empty
            // state.
            tap("Rider One")
            compose.waitForText(app.getString(R.string.vendor_orders_express_empty), 20_000)
        }
        // The server's express-order list is empty afterwards, confirming the assignment reached
        // it.
        assertEquals(0, catalog.vendor.call("GET", "/api/v1/vendor/express-orders").getJSONArray("orders").length())
    }
}
