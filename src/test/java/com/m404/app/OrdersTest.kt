package com.m404.app

import android.app.Application
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.m404.stubs.AndroidKeyStoreStandIn
import com.m404.stubs.StandIns
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The buyer's orders: the list with their status, the detail, receipt and release of the funds, and the review of the shop. */
@RunWith(RobolectricTestRunner::class)
class OrdersTest {
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(effectContext = StandardTestDispatcher())
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    companion object {
        @JvmStatic @BeforeClass fun keyStore() = AndroidKeyStoreStandIn.install()
    }

    @Before fun market() = StandIns.startMarket()

    @After fun stopTor() = TorManager.getInstance(app).stop()

    private lateinit var catalog: Catalog
    private lateinit var novel: String

    private fun shop(c: Catalog) {
        catalog = c
        c.shop("Corner Shop")
        novel = c.product("Blue Novel", c.category("Books"), "12.50")
    }

    /** An order of the novel in [status], made by the stand-in's operator path; then the orders list from the drawer. */
    private fun openOrders(status: String): Pair<String, String> {
        val shopId = catalog.vendor.call("GET", "/api/v1/shops/corner-shop").getJSONObject("shop").get("id").toString()
        val order = JSONObject(StandIns.call("POST", "/__order", JSONObject().put("shop_id", shopId).put("buyer", BUYER)
            .put("status", status).put("items", JSONArray().put(JSONObject().put("product_id", novel).put("quantity", 1))).toString()))
        compose.closeDrawerIfOpen()
        compose.openFromDrawer("Orders")
        compose.waitForText(order.getString("order_number"), 20_000)
        return order.getString("id") to order.getString("order_number")
    }

    private fun tap(text: String) {
        compose.waitForText(text, 20_000)
        compose.onNode(hasText(text) and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
    }

    @Test
    fun `a shipped order is received and its funds released from its detail`() = compose.browseAs(app, "Products", ::shop) {
        val (id, number) = openOrders("shipped")
        compose.waitForText(app.getString(R.string.order_detail_status_shipped))
        tap(number)
        compose.waitForText("Blue Novel \u00d7 1", 20_000)
        tap(app.getString(R.string.order_detail_confirm_reception))
        tap(app.getString(R.string.order_detail_release_funds))
        compose.waitForText(app.getString(R.string.order_leave_review_for, "Corner Shop"), 20_000)
        val buyer = ServerSession(BUYER, BUYER_PASSWORD)
        val order = buyer.call("GET", "/api/v1/orders/$id").getJSONObject("order")
        assertEquals("completed", order.getString("status"))
        assertFalse(order.getBoolean("has_holding_escrows"))
    }

    @Test
    fun `a completed order's shop is reviewed from the order, and the review shows among the shop's`() =
        compose.browseAs(app, "Products", ::shop) {
            val (_, number) = openOrders("completed")
            tap(number)
            tap(app.getString(R.string.order_leave_review_for, "Corner Shop"))
            compose.waitForText(app.getString(R.string.review_rating), 20_000)
            compose.onNode(hasContentDescription("4 etoiles") and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
            compose.onNode(hasSetTextAction() and hasText(app.getString(R.string.review_comment))).performTextReplacement("Well packed, quick.")
            tap(app.getString(R.string.review_submit))
            compose.waitForText(app.getString(R.string.order_detail_items), 20_000)
            val reviews = catalog.vendor.call("GET", "/api/v1/shops/corner-shop/reviews").getJSONObject("reviews").getJSONArray("data")
            assertEquals(1, reviews.length())
            assertEquals(4, reviews.getJSONObject(0).getInt("rating"))
            assertEquals("Well packed, quick.", reviews.getJSONObject(0).getString("comment"))
            val end = System.currentTimeMillis() + 20_000 // the detail reloads once the review is in
            while (compose.shows(app.getString(R.string.order_leave_review_for, "Corner Shop"))) {
                check(System.currentTimeMillis() < end) { "the review button stayed" }
                compose.mainClock.advanceTimeBy(50)
                Thread.sleep(10)
            }
        }
}
