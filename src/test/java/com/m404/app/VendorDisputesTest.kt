/*
 * Drives one end-to-end scenario for a shop's dispute. The order and the buyer's dispute are set
 * up through server calls before the app starts. The vendor then logs in through the UI, opens the
 * dispute from the dashboard and posts a reply. The reply is checked in two places: the app must
 * show it, and the buyer's view of the dispute on the server must hold it with the vendor as
 * sender. The key store and market are prepared once for the class, and Tor is stopped after each
 * test.
 */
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
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The shop's disputes: the list from the dashboard, a dispute's detail with the buyer's account, and the shop's reply. */
@RunWith(RobolectricTestRunner::class)
class VendorDisputesTest {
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
     * Each tap is followed by 500 ms of main-clock time so the screen can settle before the next
     * step acts on it.
     */
    private fun tap(text: String) = compose.tapText(text).also { compose.mainClock.advanceTimeBy(500) }
    private fun type(label: Int, text: String) = compose.typeIn(app.getString(label), text)
    private fun until(what: String, check: () -> Boolean) = compose.advanceUntil(what, check)

    @Test
    fun `the shop reads a dispute opened by its buyer and replies in it`() {
        val catalog = Catalog(password)
        catalog.shop("Corner Shop")
        val novel = catalog.product("Blue Novel", catalog.category("Books"), "12.50")
        val buyer = catalog.buyerSession(BUYER)
        val shopId = catalog.vendor.call("GET", "/api/v1/shops/corner-shop").getJSONObject("shop").get("id").toString()
        // The order is created directly on the server with status shipped and one unit of the
        // novel, so the buyer can open a not_received dispute on it at once.
        val order = JSONObject(StandIns.call("POST", "/__order", JSONObject().put("shop_id", shopId).put("buyer", BUYER)
            .put("status", "shipped").put("items", JSONArray().put(JSONObject().put("product_id", novel).put("quantity", 1))).toString()))
        buyer.call("POST", "/api/v1/orders/${order.get("id")}/dispute/$shopId",
            JSONObject().put("reason", "not_received").put("description", "Nothing came after three weeks of waiting."))
        // The first entry of the vendor's dispute list is taken as the dispute just opened.
        val dispute = catalog.vendor.call("GET", "/api/v1/vendor/disputes").getJSONArray("disputes").getJSONObject(0).getString("id")
        // Read through the buyer's session, so the final asserts prove the reply reached the
        // buyer's side of the dispute, not only the vendor's.
        fun messages() = buyer.call("GET", "/api/v1/disputes/$dispute").getJSONArray("messages")

        StandIns.installTor(app)
        ActivityScenario.launch(MainActivity::class.java).use {
            StandIns.runStartedServices(app)
            compose.skipToLogin(app)
            compose.logIn(app, "cat_vendor", password)
            compose.waitForText("Corner Shop", 30_000)
            tap(app.getString(R.string.vendor_dashboard_disputes))
            val row = app.getString(R.string.vendor_disputes_order, order.getString("order_number"))
            // The block waits for the order's row and clicks the clickable node with that text;
            // the detail is known open once its message count reads zero.
            compose.clickUntilShown(app.getString(R.string.vendor_dispute_detail_messages_count, 0)) {
                compose.waitForText(row, 20_000)
                compose.onNode(hasText(row) and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
            }
            type(R.string.vendor_dispute_detail_message_placeholder, "It left on Monday, tracking LP1.")
            tap(app.getString(R.string.vendor_dispute_detail_send))
            // Polls the server until exactly one message exists, and only then looks for the reply
            // on screen.
            until("the reply did not reach the server") { messages().length() == 1 }
            compose.waitForText("It left on Monday, tracking LP1.", 20_000)
        }
        assertEquals("vendor", messages().getJSONObject(0).getString("sender_role"))
        assertEquals("It left on Monday, tracking LP1.", messages().getJSONObject(0).getString("message"))
    }
}
