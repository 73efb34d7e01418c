/*
 * Checks the shop list, a shop's page and its paged all-reviews screen against a catalogue of one
 * shop, one product and twelve reviews. The list row and the shop page both show the rating
 * summary. scrollGathering first scrolls the reviews tab until the view-all entry appears. It then
 * scrolls the all-reviews list, collecting review texts until all twelve distinct ones have been
 * seen.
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

/** Shops: the list, a shop's page with its products and reviews, and all its reviews page by page. */
@RunWith(RobolectricTestRunner::class)
class BrowseShopsTest {
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(effectContext = StandardTestDispatcher())
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    companion object {
        @JvmStatic @BeforeClass fun keyStore() = AndroidKeyStoreStandIn.install()
    }

    @Before fun market() = StandIns.startMarket()

    @After fun stopTor() = TorManager.getInstance(app).stop()

    @Test
    fun `a shop opened from the list shows its products and rating, and all its reviews load page by page`() = compose.browseAs(app, "Shops", { catalog ->
        val books = catalog.category("Books")
        val shop = catalog.shop("Corner Shop")
        val novel = catalog.product("Blue Novel", books, "12.50")
        (1..12).forEach { catalog.review("rita", shop, novel, 4, "Review $it") }
    }) {
        // Twelve reviews, each rated 4, give the average 4.0 and the count 12 in the shop's list
        // row.
        compose.waitForText("\u2605 4.0 (12) \u00b7 1", 20_000)
        compose.tapText("Corner Shop")
        compose.waitForText("Blue Novel", 20_000)
        compose.waitForText("\u2605 4.0 (12)")
        compose.tapText(app.getString(R.string.shop_reviews_tab))
        val allReviews = app.getString(R.string.shop_view_all_reviews)
        // Stops as soon as the view-all text is on screen, which may take scrolling past the
        // reviews shown in the tab.
        compose.scrollGathering(hasScrollToIndexAction() and hasAnyDescendant(hasText("Review ", substring = true)), Regex(allReviews)) { it.isNotEmpty() }
        compose.tapText(allReviews)
        // Scrolling one item at a time lets the later pages load; this stops once 12 distinct
        // review texts have been gathered, or fails after scrollGathering's default 30 s.
        val seen = compose.scrollGathering(hasScrollToIndexAction() and hasAnyDescendant(hasText("Review ", substring = true)), Regex("Review \\d+")) { it.size == 12 }
        // Compared as sets: every review from 1 to 12 must have shown, in any order, with none
        // missing.
        assertEquals((1..12).map { "Review $it" }.toSet(), seen)
    }
}
