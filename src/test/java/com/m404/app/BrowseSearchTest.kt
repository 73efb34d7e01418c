/*
 * Checks the products list search as the buyer types. Two books are created; after the search
 * opens, "novel" must show only Blue Novel. The misspelt "blue novl" must show the close-match
 * banner with Blue Novel. "zzzz" must show the no-results state. Because effects run on a test
 * dispatcher, the clock is advanced after some steps so that animations finish before the test
 * asserts a title is gone.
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

/** Search as the buyer types: matches, close matches under the fuzzy banner, and no results. */
@RunWith(RobolectricTestRunner::class)
class BrowseSearchTest {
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
    fun `search shows matches as the buyer types, close titles under a banner, and a no-results state`() = compose.browseAs(app, "Products", { catalog ->
        val books = catalog.category("Books")
        catalog.shop("Corner Shop")
        catalog.product("Blue Novel", books, "12.50")
        catalog.product("Red Album", books, "8.00")
    }) {
        // Red Album being shown means the unfiltered list has loaded.
        compose.waitForText("Red Album", 20_000)
        // More than one clickable node can carry the search description, so the first one is taken
        // instead of onNode, which would fail.
        compose.onAllNodes(hasContentDescription(app.getString(R.string.search)) and hasClickAction()).onFirst()
            .performSemanticsAction(SemanticsActions.OnClick)
        // The search screen shows its empty title before any query is typed.
        compose.waitForText(app.getString(R.string.product_search_empty_title))
        compose.mainClock.advanceTimeBy(1_000) // the products list slides away
        compose.onNode(hasSetTextAction()).performTextInput("novel")
        compose.waitForText("Blue Novel", 20_000)
        compose.mainClock.advanceTimeBy(1_000) // the results settle
        // "novel" must not match "Red Album"; the check only comes after the clock advance, so a
        // fading item is not counted.
        assertFalse(compose.shows("Red Album"))
        // Replacement swaps the whole query; input would append to "novel".
        compose.onNode(hasSetTextAction()).performTextReplacement("blue novl")
        // No title contains "blue novl", so the close-match banner quotes the query and still
        // lists Blue Novel.
        compose.waitForText("Aucun résultat exact pour « blue novl » : voici les produits les plus proches.", 20_000)
        compose.waitForText("Blue Novel")
        compose.onNode(hasSetTextAction()).performTextReplacement("zzzz")
        compose.waitForText(app.getString(R.string.product_search_no_results_subtitle), 20_000)
        compose.mainClock.advanceTimeBy(1_000) // the results fade out
        // After the no-results state appears and the clock advances, the earlier match must be
        // gone.
        assertFalse(compose.shows("Blue Novel"))
    }
}
