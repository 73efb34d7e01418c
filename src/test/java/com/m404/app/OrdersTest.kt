/*
 * Tests the buyer's side of orders against the market that StandIns starts before every test.
 * openOrders creates an order in a chosen status through the /__order call, opens Orders from the
 * drawer and waits for the new row; checks then go to the server through sessions. The two
 * top-level helpers drive the drawer and the list with semantic clicks and clock steps instead of
 * touches. browseAs is given shop as its setup, which fills catalog and novel, so shop must run
 * before openOrders reads them.
 */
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

/** Opens [label] of the drawer through its click action (a touch can land on the drawer's scrim while it slides). */
fun androidx.compose.ui.test.junit4.ComposeTestRule.openFromMenu(label: String) {
    onNode(hasText("Menu") and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
    mainClock.advanceTimeBy(1_000) // the drawer slides open
    // The first clickable node carrying the label is clicked, so if the label shows on more than
    // one clickable node, the one found first wins.
    onAllNodes(hasText(label) and hasClickAction())[0].performSemanticsAction(SemanticsActions.OnClick)
    mainClock.advanceTimeBy(1_000) // and shut
}

/** Opens the order [number] of the list (a row's first tap can be lost while the list settles). */
fun androidx.compose.ui.test.junit4.ComposeTestRule.openOrder(number: String) = clickUntilShown("Blue Novel \u00d7 1") {
    // Each run of the block waits up to 20 seconds for the row and clicks it again, until the
    // detail's item line for one Blue Novel appears.
    waitForText(number, 20_000)
    onNode(hasText(number) and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
}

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

    /**
     * Both fields are lateinit and set only by shop; reading either before shop has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var catalog: Catalog
    private lateinit var novel: String

    private fun shop(c: Catalog) {
        catalog = c
        c.shop("Corner Shop")
        // The id the product call returns is kept as novel and becomes the product_id of every
        // order openOrders makes.
        novel = c.product("Blue Novel", c.category("Books"), "12.50")
    }

    /** An order of the novel in [status], made by the stand-in's operator path; then the orders list from the drawer. */
    private fun openOrders(status: String): Pair<String, String> {
        // The shop is found by its slug through the vendor's session; toString gives the id the
        // same way whether the JSON holds a number or a string.
        val shopId = catalog.vendor.call("GET", "/api/v1/shops/corner-shop").getJSONObject("shop").get("id").toString()
        // The order body is sent as a JSON string and the reply parsed back; it is made for BUYER,
        // holds one item of quantity 1, and starts in the given status, such as "shipped" or
        // "completed".
        val order = JSONObject(StandIns.call("POST", "/__order", JSONObject().put("shop_id", shopId).put("buyer", BUYER)
            .put("status", status).put("items", JSONArray().put(JSONObject().put("product_id", novel).put("quantity", 1))).toString()))
        compose.openFromMenu("Orders")
        // The returned pair is (id, order number): the id serves server calls, the number finds
        // the row on the list.
        compose.waitForText(order.getString("order_number"), 20_000)
        return order.getString("id") to order.getString("order_number")
    }

    /**
     * Waits up to 20 seconds for the label, then clicks the clickable node with it; onNode fails
     * if more than one clickable node matches.
     */
    private fun tap(text: String) {
        compose.waitForText(text, 20_000)
        compose.onNode(hasText(text) and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
    }

    @Test
    fun `a shipped order is received and its funds released from its detail`() = compose.browseAs(app, "Products", ::shop) {
        val (id, number) = openOrders("shipped")
        compose.waitForText(app.getString(R.string.order_detail_status_shipped))
        compose.openOrder(number)
        tap(app.getString(R.string.order_detail_confirm_reception))
        tap(app.getString(R.string.order_detail_release_funds))
        // The review prompt for Corner Shop appearing marks the end of the release step, and only
        // then is the order read back as the buyer.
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
            compose.openOrder(number)
            tap(app.getString(R.string.order_leave_review_for, "Corner Shop"))
            compose.waitForText(app.getString(R.string.review_rating), 20_000)
            // This content description names the fourth star, which the rating of 4 asserted below
            // matches.
            compose.onNode(hasContentDescription("4 etoiles") and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
            compose.onNode(hasSetTextAction() and hasText(app.getString(R.string.review_comment))).performTextReplacement("Well packed, quick.")
            tap(app.getString(R.string.review_submit))
            val reviews = { catalog.vendor.call("GET", "/api/v1/shops/corner-shop/reviews").getJSONObject("reviews").getJSONArray("data") }
            // Polls the shop's reviews for up to 20 seconds, stepping the compose clock 50 ms and
            // sleeping 10 ms per round so both the app's coroutines and its network call get to
            // run; on timeout check fails the test with its message.
            val sent = System.currentTimeMillis() + 20_000
            while (reviews().length() == 0) {
                check(System.currentTimeMillis() < sent) { "the review did not reach the server" }
                compose.mainClock.advanceTimeBy(50)
                Thread.sleep(10)
            }
            // reviews() fetches again on each call, so each assertion reads the server anew and
            // looks at its first review.
            assertEquals(4, reviews().getJSONObject(0).getInt("rating"))
            assertEquals("Well packed, quick.", reviews().getJSONObject(0).getString("comment"))
            compose.waitForText(app.getString(R.string.order_detail_items), 20_000)
            // The same kind of loop, now waiting for the review button to leave the reloaded
            // detail.
            val end = System.currentTimeMillis() + 20_000 // the detail reloads once the review is in
            while (compose.shows(app.getString(R.string.order_leave_review_for, "Corner Shop"))) {
                check(System.currentTimeMillis() < end) { "the review button stayed" }
                compose.mainClock.advanceTimeBy(50)
                Thread.sleep(10)
            }
        }
}
