/*
 * Robolectric tests of the admin product screens, run against the market server that
 * StandIns.startMarket starts. startAsAdmin resets that server and seeds an admin, a vendor's shop
 * and two products through ServerSession calls. It then logs the admin into MainActivity, and each
 * test drives either AdminProductsViewModel directly or the Compose UI. Every result is checked by
 * reading the server back over the admin or public product endpoints, so the assertions depend on
 * the seeding order. Effects run on a StandardTestDispatcher, so the waits advance the Compose
 * main clock while polling instead of only sleeping.
 */
package com.m404.app

import android.app.Application
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.m404.app.ui.admin.AdminProductsViewModel
import com.m404.stubs.AndroidKeyStoreStandIn
import com.m404.stubs.StandIns
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdminProductsTest {
    // The drawer navigates, then closes in a coroutine: see RoleHomeTest.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(effectContext = StandardTestDispatcher())
    /**
     * A getter, so each use fetches the application context of the current Robolectric run instead
     * of keeping one across tests.
     */
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * Used both to register every account and to open each ServerSession, so the two must stay the
     * same value.
     */
    private val password = "correct horse battery"

    companion object {
        /**
         * Runs once for the class, so the key store replacement is installed and the market server
         * is running before any test launches the activity.
         */
        @JvmStatic @BeforeClass fun standIns() {
            AndroidKeyStoreStandIn.install()
            StandIns.startMarket()
        }
    }

    /**
     * Stops the TorManager singleton after each test so that its state does not carry into the
     * next launch.
     */
    @After fun stopTor() = TorManager.getInstance(app).stop()

    /** Starts the app; the admin "root" makes a category, the vendor "vera" a shop with a lamp then a chair; root logs in. */
    private fun startAsAdmin(body: (ServerSession) -> Unit) {
        // Empties the server so each test seeds from nothing; the single category, the two product
        // titles and the featured order below all rely on this.
        StandIns.call("POST", "/__reset")
        StandIns.installTor(app)
        ActivityScenario.launch(MainActivity::class.java).use {
            StandIns.runStartedServices(app)
            compose.skipToLogin(app)
            Accounts.register("root", password)
            Accounts.register("vera", password, "vendor")
            // root was registered without a role argument; this sets its role to admin before
            // root's first admin request below.
            StandIns.call("POST", "/__role", """{"username": "root", "role": "admin"}""")
            val root = ServerSession("root", password)
            // The category's numeric id from the response is what the product form takes as
            // category_id.
            val category = root.call("POST", "/api/v1/admin/categories", JSONObject().put("name", "Home")).getJSONObject("category").getInt("id")
            val vera = ServerSession("vera", password)
            vera.call("POST", "/api/v1/vendor/shop", JSONObject().put("name", "Vera Goods").put("template", "classic"))
            // The lamp is created before the chair; both tests look products up by these exact
            // titles.
            for (title in listOf("Brass lamp", "Oak chair")) {
                vera.postForm("/api/v1/vendor/products", mapOf("title" to title, "category_id" to category,
                    "description" to "Handmade.", "price" to 20, "stock" to 3))
            }
            // root logs in through the UI only after all seeding, and the dashboard's active-users
            // label (waited on for up to 20 s) shows the admin home is up.
            compose.logIn(app, "root", password)
            compose.waitForText(app.getString(R.string.admin_dashboard_active_users_24h), 20_000)
            body(root)
        }
    }

    /**
     * Maps each title to its product JSON from the admin list; associate keeps the last entry for
     * a repeated title, so titles must stay unique.
     */
    private fun products(root: ServerSession) = root.call("GET", "/api/v1/admin/products").getJSONArray("products").let { a ->
        (0 until a.length()).associate { a.getJSONObject(it).getString("title") to a.getJSONObject(it) }
    }

    @Test
    fun `the status and category filters narrow the list, an action on a deleted product gives the server's error`() = startAsAdmin { root ->
        val lamp = products(root).getValue("Brass lamp").getString("id")
        // After this call the lamp is inactive, which the inactive filter below relies on to
        // return the lamp alone.
        root.call("PUT", "/api/v1/admin/products/$lamp/status", JSONObject())

        val model = AdminProductsViewModel()
        val events = mutableListOf<String>()
        // Collection starts in the model's own scope before any action, so the one-shot message
        // from toggleFeatured is caught.
        model.viewModelScope.launch { model.events.collect { events += it } }
        model.setStatusFilter("inactive")
        awaitMain { model.state.value is AdminProductsViewModel.UiState.Content }
        val hidden = model.state.value as AdminProductsViewModel.UiState.Content
        assertEquals(listOf("Brass lamp"), hidden.products.map { it.title })
        // After the reset the only category is the one created above, so id 999 matches no product
        // and the state must become Empty.
        model.setCategoryFilter("999")
        awaitMain { model.state.value == AdminProductsViewModel.UiState.Empty }

        // The lamp is deleted on the server while the model still holds its id, so toggleFeatured
        // targets a product that no longer exists.
        root.call("DELETE", "/api/v1/admin/products/$lamp")
        model.toggleFeatured(lamp)
        awaitMain { events.isNotEmpty() }
        assertEquals(listOf("Produit introuvable."), events)
    }

    /**
     * Polls until at least count nodes match, failing after 30 s. Each round advances the Compose
     * clock by 50 ms so pending effects and loads can run, then sleeps 10 ms so that server
     * replies on other threads can arrive.
     */
    private fun awaitNodes(matcher: androidx.compose.ui.test.SemanticsMatcher, count: Int) {
        val end = System.currentTimeMillis() + 30_000
        while (compose.onAllNodes(matcher).fetchSemanticsNodes().size < count) {
            check(System.currentTimeMillis() < end) { "fewer than $count nodes: $matcher" }
            compose.mainClock.advanceTimeBy(50)
            Thread.sleep(10)
        }
    }

    /**
     * Titles of the public featured_products list in the server's order, which is the order buyers
     * get.
     */
    private fun featuredTitles(root: ServerSession) = root.call("GET", "/api/v1/products").getJSONArray("featured_products")
        .let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("title") } }

    @Test
    fun `an admin features the lamp after the chair, then puts it first, and the buyers' featured products follow`() = startAsAdmin { root ->
        root.call("PUT", "/api/v1/admin/products/${products(root).getValue("Oak chair").getString("id")}/featured", JSONObject())
        // The chair is featured over the API first, so the lamp joins second when its button is
        // tapped.
        compose.openFromDrawer("Products")
        compose.waitForText("Brass lamp")
        // The lamp's button: the chair is featured already.
        compose.onNode(hasText(app.getString(R.string.admin_products_add_featured)) and hasClickAction())
            .performSemanticsAction(SemanticsActions.OnClick)
        // The position label formatted with 2: the lamp now follows the chair.
        compose.waitForText(app.getString(R.string.admin_products_featured_position, 2))
        assertEquals(listOf("Oak chair", "Brass lamp"), featuredTitles(root))
        compose.onNode(hasText(app.getString(R.string.admin_products_manage_featured)) and hasClickAction())
            .performSemanticsAction(SemanticsActions.OnClick)
        val moveUp = hasContentDescription(app.getString(R.string.admin_featured_move_up)) and hasClickAction()
        awaitNodes(moveUp, 2) // the featured list, once loaded
        // With two featured rows, index 1 is the lamp; moving it up puts it ahead of the chair.
        compose.onAllNodes(moveUp)[1].performSemanticsAction(SemanticsActions.OnClick) // the lamp, second
        val save = hasContentDescription(app.getString(R.string.save)) and hasClickAction()
        awaitNodes(save, 1) // offered once the order has changed
        compose.onAllNodes(save).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        // Saving completes asynchronously, so the public list is polled for up to 30 s until the
        // lamp leads.
        val end = System.currentTimeMillis() + 30_000
        while (featuredTitles(root) != listOf("Brass lamp", "Oak chair")) {
            check(System.currentTimeMillis() < end) { "the featured order is still ${featuredTitles(root)}" }
            compose.mainClock.advanceTimeBy(100)
            Thread.sleep(50)
        }
    }
}
