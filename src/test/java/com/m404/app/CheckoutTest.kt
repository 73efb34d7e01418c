/*
 * Checks checkout from start to finish. shop sets up a shipping zone and a promo code through the
 * vendor session, and checkout puts two novels in the buyer's cart on the server and opens the
 * checkout screen. The tests then fill the form through type and tap. The first test confirms an
 * order, compares the payment screen with the order the server holds and calls payOrder, then
 * waits for the screen's next poll to show it paid. The second sends an empty form and a wrong
 * code, and checks that no order was made and the cart is kept.
 */
package com.m404.app

import android.app.Application
import android.os.Looper
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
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

/** Checkout of the cart (address, shipping zone, promo code) into an order, and its payment until the server marks it paid. */
@RunWith(RobolectricTestRunner::class)
class CheckoutTest {
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(effectContext = StandardTestDispatcher())
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    companion object {
        @JvmStatic @BeforeClass fun keyStore() = AndroidKeyStoreStandIn.install()
    }

    @Before fun market() = StandIns.startMarket()

    @After fun stopTor() = TorManager.getInstance(app).stop()

    /**
     * Product id of Blue Novel, set by shop during browseAs's catalogue step and read later by
     * checkout.
     */
    private lateinit var novel: String

    /** A shop shipping to France and Belgium for 5 €, with the code WELCOME10 (-10 %), and its novel at 12.50 €. */
    private fun shop(catalog: Catalog) {
        catalog.shop("Corner Shop")
        novel = catalog.product("Blue Novel", catalog.category("Books"), "12.50")
        // A zone for FR and BE at rate 5.0, so choosing France gives the Europe zone.
        catalog.vendor.call("POST", "/api/v1/vendor/shipping-zones", JSONObject().put("name", "Europe")
            .put("countries", JSONArray().put("FR").put("BE")).put("rate", 5.0).put("is_active", true))
        catalog.vendor.call("POST", "/api/v1/vendor/promo-codes", JSONObject().put("code", "WELCOME10").put("type", "percentage")
            .put("value", 10).put("is_active", true))
    }

    /** Puts two novels in the buyer's cart on the stand-in, opens the cart from the bottom bar and goes on to checkout. */
    private fun checkout(): ServerSession {
        val buyer = ServerSession(BUYER, BUYER_PASSWORD)
        // Quantity 2 makes the subtotal 2 × 12.50 = 25.00 €.
        buyer.call("POST", "/api/v1/cart/add", JSONObject().put("product_id", novel).put("quantity", 2))
        compose.onNode(hasText("Cart") and hasClickAction() and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))
            .performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForText(app.getString(R.string.cart_shipping_note), 20_000)
        compose.onNode(hasText(app.getString(R.string.vendor_catalog_cart_checkout)) and hasClickAction())
            .performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForText(app.getString(R.string.checkout_shipping_address), 20_000)
        return buyer
    }

    private fun type(label: Int, text: String) {
        // Finds the editable field labelled with the [label] string; onNode fails if no field, or
        // more than one, matches.
        val field = compose.onNode(hasSetTextAction() and hasText(app.getString(label)))
        field
        field.performTextReplacement(text)
    }

    /** Waits for [text] while the main looper's clock moves on [stepMs] at a time (the view models' own delays). */
    private fun waitWhileTimePasses(text: String, stepMs: Long) {
        val end = System.currentTimeMillis() + 30_000
        while (!compose.shows(text)) {
            // A 30 s wall-clock limit; check throws IllegalStateException once it passes.
            check(System.currentTimeMillis() < end) { "\"$text\" did not show" }
            // Moves the Robolectric main looper on by [stepMs] so delayed posts there fire, then
            // moves the compose clock on 50 ms and lets real time pass for background work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
            compose.mainClock.advanceTimeBy(50)
            Thread.sleep(10)
        }
    }

    private fun tap(text: String) {
        compose.waitForText(text)
        // Unlike tapText, onNode needs exactly one clickable node showing [text].
        compose.onNode(hasText(text) and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
    }

    @Test
    fun `an order placed with an address, a shipping zone and a promo code is paid once its address is credited`() =
        compose.browseAs(app, "Products", ::shop) {
            val buyer = checkout()
            type(R.string.checkout_full_name, "Bella Buyer")
            type(R.string.checkout_address, "1 rue des Livres")
            type(R.string.checkout_city, "Paris")
            type(R.string.checkout_postal_code, "75001")
            tap("France")
            waitWhileTimePasses("Europe", 100) // the shipping estimate waits 300 ms for more changes
            // The code is typed in lower case, and the applied message is expected to show it as
            // WELCOME10.
            type(R.string.checkout_promo_code, "welcome10")
            tap(app.getString(R.string.checkout_promo_apply))
            compose.waitForText(app.getString(R.string.checkout_promo_applied, "WELCOME10"))
            // 25.00 − 10 % = 22.50, plus 5.00 shipping = 27.50 €.
            compose.waitForText("27.50 \u20ac")
            tap(app.getString(R.string.checkout_confirm_order))
            compose.waitForText(app.getString(R.string.payment_amount_to_send), 20_000)
            // Waits for the payment screen's BTC figure for the 27.50 € order.
            compose.waitForText("0.00045833 BTC")
            // The buyer's only order, so index 0.
            val placed = buyer.call("GET", "/api/v1/orders").getJSONArray("orders").getJSONObject(0)
            assertEquals(27.5, placed.getDouble("total"), 1e-9)
            assertEquals("pending", placed.getString("status"))
            val order = buyer.call("GET", "/api/v1/checkout/payment/${placed.getString("id")}").getJSONObject("order")
            // The screen must show the same payment address the server gave the order.
            compose.waitForText(order.getString("payment_address"))
            payOrder(order)
            // Steps of 1 s reach a 15 s poll after fifteen turns of the loop, well within the 30 s
            // limit.
            waitWhileTimePasses(app.getString(R.string.payment_received), 1_000) // the screen polls every 15 s
            assertEquals("paid", buyer.call("GET", "/api/v1/orders").getJSONArray("orders").getJSONObject(0).getString("status"))
        }

    @Test
    fun `checkout asks for the address, and a wrong promo code is refused with the server's reason`() =
        compose.browseAs(app, "Products", ::shop) {
            val buyer = checkout()
            tap(app.getString(R.string.checkout_confirm_order))
            // Confirming with the form empty gives the name error.
            compose.waitForText("Le nom est requis")
            type(R.string.checkout_promo_code, "NOPE")
            tap(app.getString(R.string.checkout_promo_apply))
            compose.waitForText("Code promo invalide ou expiré.")
            // Neither failure may place an order or empty the cart: there are no orders and one
            // shop group is left.
            assertEquals(0, buyer.call("GET", "/api/v1/orders").getJSONArray("orders").length())
            assertEquals(1, buyer.call("GET", "/api/v1/cart/summary").getJSONArray("shop_groups").length())
        }
}
