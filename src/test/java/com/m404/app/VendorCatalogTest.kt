package com.m404.app

import android.app.Application
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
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
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A vendor buys from a grossiste's wholesale catalog: browse, product, shop; cart at the tier price, checkout, payment; orders. */
@RunWith(RobolectricTestRunner::class)
class VendorCatalogTest {
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(effectContext = StandardTestDispatcher())
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val password = "correct horse battery"
    /**
     * Set in market() before each test, so the three lateinit fields describe that test's seed.
     */
    private lateinit var catalog: Catalog
    private lateinit var grossiste: ServerSession
    private lateinit var productId: String

    companion object {
        @JvmStatic @BeforeClass fun keyStore() = AndroidKeyStoreStandIn.install()
    }

    /** The vendor (with a shop of its own) and a grossiste's shop with a 40 EUR product, 5 % off from 10 units. */
    @Before fun market() {
        StandIns.startMarket()
        catalog = Catalog(password)
        catalog.shop("Corner Shop")
        val category = catalog.category("Grains")
        grossiste = catalog.buyerSession("grain_gros")
        StandIns.call("POST", "/__role", """{"username": "grain_gros", "role": "grossiste"}""")
        grossiste.call("POST", "/api/v1/vendor/shop", JSONObject().put("name", "Grain Depot").put("template", "default")
            .put("description", "Rice by the pallet"))
        // A percentage tier with min_quantity 10 and value 5: from 10 units the unit price is 40
        // less 5 %, that is 38.00.
        productId = grossiste.upload("/api/v1/vendor/products", mapOf("title" to "Basmati 25 kg", "category_id" to "$category",
            "description" to "Long grain rice by the sack", "pricing_mode" to "simple", "price" to "40", "stock" to "100",
            "is_digital" to "0", "is_active" to "1", "is_slow_delivery" to "0", "tier_type" to "percentage",
            "price_tiers" to JSONArray().put(JSONObject().put("min_quantity", 10).put("value", 5)).toString())).getString("product_id")
    }

    @After fun stopTor() = TorManager.getInstance(app).stop()

    private fun tap(text: String) = compose.tapText(text).also { compose.mainClock.advanceTimeBy(500) }
    /**
     * Clicks the first node with this description through its semantics action, then lets 500 ms
     * of clock pass.
     */
    private fun tapIcon(description: String) {
        compose.onAllNodes(hasContentDescription(description)).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        compose.mainClock.advanceTimeBy(500)
    }

    private fun asVendor(entry: String, steps: () -> Unit) {
        StandIns.installTor(app)
        ActivityScenario.launch(MainActivity::class.java).use {
            StandIns.runStartedServices(app)
            compose.skipToLogin(app)
            compose.logIn(app, "cat_vendor", password)
            compose.waitForText("Corner Shop", 30_000)
            compose.openAdminEntry(entry)
            steps()
        }
    }

    @Test
    fun `the vendor browses the catalog, opens a product with its price tier, then its wholesaler's shop`() = asVendor("Wholesale catalog") {
        tap("Basmati 25 kg")
        // The tier line: 40 × 0.95 = 38.00 EUR from 10 units.
        compose.waitForText("\u2265 10 \u00d7 38.00 EUR (\u22125%)", 20_000)
        compose.waitForText(app.getString(R.string.vendor_catalog_product_stock, 100))
        tap(app.getString(R.string.vendor_catalog_product_shop, "Grain Depot"))
        compose.waitForText("Rice by the pallet", 20_000)
        compose.waitForText("Basmati 25 kg")
    }

    @Test
    fun `the cart's unit price follows the tier of its quantity, past the stock is refused, and checkout makes the grossiste's order`() =
        asVendor("Wholesale catalog") {
            fun cartLine() = catalog.vendor.call("GET", "/api/v1/vendor/catalog/cart").getJSONArray("items").getJSONObject(0)
            tap("Basmati 25 kg")
            compose.waitForText(app.getString(R.string.vendor_catalog_product_add_to_cart), 20_000)
            // 200 is past the 100 in stock, so adding to the cart is refused with the stock
            // message.
            compose.typeIn(app.getString(R.string.vendor_catalog_product_quantity), "200")
            tap(app.getString(R.string.vendor_catalog_product_add_to_cart))
            compose.waitForText("Stock insuffisant (100 disponibles).", 20_000)
            compose.typeIn(app.getString(R.string.vendor_catalog_product_quantity), "9")
            tap(app.getString(R.string.vendor_catalog_product_add_to_cart))
            compose.waitForText("Ajouté au panier.", 20_000)

            tapIcon(app.getString(R.string.vendor_catalog_cart))
            // 9 units stay below the 10-unit tier, so the line shows the base 40.00.
            compose.waitForText("9 \u00d7 40.00 EUR", 20_000)
            // Until the product screen has gone, two plus icons exist and tapIcon's onFirst could
            // pick the wrong one.
            compose.advanceUntil("the product screen, with its own plus icon, has slid away") {
                compose.onAllNodes(hasContentDescription(app.getString(R.string.vendor_catalog_product_plus))).fetchSemanticsNodes().size == 1
            }
            tapIcon(app.getString(R.string.vendor_catalog_product_plus))
            // The plus icon raises the quantity to 10, which reaches the tier: 38.00 per unit.
            compose.waitForText("10 \u00d7 38.00 EUR", 20_000)
            assertEquals(38.0, cartLine().getDouble("price"), 0.0)

            tap(app.getString(R.string.vendor_catalog_cart_checkout))
            compose.waitForText(app.getString(R.string.vendor_catalog_checkout_confirm), 20_000)
            tap("XMR")
            compose.typeIn(app.getString(R.string.vendor_catalog_checkout_shipping_info), "Dock 4, Lyon")
            tap(app.getString(R.string.vendor_catalog_checkout_confirm))
            compose.waitForText(app.getString(R.string.vendor_catalog_payment_details), 20_000)

            val orders = grossiste.call("GET", "/api/v1/vendor/orders").getJSONArray("orders")
            assertEquals(1, orders.length())
            val order = orders.getJSONObject(0)
            // 10 × 38.00 = 380.00 for the grossiste's order, which stays pending until it is paid.
            assertEquals(380.0, order.getDouble("items_total"), 0.0)
            assertEquals("pending", order.getString("status"))
            compose.waitForText(app.getString(R.string.vendor_catalog_payment_order, order.getString("order_number")))
            // The amount due is shown in the chosen currency, XMR, to eight decimals.
            compose.waitForText("2.53333333 XMR")
            // Checkout has emptied the vendor's cart.
            assertEquals(0, catalog.vendor.call("GET", "/api/v1/vendor/catalog/cart").getJSONArray("items").length())
        }

    @Test
    fun `a paid catalog order the grossiste prepares shows in the vendor's orders with its status history`() {
        // Seeds a paid order of 10 units, then the grossiste moves item 1 to processing, so the
        // history holds pending, paid and processing.
        val payment = catalog.paidCatalogOrder(productId, 10)
        grossiste.call("PUT", "/api/v1/vendor/orders/${payment.get("id")}/status", JSONObject().put("item_id", 1).put("status", "processing"))

        asVendor("Wholesale orders") {
            tap(payment.getString("order_number"))
            compose.waitForText(app.getString(R.string.vendor_catalog_order_detail_history), 20_000)
            compose.waitForText("Basmati 25 kg \u00d7 10")
            compose.waitForText("Pending")
            compose.waitForText(app.getString(R.string.vendor_orders_status_paid))
            compose.waitForText(app.getString(R.string.vendor_orders_status_processing))
        }
    }
}
