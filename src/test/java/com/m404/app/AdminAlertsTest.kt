/*
 * Checks the admin alerts screen from end to end. A buyer opens a dispute on an order created
 * directly on the server; the admin then acknowledges the alert it raised and follows it to that
 * order. The market is reset first, and root is made an admin through the /__role call. Each
 * result is checked on screen and through the admin alerts API.
 */
package com.m404.app

import android.app.Application
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performSemanticsAction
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

@RunWith(RobolectricTestRunner::class)
class AdminAlertsTest {
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(effectContext = StandardTestDispatcher())
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * Root's password, used both in the login form and for the ServerSession.
     */
    private val password = "correct horse battery"

    companion object {
        @JvmStatic @BeforeClass fun standIns() {
            AndroidKeyStoreStandIn.install()
            StandIns.startMarket()
        }
    }

    /**
     * Stops the TorManager singleton so it does not stay running into the next test.
     */
    @After fun stopTor() = TorManager.getInstance(app).stop()

    /**
     * Runs the click action of the single clickable node with this text; fails if none or several
     * match.
     */
    private fun click(text: String) = compose.onNode(hasText(text) and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)

    @Test
    fun `a dispute a buyer opens is a critical alert, acknowledged by the admin, whose order it opens`() {
        // Clears the market so that counts, such as the single unacknowledged alert, cannot
        // include data from earlier tests.
        StandIns.call("POST", "/__reset")
        StandIns.installTor(app)
        ActivityScenario.launch(MainActivity::class.java).use {
            StandIns.runStartedServices(app)
            compose.skipToLogin(app)
            Accounts.register("root", password)
            StandIns.call("POST", "/__role", """{"username": "root", "role": "admin"}""")
            val catalog = Catalog()
            catalog.shop("Corner Shop")
            val novel = catalog.product("Blue Novel", catalog.category("Books"))
            val bob = catalog.buyerSession("bob")
            // The shop id is read back through the shop's slug, because both the new order and the
            // dispute path need it.
            val shopId = catalog.vendor.call("GET", "/api/v1/shops/corner-shop").getJSONObject("shop").get("id").toString()
            // Creates a shipped order for bob holding the novel; its id and order_number are used
            // below.
            val order = JSONObject(StandIns.call("POST", "/__order", JSONObject().put("shop_id", shopId).put("buyer", "bob")
                .put("status", "shipped").put("items", JSONArray().put(JSONObject().put("product_id", novel))).toString()))
            // The dispute path carries both the order id and the shop id.
            bob.call("POST", "/api/v1/orders/${order.getString("id")}/dispute/$shopId",
                JSONObject().put("reason", "not_received").put("description", "Nothing came after three weeks of waiting."))
            compose.logIn(app, "root", password)
            compose.waitForText(app.getString(R.string.admin_dashboard_active_users_24h), 20_000)

            compose.openAdminEntry("Alerts")
            compose.waitForText("Litige ouvert")
            // The acknowledge-all label with count 1 shows exactly one open alert.
            compose.waitForText(app.getString(R.string.admin_acknowledge_all_count, 1))
            click(app.getString(R.string.admin_alerts_acknowledge))
            compose.waitForText(app.getString(R.string.admin_alerts_acknowledged_badge))
            val root = ServerSession("root", password)
            // After the tap the server counts 0 unacknowledged alerts, and the alert shows up
            // under acknowledged=1.
            assertEquals(0, root.call("GET", "/api/v1/admin/alerts").getJSONObject("counts").getInt("unacknowledged"))
            assertEquals(true, root.call("GET", "/api/v1/admin/alerts?acknowledged=1").getJSONArray("alerts").getJSONObject(0).getBoolean("is_acknowledged"))

            // Seeing the order's number shows that the alert opened that order.
            click(app.getString(R.string.admin_alerts_view_order))
            compose.waitForText(order.getString("order_number"))
        }
    }
}
