/*
 * Seeds a shop, one product and a buyer's four-star review through Catalog before the app
 * launches, then as the vendor opens the reviews and posts a reply. The test waits both for the
 * server to hold vendor_reply and for the screen to show it, and after the activity has closed it
 * reads the stored text once more. Taps and typing go through the shared tapText and typeIn
 * helpers, each tap followed by half a second of clock.
 */
package com.m404.app

import android.app.Application
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.m404.stubs.AndroidKeyStoreStandIn
import com.m404.stubs.StandIns
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The shop's reviews, opened from the dashboard: its totals, a buyer's review, and the shop's reply to it. */
@RunWith(RobolectricTestRunner::class)
class VendorReviewsTest {
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(effectContext = StandardTestDispatcher())
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val password = "correct horse battery"

    companion object {
        @JvmStatic @BeforeClass fun standIns() {
            AndroidKeyStoreStandIn.install()
            StandIns.startMarket()
        }
    }

    @After fun stopTor() = TorManager.getInstance(app).stop()

    /**
     * The half second lets the screen react to the tap before the next step looks for anything.
     */
    private fun tap(text: String) = compose.tapText(text).also { compose.mainClock.advanceTimeBy(500) }
    private fun type(label: Int, text: String) = compose.typeIn(app.getString(label), text)
    private fun until(what: String, check: () -> Boolean) = compose.advanceUntil(what, check)

    @Test
    fun `the shop replies to a buyer's review and the reply is kept`() {
        // Catalog is given the test's password so its vendor account matches the login below.
        val catalog = Catalog(password)
        catalog.shop("Corner Shop")
        val novel = catalog.product("Blue Novel", catalog.category("Books"), "12.50")
        catalog.review(BUYER, "corner-shop", novel, 4, "Well packed, a little slow.")
        // The first review is the only one this test makes.
        fun review() = catalog.vendor.call("GET", "/api/v1/vendor/reviews").getJSONArray("reviews").getJSONObject(0)

        // Seeding is done over the API before Tor is installed and the activity launched.
        StandIns.installTor(app)
        ActivityScenario.launch(MainActivity::class.java).use {
            StandIns.runStartedServices(app)
            compose.skipToLogin(app)
            compose.logIn(app, "cat_vendor", password)
            compose.waitForText("Corner Shop", 30_000)
            tap(app.getString(R.string.vendor_dashboard_reviews))
            compose.waitForText(app.getString(R.string.vendor_reviews_statistics), 20_000)
            compose.waitForText("Well packed, a little slow.", 20_000)
            // The same reply label first opens the reply field, and after typing sends the reply.
            tap(app.getString(R.string.vendor_reviews_reply))
            type(R.string.vendor_reviews_reply_placeholder, "Thank you, we now ship the same day.")
            tap(app.getString(R.string.vendor_reviews_reply))
            // until polls the server until the review has a non-null vendor_reply; its first
            // argument is the failure text.
            until("the reply did not reach the server") { !review().isNull("vendor_reply") }
            compose.waitForText("Thank you, we now ship the same day.", 20_000)
            compose.waitForText(app.getString(R.string.vendor_reviews_your_reply), 20_000)
        }
        // Read after the activity has closed, this checks the reply stays on the server.
        assertEquals("Thank you, we now ship the same day.", review().getString("vendor_reply"))
    }
}
