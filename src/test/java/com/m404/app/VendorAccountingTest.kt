package com.m404.app

import android.app.Application
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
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

/** The shop's accounting, opened from the dashboard: the period's totals from its orders and commissions, then its escrows. */
@RunWith(RobolectricTestRunner::class)
class VendorAccountingTest {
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
     * Each tap is followed by 500 ms of Compose clock, so the click's recomposition and animations
     * run before the next step.
     */
    private fun tap(text: String) = compose.tapText(text).also { compose.mainClock.advanceTimeBy(500) }

    @Test
    fun `the accounting totals the shop's paid orders less their commission, of one currency or order type when chosen, and its escrows tab lists each order's escrow`() {
        val catalog = Catalog(password)
        catalog.shop("Corner Shop")
        val novel = catalog.product("Blue Novel", catalog.category("Books"), "12.50")
        catalog.buyerSession(BUYER)
        val shopId = catalog.vendor.call("GET", "/api/v1/shops/corner-shop").getJSONObject("shop").get("id").toString()
        fun order(quantity: Int, currency: String, express: Boolean) = JSONObject(StandIns.call("POST", "/__order", JSONObject().put("shop_id", shopId)
            .put("buyer", BUYER).put("status", "paid").put("currency", currency).put("commission_rate", 10).put("is_express", express)
            .put("items", JSONArray().put(JSONObject().put("product_id", novel).put("quantity", quantity))).toString())).getString("order_number")
        val one = order(1, "BTC", false)
        val three = order(3, "XMR", true)

        StandIns.installTor(app)
        ActivityScenario.launch(MainActivity::class.java).use {
            StandIns.runStartedServices(app)
            compose.skipToLogin(app)
            compose.logIn(app, "cat_vendor", password)
            compose.waitForText("Corner Shop", 30_000)
            compose.onAllNodes(hasContentDescription(app.getString(R.string.vendor_dashboard_accounting)) and hasClickAction())
                .onFirst().performSemanticsAction(SemanticsActions.OnClick)
            compose.waitForText(app.getString(R.string.vendor_accounting_gross_revenue), 20_000)
            compose.waitForText("50.00", 20_000)
            compose.waitForText("5.00", 20_000)
            compose.waitForText("45.00", 20_000)
            // Two orders totalling 50.00: 12.50 × 1 + 12.50 × 3.
            compose.waitForText("2 \u00b7 50.00", 20_000)
            tap("BTC")
            // With BTC chosen, only the one-unit order counts: 12.50 revenue and 1.25 commission.
            compose.waitForText("12.50", 20_000)
            compose.waitForText("1.25", 20_000)
            tap(app.getString(R.string.vendor_accounting_period_all))
            compose.waitForText("Depuis le d\u00e9but", 20_000)
            // The BTC filter is still on after the period changes to all time, so net is 12.50 −
            // 1.25 = 11.25.
            compose.waitForText("11.25", 20_000)
            tap(app.getString(R.string.vendor_accounting_currency_all))
            tap(app.getString(R.string.vendor_accounting_order_type_express))
            // With every currency and only express orders, the three-unit order remains: 37.50
            // revenue and 3.75 commission.
            compose.waitForText("37.50", 20_000)
            compose.waitForText("3.75", 20_000)

            tap(app.getString(R.string.vendor_accounting_tab_escrows))
            compose.waitForText(app.getString(R.string.vendor_escrows_order, one), 20_000)
            compose.waitForText(app.getString(R.string.vendor_escrows_order, three), 20_000)
            // The express order's vendor share is 37.50 less its 3.75 commission.
            compose.waitForText(app.getString(R.string.vendor_escrows_vendor_share, "33.75"), 20_000)
            compose.onAllNodes(hasText(app.getString(R.string.vendor_escrows_order, three)) and hasClickAction())
                .onFirst().performSemanticsAction(SemanticsActions.OnClick)
            // Opening the escrow row lists its items, here 3 of Blue Novel.
            compose.waitForText("Blue Novel \u00d7 3", 20_000)
        }
        // Checked after the activity has closed, through the vendor's own server session.
        val escrows = catalog.vendor.call("GET", "/api/v1/vendor/escrows").getJSONArray("escrows")
        assertEquals(2, escrows.length())
        assertEquals("holding", escrows.getJSONObject(0).getString("status"))
        // The same express, all-time query through the API must agree with the screen: 37.5
        // revenue, 3 units sold and an express breakdown first.
        val express = catalog.vendor.call("GET", "/api/v1/vendor/accounting?period=all&order_type=express")
        assertEquals(37.5, express.getJSONObject("summary").getDouble("total_revenue"), 0.001)
        assertEquals(3, express.getJSONArray("top_products").getJSONObject(0).getInt("quantity_sold"))
        assertEquals("express", express.getJSONArray("order_type_breakdown").getJSONObject(0).getString("type"))
    }
}
