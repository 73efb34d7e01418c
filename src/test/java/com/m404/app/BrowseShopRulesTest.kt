/*
 * Checks two shop-page rules in one run. A vendor call puts the shop on vacation with a message
 * before the app starts. The test then opens the shop from the Shops list, expects the vacation
 * message, and walks through the reviews tab and the all-reviews page. Both must show their empty
 * states because no review was ever created.
 */
package com.m404.app

import android.app.Application
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import com.m404.stubs.AndroidKeyStoreStandIn
import com.m404.stubs.StandIns
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The shop pages' rules: a shop on vacation says so, and a shop without reviews shows the empty states. */
@RunWith(RobolectricTestRunner::class)
class BrowseShopRulesTest {
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(effectContext = StandardTestDispatcher())
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    companion object {
        @JvmStatic @BeforeClass fun keyStore() = AndroidKeyStoreStandIn.install()
    }

    @Before fun market() = StandIns.startMarket()

    @After fun stopTor() = TorManager.getInstance(app).stop()

    @Test
    fun `a shop on vacation shows its message, and a shop without reviews shows none on both its pages`() = compose.browseAs(app, "Shops", { catalog ->
        val books = catalog.category("Books")
        catalog.shop("Corner Shop")
        catalog.product("Blue Novel", books, "12.50")
        // The vendor session sets the vacation before the app launches, so the shop page already
        // has it the first time it opens.
        catalog.vendor.call("POST", "/api/v1/vendor/vacation", JSONObject().put("is_vacation", true).put("vacation_message", "Back in March"))
    }) {
        compose.tapText("Corner Shop")
        compose.waitForText("Back in March", 20_000)
        compose.tapText(app.getString(R.string.shop_reviews_tab))
        // The shop has no reviews, so the tab is expected to show its no-reviews text instead of a
        // list.
        compose.waitForText(app.getString(R.string.review_shop_no_reviews))
        compose.tapText(app.getString(R.string.shop_view_all_reviews))
        compose.waitForText(app.getString(R.string.review_empty_title), 20_000)
    }
}
