/*
 * Checks a product page's quantity, total and add to cart. The buyer opens a 12.50 book from the
 * products list and raises the quantity once. The test checks the total, adds the book to the
 * cart, waits for the confirmation and reads the buyer's cart count back from the server.
 */
package com.m404.app

import android.app.Application
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.m404.stubs.AndroidKeyStoreStandIn
import com.m404.stubs.StandIns
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A product's page: quantity, total, and add to cart into the stand-in's cart. */
@RunWith(RobolectricTestRunner::class)
class BrowseProductDetailTest {
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(effectContext = StandardTestDispatcher())
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    companion object {
        @JvmStatic @BeforeClass fun keyStore() = AndroidKeyStoreStandIn.install()
    }

    /**
     * The market is started before every test.
     */
    @Before fun market() = StandIns.startMarket()

    @After fun stopTor() = TorManager.getInstance(app).stop()

    @Test
    fun `a product opened from the list goes into the cart with the quantity chosen`() = compose.browseAs(app, "Products", { catalog ->
        val books = catalog.category("Books")
        catalog.shop("Corner Shop")
        catalog.product("Blue Novel", books, "12.50")
    }) {
        compose.tapText("Blue Novel")
        compose.waitForText("Blue Novel, as described.", 20_000)
        // One tap takes the quantity from 1 to 2, so the total becomes 2 × 12.50 = 25.00.
        compose.onNode(hasText("+") and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForText(app.getString(R.string.product_total, "25.00 \u20ac"))
        compose.onNode(hasText(app.getString(R.string.product_add_to_cart)) and hasClickAction())
            .performSemanticsAction(SemanticsActions.OnClick)
        // The French confirmation appears only after the server has accepted the add.
        compose.waitForText("Produit ajouté au panier.", 20_000)
        // The test expects a count of 1 after adding a quantity of 2.
        assertEquals(1, ServerSession(BUYER, BUYER_PASSWORD).call("GET", "/api/v1/app/badges").getInt("cart_count"))
    }
}
