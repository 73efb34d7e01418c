/*
 * Robolectric tests of the admin shop screens. startAsAdmin resets the market server, makes an
 * admin and two vendors with a shop each, then logs the admin into MainActivity. One test suspends
 * a shop through the list, the detail screen and a confirmation dialog. The other drives
 * AdminShopsViewModel and AdminShopDetailViewModel directly to check the inactive filter and the
 * error for an unknown shop id. Both compare against the admin shops endpoint, searched by name.
 */
package com.m404.app

import android.app.Application
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.m404.app.ui.admin.AdminShopDetailViewModel
import com.m404.app.ui.admin.AdminShopsViewModel
import com.m404.stubs.AndroidKeyStoreStandIn
import com.m404.stubs.StandIns
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdminShopsTest {
    // The drawer navigates, then closes in a coroutine: see RoleHomeTest.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(effectContext = StandardTestDispatcher())
    /**
     * Read anew from each test's Robolectric application.
     */
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val password = "correct horse battery"

    companion object {
        /**
         * Runs once before any test, so the key store replacement and market server are ready.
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

    /** Starts the app, makes an admin "root" and two vendors with a shop each, and logs root in. */
    private fun startAsAdmin(body: (ServerSession) -> Unit) {
        // Empties the server so the two shops made below are the only ones.
        StandIns.call("POST", "/__reset")
        StandIns.installTor(app)
        ActivityScenario.launch(MainActivity::class.java).use {
            StandIns.runStartedServices(app)
            compose.skipToLogin(app)
            Accounts.register("root", password)
            StandIns.call("POST", "/__role", """{"username": "root", "role": "admin"}""")
            // Two vendors with a shop each, so the status filter and name search have two shops to
            // tell apart.
            for ((vendor, shop) in listOf("vera" to "Vera Goods", "vince" to "Vince Tools")) {
                Accounts.register(vendor, password, "vendor")
                ServerSession(vendor, password).call("POST", "/api/v1/vendor/shop", JSONObject().put("name", shop).put("template", "classic"))
            }
            compose.logIn(app, "root", password)
            compose.waitForText(app.getString(R.string.admin_dashboard_active_users_24h), 20_000)
            // A fresh session for root, separate from the UI login above.
            body(ServerSession("root", password))
        }
    }

    /**
     * The first shop from a name search; "Vera" and "Vince" each match only their own shop.
     */
    private fun shop(root: ServerSession, name: String): JSONObject =
        root.call("GET", "/api/v1/admin/shops?search=$name").getJSONArray("shops").getJSONObject(0)

    @Test
    fun `an admin suspends a shop`() = startAsAdmin { root ->
        compose.openFromDrawer("Shops")
        compose.waitForText("Vince Tools")
        // The detail screen's deactivate action label, used both to wait for that screen and to
        // tap it.
        val suspend = app.getString(R.string.admin_shop_detail_action_deactivate)
        // The tap on the Vera Goods row is repeated until the detail's deactivate action appears.
        compose.clickUntilShown(suspend) { compose.onNodeWithText("Vera Goods").performClick() }
        compose.onNode(hasText(suspend) and hasClickAction()).performClick()
        compose.waitForText(app.getString(R.string.admin_shop_detail_confirm_toggle)) // the dialog
        // Confirms in the dialog; without this step nothing is sent to the server.
        compose.onNode(hasText(app.getString(R.string.admin_shop_detail_deactivate)) and hasClickAction()).performClick()
        // The exact text names the shop, so it also shows which shop was suspended.
        compose.waitForText("La boutique Vera Goods est suspendue.")
        compose.waitForText(app.getString(R.string.admin_shops_status_inactive))
        // The server must agree with the UI that Vera's shop is now inactive.
        assertFalse(shop(root, "Vera").getBoolean("is_active"))
    }

    @Test
    fun `the status filter keeps the suspended shops, an unknown shop shows the server's error`() = startAsAdmin { root ->
        root.call("PUT", "/api/v1/admin/shops/${shop(root, "Vince").getString("id")}/status", JSONObject())

        val shops = AdminShopsViewModel()
        // Setting the filter is what loads the list; the wait below covers the asynchronous
        // result.
        shops.setStatusFilter("inactive")
        awaitMain { shops.state.value is AdminShopsViewModel.UiState.Content }
        assertEquals(listOf("Vince Tools"), (shops.state.value as AdminShopsViewModel.UiState.Content).shops.map { it.name })

        val detail = AdminShopDetailViewModel()
        // After the reset no shop has id 999, so the load must end in the Error state with the
        // server's message.
        detail.load("999")
        awaitMain { detail.state.value is AdminShopDetailViewModel.UiState.Error }
        assertEquals("Boutique introuvable.", (detail.state.value as AdminShopDetailViewModel.UiState.Error).message)
    }
}
