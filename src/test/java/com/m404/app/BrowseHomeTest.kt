/*
 * Checks that a buyer's home screen lists new products and categories from a vendor's catalogue,
 * and that tapping a product opens its page. The setup lambda creates one category, one shop and
 * one product before the buyer browses to Home. The test body waits for the section titles and the
 * category, then taps the product and waits for its page and price.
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

/** A buyer's home: the newest products and the categories that a vendor's catalogue fills. */
@RunWith(RobolectricTestRunner::class)
class BrowseHomeTest {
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
    fun `home shows the new products and the categories, and a product tapped opens its page`() = compose.browseAs(app, "Home", { catalog ->
        val books = catalog.category("Books")
        catalog.shop("Corner Shop")
        catalog.product("Blue Novel", books, "12.50")
    }) {
        // 20 seconds covers the first load of the home screen.
        compose.waitForText(app.getString(R.string.home_new_products), 20_000)
        compose.waitForText(app.getString(R.string.home_categories))
        compose.waitForText("Books")
        compose.tapText("Blue Novel")
        // The description marks the product page as loaded.
        compose.waitForText("Blue Novel, as described.", 20_000)
        // The price set as "12.50" is shown with the euro sign.
        compose.waitForText("12.50 \u20ac")
    }
}
