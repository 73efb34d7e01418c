/*
 * Checks that the products list pages through a category. Twenty-two products are created in one
 * category, more than the one page that the setup comment gives. After the category is tapped,
 * scrollGathering scrolls the list holding "Paged" items and collects every title it sees. The
 * whole run must end with exactly the 22 titles, so the second page was loaded with the category
 * filter kept.
 */
package com.m404.app

import android.app.Application
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import com.m404.stubs.AndroidKeyStoreStandIn
import com.m404.stubs.StandIns
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The products list pages: scrolling to its end loads the server's next page, with the filter kept. */
@RunWith(RobolectricTestRunner::class)
class BrowsePagingTest {
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(effectContext = StandardTestDispatcher())
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    companion object {
        @JvmStatic @BeforeClass fun keyStore() = AndroidKeyStoreStandIn.install()
    }

    @Before fun market() = StandIns.startMarket()

    @After fun stopTor() = TorManager.getInstance(app).stop()

    @Test
    fun `scrolling a category's products to the end loads its second page`() = compose.browseAs(app, "Products", { catalog ->
        val books = catalog.category("Books")
        catalog.shop("Corner Shop")
        // The server's pages hold 20 products.
        (1..22).forEach { catalog.product("Paged $it", books) }
    }) {
        compose.tapText("Books")
        // The clear-filters control appearing shows that the category filter is applied.
        compose.waitForText(app.getString(R.string.product_clear_filters))
        // The regex pulls titles such as "Paged 21" out of the shown text; gathering into a set
        // stops once 22 distinct titles are seen.
        val seen = compose.scrollGathering(hasScrollToIndexAction() and hasAnyDescendant(hasText("Paged ", substring = true)), Regex("Paged \\d+")) { it.size == 22 }
        // Exact equality fails on a missing title and on any extra title matching the pattern.
        assertEquals((1..22).map { "Paged $it" }.toSet(), seen)
    }
}
