/*
 * Robolectric tests of admin review-report moderation. startAsAdmin resets the market server and
 * seeds an admin and a vendor shop with one product. A buyer then gets two completed orders there,
 * each reviewed with one star, and the vendor reports both reviews. One test drives
 * AdminReviewReportsViewModel directly to check the pending filter and the refusal of a blank
 * reason; the other hides a review through the Compose UI. Both verify the outcome on the server,
 * through the shop's public reviews read as the buyer and through the admin report list.
 */
package com.m404.app

import android.app.Application
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.m404.app.ui.admin.AdminReviewReportsViewModel
import com.m404.stubs.AndroidKeyStoreStandIn
import com.m404.stubs.StandIns
import kotlinx.coroutines.launch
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

@RunWith(RobolectricTestRunner::class)
class AdminReviewReportsTest {
    // The drawer navigates, then closes in a coroutine: see RoleHomeTest.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(effectContext = StandardTestDispatcher())
    /**
     * Read fresh on each use from the Robolectric application of the current test.
     */
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * Shared by all three accounts and their ServerSession logins.
     */
    private val password = "correct horse battery"

    companion object {
        /**
         * Installed once per class, before any activity is launched.
         */
        @JvmStatic @BeforeClass fun standIns() {
            AndroidKeyStoreStandIn.install()
            StandIns.startMarket()
        }
    }

    /**
     * Stops the TorManager singleton so each test starts its own.
     */
    @After fun stopTor() = TorManager.getInstance(app).stop()

    /**
     * Starts the app; the buyer carl reviews his two completed orders at vera's shop ("Fine lamp." then "Scam, avoid."),
     * vera reports both reviews, root logs in. The body gets root and the shop's slug.
     */
    private fun startAsAdmin(body: (ServerSession, String) -> Unit) {
        // Clears the server so the two reports below are the only ones, which the list indices in
        // the tests depend on.
        StandIns.call("POST", "/__reset")
        StandIns.installTor(app)
        ActivityScenario.launch(MainActivity::class.java).use {
            StandIns.runStartedServices(app)
            compose.skipToLogin(app)
            Accounts.register("root", password)
            Accounts.register("vera", password, "vendor")
            Accounts.register("carl", password)
            // Makes root an admin before its category call.
            StandIns.call("POST", "/__role", """{"username": "root", "role": "admin"}""")
            val root = ServerSession("root", password)
            val category = root.call("POST", "/api/v1/admin/categories", JSONObject().put("name", "Home")).getJSONObject("category").getInt("id")
            val vera = ServerSession("vera", password)
            // Its id is needed for the orders and review paths, and its slug for the public review
            // page that the test body reads.
            val shop = vera.call("POST", "/api/v1/vendor/shop", JSONObject().put("name", "Vera Goods").put("template", "classic"))
                .getJSONObject("shop")
            // The product_id from the form reply becomes the single item of each order.
            val lamp = vera.postForm("/api/v1/vendor/products", mapOf("title" to "Brass lamp", "category_id" to category,
                "description" to "Handmade.", "price" to 20, "stock" to 3)).getString("product_id")
            val carl = ServerSession("carl", password)
            // One order, review and report per comment, in this order, so the "Fine lamp." report
            // is older than the "Scam, avoid." one.
            for (comment in listOf("Fine lamp.", "Scam, avoid.")) {
                // /__order writes a completed order for carl directly, so he can review it without
                // checking out through the app.
                val order = JSONObject(StandIns.call("POST", "/__order", JSONObject().put("shop_id", shop.getString("id")).put("buyer", "carl")
                    .put("status", "completed").put("items", JSONArray().put(JSONObject().put("product_id", lamp))).toString())).getString("id")
                val review = carl.call("POST", "/api/v1/orders/$order/review/${shop.getString("id")}",
                    JSONObject().put("rating", 1).put("comment", comment)).getJSONObject("review").getString("id")
                // vera, the shop's owner, reports each review right after it is posted.
                vera.call("POST", "/api/v1/reviews/$review/report", JSONObject().put("reason", "Not a real buyer").put("description", "Bought nothing here."))
            }
            compose.logIn(app, "root", password)
            compose.waitForText(app.getString(R.string.admin_dashboard_active_users_24h), 20_000)
            body(root, shop.getString("slug"))
        }
    }

    /**
     * Comments on the shop's public review page, fetched as carl; a hidden review should be
     * missing from it.
     */
    private fun shownReviews(slug: String): List<String> = ServerSession("carl", password).call("GET", "/api/v1/shops/$slug/reviews")
        .getJSONObject("reviews").getJSONArray("data").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("comment") } }

    @Test
    fun `the pending filter keeps the open reports, a review is not hidden without a reason`() = startAsAdmin { root, slug ->
        val reports = AdminReviewReportsViewModel()
        val events = mutableListOf<String>()
        reports.viewModelScope.launch { reports.events.collect { events += it } }
        // The list puts the newest report first, so index 1 is the "Fine lamp." report; dismissing
        // it leaves only the other one pending.
        val first = root.call("GET", "/api/v1/admin/reviews/reports").getJSONArray("reports").getJSONObject(1).getString("id")
        root.call("PUT", "/api/v1/admin/reviews/reports/$first", JSONObject().put("status", "dismissed"))
        // Setting the filter is the only load call here; the wait below covers its asynchronous
        // result.
        reports.setStatusFilter("pending")
        awaitMain { reports.state.value is AdminReviewReportsViewModel.UiState.Content }
        val content = reports.state.value as AdminReviewReportsViewModel.UiState.Content
        assertEquals(listOf("Scam, avoid."), content.reports.map { it.review?.comment })

        // A reason of one space counts as missing: the expected outcome is a single message event,
        // with both reviews still on the shop page.
        reports.hideReview(content.reports.single().review!!.id, " ")
        awaitMain { events.isNotEmpty() }
        assertEquals(listOf("Le motif est requis."), events)
        assertEquals(setOf("Scam, avoid.", "Fine lamp."), shownReviews(slug).toSet())
    }

    @Test
    fun `an admin hides a reported review with a reason and it leaves the shop's page`() = startAsAdmin { root, slug ->
        compose.openAdminEntry("Review reports")
        compose.waitForText("Scam, avoid.")
        // Matches the hide buttons: one on each card, plus the one under the reason field once it
        // is open.
        val hide = hasText(app.getString(R.string.admin_reviews_hide)) and hasClickAction()
        // The newest report's: "Scam, avoid."; tapped again until its reason field shows.
        compose.clickUntilShown(app.getString(R.string.admin_reviews_hide_reason_label)) {
            compose.onAllNodes(hide)[0].performSemanticsAction(SemanticsActions.OnClick)
        }
        compose.onNode(hasSetTextAction() and hasText(app.getString(R.string.admin_reviews_hide_reason_label))).performTextInput("Fake review")
        compose.onAllNodes(hide)[1].performSemanticsAction(SemanticsActions.OnClick) // the reason's button, under the card's
        // The card's status label changes to actioned once hiding succeeds.
        compose.waitForText(app.getString(R.string.admin_reviews_status_actioned))
        assertEquals(listOf("Fine lamp."), shownReviews(slug))
        // Index 0 is the newest report, the one whose review was just hidden.
        assertEquals("actioned", root.call("GET", "/api/v1/admin/reviews/reports").getJSONArray("reports").getJSONObject(0).getString("status"))
    }
}
