/*
 * Checks the cart against the server. Lines are added through the buyer's ServerSession, the cart
 * is opened in the app, changed through its line buttons, and read back from the cart summary
 * endpoint. The products map, filled while the catalogue is set up, maps titles to product ids.
 * Those ids feed the add calls, and the titles let tapOnLine tell the two lines apart. The second
 * test takes a product off sale through the vendor's session after it is already in the cart, and
 * expects the cart to drop it and disable checkout.
 */
package com.m404.app

import android.app.Application
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.isDialog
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

/** The buyer's cart: lines by shop, quantity, removal, and the server's validation that gates checkout. */
@RunWith(RobolectricTestRunner::class)
class CartTest {
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(effectContext = StandardTestDispatcher())
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    companion object {
        @JvmStatic @BeforeClass fun keyStore() = AndroidKeyStoreStandIn.install()
    }

    @Before fun market() = StandIns.startMarket()

    @After fun stopTor() = TorManager.getInstance(app).stop()

    /**
     * Title to product id; JUnit 4 makes a new test instance for each test, so each test starts
     * with this map empty.
     */
    private val products = mutableMapOf<String, String>()

    /** Puts [titles] into the buyer's cart on the stand-in, then opens the cart from the bottom bar. */
    private fun openCartWith(vararg titles: String): ServerSession {
        val buyer = ServerSession(BUYER, BUYER_PASSWORD)
        // Each title must already be a key of products; the cart is filled on the server before
        // the tab opens, so the first load shows it.
        titles.forEach { buyer.call("POST", "/api/v1/cart/add", JSONObject().put("product_id", products[it]).put("quantity", 1)) }
        // The Role.Tab matcher picks the bottom bar's tab rather than another clickable node with
        // the same text.
        compose.onNode(hasText("Cart") and hasClickAction() and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))
            .performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForText(app.getString(R.string.cart_shipping_note), 20_000)
        return buyer
    }

    /** Taps the button described [description] on the line of [title] (the drawer has buttons of the same name). */
    private fun tapOnLine(title: String, description: String) = compose.onNode(hasContentDescription(description) and hasClickAction()
        and hasAnyAncestor(hasAnyDescendant(hasText(title)) and !hasAnyDescendant(hasText(products.keys.first { it != title }))))
        .performSemanticsAction(SemanticsActions.OnClick)

    /**
     * Reads only the first shop group, which holds every line here because all the products come
     * from one shop.
     */
    private fun cartLines(buyer: ServerSession) = buyer.call("GET", "/api/v1/cart/summary").getJSONArray("shop_groups")
        .getJSONObject(0).getJSONArray("items")

    @Test
    fun `the cart groups its lines under the shop, a quantity raised and a line removed are held by the server`() =
        compose.browseAs(app, "Products", { catalog ->
            val books = catalog.category("Books")
            catalog.shop("Corner Shop")
            products["Blue Novel"] = catalog.product("Blue Novel", books, "12.50")
            products["Red Album"] = catalog.product("Red Album", books, "8.00")
        }) {
            val buyer = openCartWith("Blue Novel", "Red Album")
            compose.waitForText("Corner Shop")
            // cart_items_plural formatted with 2 gives the count text for the two lines.
            compose.waitForText(app.getString(R.string.cart_items_plural, 2))
            // 12.50 + 8.00 = 20.50 €.
            compose.waitForText("20.50 \u20ac")
            tapOnLine("Blue Novel", app.getString(R.string.cart_increase))
            compose.waitForText("25.00 \u20ac")
            compose.waitForText("33.00 \u20ac")
            assertEquals(2, cartLines(buyer).getJSONObject(0).getInt("quantity"))
            tapOnLine("Red Album", app.getString(R.string.delete))
            compose.waitForText(app.getString(R.string.cart_remove_item_title))
            // The dialog's Delete text button, narrowed by isDialog so that the line's delete
            // button, which has the same string as its description, is not matched.
            compose.onNode(hasText(app.getString(R.string.delete)) and hasClickAction() and hasAnyAncestor(isDialog()))
                .performSemanticsAction(SemanticsActions.OnClick)
            compose.waitForText(app.getString(R.string.cart_items_singular, 1))
            assertFalse(compose.shows("Red Album"))
            val lines = cartLines(buyer)
            assertEquals(1, lines.length())
            assertEquals("Blue Novel", lines.getJSONObject(0).getJSONObject("product").getString("title"))
        }

    @Test
    fun `a product taken off sale leaves the cart and keeps it from checkout`() {
        lateinit var catalog: Catalog
        compose.browseAs(app, "Products", { c ->
            catalog = c
            val books = c.category("Books")
            c.shop("Corner Shop")
            products["Blue Novel"] = c.product("Blue Novel", books, "12.50")
            products["Red Album"] = c.product("Red Album", books, "8.00")
        }) {
            openCartWith("Blue Novel", "Red Album")
            // Toggling the active flag through the vendor session takes the product off sale after
            // it is already in the cart.
            catalog.vendor.call("POST", "/api/v1/vendor/products/${products["Red Album"]}/toggle-active", JSONObject())
            // After the quantity change, the expected figure, 2 × 12.50 = 25.00 €, holds only Blue
            // Novel, with Red Album gone.
            tapOnLine("Blue Novel", app.getString(R.string.cart_increase))
            compose.waitForText("25.00 \u20ac")
            // Checkout is expected to stay disabled even after the off-sale line has left the
            // screen.
            compose.onNode(hasText(app.getString(R.string.vendor_catalog_cart_checkout))).assertIsNotEnabled()
            assertFalse(compose.shows("Red Album"))
        }
    }
}
