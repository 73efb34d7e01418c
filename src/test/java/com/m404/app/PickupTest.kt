package com.m404.app

import android.app.Application
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import com.m404.stubs.AndroidKeyStoreStandIn
import com.m404.stubs.StandIns
import java.time.Duration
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
import org.robolectric.Shadows.shadowOf

/** The pickup code a buyer shows the shop, from the order, until the shop confirms it. */
@RunWith(RobolectricTestRunner::class)
class PickupTest {
    /**
     * Effects run on a queued test dispatcher, so coroutine work they start resumes only as the
     * main looper and compose clock are advanced, as the wait loop below does.
     */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(effectContext = StandardTestDispatcher())
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    companion object {
        @JvmStatic @BeforeClass fun keyStore() = AndroidKeyStoreStandIn.install()
    }

    @Before fun market() = StandIns.startMarket()

    @After fun stopTor() = TorManager.getInstance(app).stop()

    /**
     * Both are set inside browseAs's setup lambda and read only in its body, so that lambda must
     * run first.
     */
    private lateinit var catalog: Catalog
    private lateinit var novel: String

    /**
     * Waits up to 20 s for the text, then clicks the node that has both that text and a click
     * action; a second such node would make onNode fail.
     */
    private fun tap(text: String) {
        compose.waitForText(text, 20_000)
        compose.onNode(hasText(text) and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
    }

    @Test
    fun `the pickup code shows from the order, and the shop's confirmation of it is seen`() = compose.browseAs(app, "Products", { c ->
        catalog = c
        c.shop("Corner Shop")
        novel = c.product("Blue Novel", c.category("Books"), "12.50")
    }) {
        val shopId = catalog.vendor.call("GET", "/api/v1/shops/corner-shop").getJSONObject("shop").get("id").toString()
        val order = JSONObject(StandIns.call("POST", "/__order", JSONObject().put("shop_id", shopId).put("buyer", BUYER)
            .put("status", "paid").put("items", JSONArray().put(JSONObject().put("product_id", novel))).toString()))
        val code = JSONObject(StandIns.call("POST", "/__pickup-order", JSONObject().put("order_id", order.getString("id"))
            .put("description", "Back door, 9 to 18 h").toString())).getJSONArray("short_codes").getString(0)
        compose.openFromMenu("Orders")
        compose.openOrder(order.getString("order_number"))
        tap(app.getString(R.string.order_detail_view_pickup_qr))
        compose.waitForText(code, 20_000)
        compose.waitForText("Back door, 9 to 18 h")
        // The vendor confirms outside the app, so only the screen's own polling can bring the
        // change in.
        catalog.vendor.call("POST", "/api/v1/vendor/pickup/confirm-code", JSONObject().put("short_code", code))
        // Each round moves the main looper 1 s of virtual time and the compose clock 50 ms, then
        // sleeps 10 ms; the 30 s limit is real time.
        val end = System.currentTimeMillis() + 30_000
        while (!compose.shows("Retrait confirme !")) { // the screen asks every 10 s
            check(System.currentTimeMillis() < end) { "the confirmation was not seen" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            compose.mainClock.advanceTimeBy(50)
            Thread.sleep(10)
        }
        // A fresh session as the buyer reads the order, so the status comes from the server and
        // not from the app's state.
        val detail = ServerSession(BUYER, BUYER_PASSWORD).call("GET", "/api/v1/orders/${order.getString("id")}").getJSONObject("order")
        assertEquals("delivered", detail.getString("status"))
    }
}
