/*
 * Checks the products list's category filter. A buyer logged in through asBuyer sees both
 * products, taps the Books category to narrow the list to Blue Novel, then taps the clear-filters
 * chip to bring Red Album back. asBuyer runs the same launch, sign-up, log-in and drawer steps as
 * browseAs, but with no beforeLogIn step and always landing on the empty conversations screen. The
 * test also calls hasActiveFilters directly to pin down which ProductFilterParams count as
 * filtered.
 */
package com.m404.app

import android.app.Application
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.m404.stubs.AndroidKeyStoreStandIn
import com.m404.stubs.StandIns
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import com.m404.app.ui.products.hasActiveFilters
import com.m404.shared.model.ProductFilterParams
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A buyer browses what a vendor put on sale: home, product detail and add to cart, shops and reviews. */
@RunWith(RobolectricTestRunner::class)
class BrowseTest {
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(effectContext = StandardTestDispatcher())
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val password = "correct horse battery"

    companion object {
        @JvmStatic @BeforeClass fun keyStore() = AndroidKeyStoreStandIn.install()
    }

    @Before fun market() = StandIns.startMarket()

    @After fun stopTor() = TorManager.getInstance(app).stop()

    /** Starts the app, makes the catalogue with [setUp], logs the buyer in and opens [item] of the drawer. */
    private fun asBuyer(item: String, setUp: (Catalog) -> Unit, test: () -> Unit) {
        // The catalogue is made before the launch, so the first load of the products list already
        // holds it.
        setUp(Catalog())
        StandIns.installTor(app)
        ActivityScenario.launch(MainActivity::class.java).use {
            StandIns.runStartedServices(app)
            compose.skipToLogin(app)
            Accounts.register("bella", password)
            compose.logIn(app, "bella", password)
            // The empty conversations text shows that log-in finished and the main screen is up
            // before the drawer is opened.
            compose.waitForText(app.getString(R.string.messaging_no_conversations), 20_000)
            compose.onNode(hasText("Menu") and hasClickAction()).performClick()
            compose.mainClock.advanceTimeBy(1_000) // the drawer slides open
            // The drawer's entry, not the bottom bar's tab of the same name.
            compose.onNode(hasText(item) and hasClickAction() and !SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))
                .performSemanticsAction(SemanticsActions.OnClick)
            compose.mainClock.advanceTimeBy(1_000) // the drawer slides shut
            test()
        }
    }

    /**
     * Waits for [text], then clicks the first clickable node showing it, so a text carried by
     * several clickable nodes still resolves to one.
     */
    private fun tap(text: String) {
        compose.waitForText(text)
        compose.onAllNodes(hasText(text) and hasClickAction()).onFirst().performClick()
    }

    @Test
    fun `the products list shows a category section that filters the list, and the filter chip clears it`() = asBuyer("Products", { catalog ->
        val books = catalog.category("Books")
        val music = catalog.category("Music")
        catalog.shop("Corner Shop")
        catalog.product("Blue Novel", books, "12.50")
        catalog.product("Red Album", music, "8.00")
    }) {
        // Waiting for Red Album, which only an unfiltered list shows, confirms the full list
        // loaded before filtering.
        compose.waitForText("Red Album", 20_000)
        tap("Books")
        // Waiting for the chip first makes sure the category filter is applied before the list is
        // checked.
        compose.waitForText(app.getString(R.string.product_clear_filters))
        compose.waitForText("Blue Novel")
        // Red Album is in Music, so the Books filter must hide it.
        assertFalse(compose.shows("Red Album"))
        tap(app.getString(R.string.product_clear_filters))
        compose.waitForText("Red Album")
        // A sort alone counts as an active filter, while default params count as none.
        assertTrue(hasActiveFilters(ProductFilterParams(sort = "price_asc")))
        assertFalse(hasActiveFilters(ProductFilterParams()))
    }
}
