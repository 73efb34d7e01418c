/*
 * Checks two limits on adding a product to the cart. A book with a stock of 2 is created through
 * the catalog setup. On its page the buyer taps + three times, and the total must stop at two
 * units. The vendor then takes the product off sale through the API while the page is still open,
 * and the add to cart is expected to fail with the server's error and an empty cart.
 */
package com.m404.app

import android.app.Application
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import com.m404.stubs.AndroidKeyStoreStandIn
import com.m404.stubs.StandIns
import kotlinx.coroutines.test.StandardTestDispatcher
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

/** The rules of add to cart: the quantity stops at the stock, and the server refuses a product taken off sale. */
@RunWith(RobolectricTestRunner::class)
class BrowseAddToCartRulesTest {
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(effectContext = StandardTestDispatcher())
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    companion object {
        @JvmStatic @BeforeClass fun keyStore() = AndroidKeyStoreStandIn.install()
    }

    /**
     * Here the market is started before every test rather than once per class.
     */
    @Before fun market() = StandIns.startMarket()

    @After fun stopTor() = TorManager.getInstance(app).stop()

    @Test
    fun `the quantity stops at the stock, and a product the vendor took off sale meanwhile stays out of the cart`() {
        // Both are filled in inside the setup lambda and read later in the test body, which runs
        // after it.
        lateinit var catalog: Catalog
        lateinit var novel: String
        compose.browseAs(app, "Products", { c ->
            catalog = c
            val books = c.category("Books")
            c.shop("Corner Shop")
            // Stock 2, so at most 2 × 12.50 = 25.00 can be chosen.
            novel = c.product("Blue Novel", books, "12.50", mapOf("stock" to "2"))
        }) {
            compose.tapText("Blue Novel")
            compose.waitForText("Blue Novel, as described.", 20_000)
            // Three taps on + would reach quantity 4 without the cap. Advancing 100 ms after each
            // tap lets the StandardTestDispatcher run the state update before the next tap.
            repeat(3) {
                compose.onNode(hasText("+") and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
                compose.mainClock.advanceTimeBy(100)
            }
            compose.waitForText(app.getString(R.string.product_total, "25.00 \u20ac"))
            // 37.50 would mean a third unit was accepted beyond the stock.
            assertFalse(compose.shows(app.getString(R.string.product_total, "37.50 \u20ac")))
            // The page stays open with its add button enabled; only the server knows the product
            // is now off sale.
            catalog.vendor.call("POST", "/api/v1/vendor/products/$novel/toggle-active", JSONObject())
            compose.onNode(hasText(app.getString(R.string.product_add_to_cart)) and hasClickAction())
                .performSemanticsAction(SemanticsActions.OnClick)
            compose.waitForText("Produit introuvable.", 20_000)
            // The refused add leaves the buyer's cart count at 0.
            assertEquals(0, ServerSession(BUYER, BUYER_PASSWORD).call("GET", "/api/v1/app/badges").getInt("cart_count"))
        }
    }
}
