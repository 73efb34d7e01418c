/*
 * Tests the admin orders list and detail over three orders at vera's shop. Two are carl's paid and
 * pending orders of two lamps each, made through the market's order endpoint. The third is one
 * lamp that root buys through the cart and checkout and pays in XMR. startAsAdmin builds this,
 * logs root in and hands the body root's session with the three order numbers in that order. The
 * first test forces a status through the detail screen's form and confirm dialog. The second
 * drives AdminOrdersViewModel and AdminOrderDetailViewModel for search, a refused transition and
 * the payment data of root's order.
 */
package com.m404.app

import android.app.Application
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.m404.app.ui.admin.AdminOrderDetailViewModel
import com.m404.app.ui.admin.AdminOrdersViewModel
import com.m404.stubs.AndroidKeyStoreStandIn
import com.m404.stubs.StandIns
import kotlinx.coroutines.launch
import org.json.JSONArray
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdminOrdersTest {
    // The drawer navigates, then closes in a coroutine: see RoleHomeTest.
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
     * Starts the app; vera's shop sells a lamp, the buyer carl has a paid order of two lamps and a
     * pending one (made by the stand-in's operator), and root a lamp bought and paid in XMR; root logs in.
     */
    private fun startAsAdmin(body: (ServerSession, List<String>) -> Unit) {
        StandIns.call("POST", "/__reset")
        StandIns.installTor(app)
        ActivityScenario.launch(MainActivity::class.java).use {
            StandIns.runStartedServices(app)
            compose.skipToLogin(app)
            // vera is registered with the vendor role. root is made admin below.
            Accounts.register("root", password)
            Accounts.register("vera", password, "vendor")
            Accounts.register("carl", password)
            StandIns.call("POST", "/__role", """{"username": "root", "role": "admin"}""")
            val root = ServerSession("root", password)
            // The product form needs a category, and this id goes in its category_id field.
            val category = root.call("POST", "/api/v1/admin/categories", JSONObject().put("name", "Home")).getJSONObject("category").getInt("id")
            val vera = ServerSession("vera", password)
            val shop = vera.call("POST", "/api/v1/vendor/shop", JSONObject().put("name", "Vera Goods").put("template", "classic"))
                .getJSONObject("shop").getString("id")
            // Products are posted as a form, not as JSON. The lamp costs 20 and has a stock of 3.
            val lamp = vera.postForm("/api/v1/vendor/products", mapOf("title" to "Brass lamp", "category_id" to category,
                "description" to "Handmade.", "price" to 20, "stock" to 3)).getString("product_id")
            // map keeps the list order: paid first, then pending.
            val orders = listOf("paid", "pending").map { status ->
                JSONObject(StandIns.call("POST", "/__order", JSONObject().put("shop_id", shop).put("buyer", "carl").put("status", status)
                    .put("items", JSONArray().put(JSONObject().put("product_id", lamp).put("quantity", 2))).toString())).getString("order_number")
            }
            // A zone covering FR, the country in root's checkout address.
            vera.call("POST", "/api/v1/vendor/shipping-zones", JSONObject().put("name", "France").put("countries", JSONArray().put("FR")))
            // root buys one lamp through the cart as any buyer would, so this order has a deposit
            // to pay.
            root.call("POST", "/api/v1/cart/add", JSONObject().put("product_id", lamp).put("quantity", 1))
            val bought = root.call("POST", "/api/v1/checkout", JSONObject().put("selected_currency", "XMR").put("name", "Root")
                .put("address", "1 quai du Port").put("city", "Lyon").put("postal_code", "69001").put("country", "FR")).getJSONObject("order")
            payOrder(bought)
            compose.logIn(app, "root", password)
            compose.waitForText(app.getString(R.string.admin_dashboard_active_users_24h), 20_000)
            // The body gets [paid, pending, bought], which the tests destructure.
            body(root, orders + bought.getString("order_number"))
        }
    }

    @Test
    fun `an admin opens an order with its items and forces it to processing with a reason`() = startAsAdmin { root, (paid, pending) ->
        compose.openFromDrawer("Orders")
        compose.waitForText(pending)
        compose.waitForText(paid)
        // root's order: its total in euros, then the XMR it was paid with
        compose.advanceUntil("root's order did not show its amounts") {
            // A substring match, since the row holds more text than this.
            compose.onAllNodes(hasText("root · 20.00 € · 0.133333 XMR", substring = true)).fetchSemanticsNodes().isNotEmpty()
        }
        // Clicking the paid row is retried until the detail's force-status form shows.
        compose.clickUntilShown(app.getString(R.string.admin_order_detail_force_status)) { compose.onNodeWithText(paid).performClick() }
        compose.waitForText("40.00 €") // the subtotal and total of two 20 € lamps
        // The reason is sent along with the forced status.
        compose.onNode(hasText(app.getString(R.string.admin_order_detail_reason_label)) and hasSetTextAction()).performTextInput("paid by hand")
        compose.onNode(hasText("Статус") and hasClickAction()).performClick() // the new-status menu, labelled as the piece has it
        // The menu is open once its processing item shows.
        compose.waitForText(app.getString(R.string.admin_orders_status_processing))
        compose.onNode(hasText(app.getString(R.string.admin_orders_status_processing)) and hasClickAction()).performClick()
        // Confirming opens a dialog that names the target status.
        compose.onNode(hasText(app.getString(R.string.admin_order_detail_confirm_change)) and hasClickAction()).performClick()
        compose.waitForText(app.getString(R.string.admin_order_detail_confirm_message, app.getString(R.string.admin_orders_status_processing)))
        // Several nodes may carry the confirm text, and the last match is the one clicked.
        compose.onAllNodes(hasText(app.getString(R.string.confirm)) and hasClickAction()).onLast().performClick()
        // The result message for the change.
        compose.waitForText("Commande $paid : processing.")
        compose.onNode(hasScrollToIndexAction() and hasAnyDescendant(hasText(app.getString(R.string.admin_order_detail_force_status))))
            .performScrollToIndex(2) // the items, under the status form
        compose.waitForText("2 × Brass lamp")
        // The detail endpoint takes the id, so the order is first looked up by its number.
        val id = root.call("GET", "/api/v1/admin/orders?search=$paid").getJSONArray("orders").getJSONObject(0).getString("id")
        val order = root.call("GET", "/api/v1/admin/orders/$id")
        assertEquals("processing", order.getJSONObject("order").getString("status"))
        // Two history entries after the one forced change.
        assertEquals(2, order.getJSONArray("status_history").length())
    }

    @Test
    fun `the search finds an order by buyer, a status the order cannot take is refused with the server's reason, a paid order shows its payment`() =
        startAsAdmin { root, (paid, _, bought) ->
        val orders = AdminOrdersViewModel()
        // Narrowed to carl's orders with the paid status.
        orders.load(search = "carl", status = "paid")
        awaitMain { orders.state.value is AdminOrdersViewModel.UiState.Content }
        val content = orders.state.value as AdminOrdersViewModel.UiState.Content
        assertEquals(listOf(paid), content.orders.map { it.orderNumber })
        // The status counts still include carl's pending order, although the list is filtered to
        // paid.
        assertEquals(1, content.statusCounts["pending"])

        val detail = AdminOrderDetailViewModel()
        val events = mutableListOf<String>()
        // Collection starts before the forced change, so its refusal event is caught.
        detail.viewModelScope.launch { detail.events.collect { events += it } }
        detail.load(content.orders.single().id)
        awaitMain { detail.state.value is AdminOrderDetailViewModel.UiState.Content }
        // delivered cannot follow paid, so the server refuses and the detail's events carry its
        // reason.
        detail.forceStatus("delivered", "skip ahead")
        awaitMain { events.isNotEmpty() }
        assertEquals(listOf("Une commande paid ne peut pas passer à delivered."), events)

        // A search by root's order number.
        orders.load(search = bought)
        awaitMain { (orders.state.value as? AdminOrdersViewModel.UiState.Content)?.orders?.map { it.orderNumber } == listOf(bought) }
        detail.load((orders.state.value as AdminOrdersViewModel.UiState.Content).orders.single().id)
        // Waits until the detail holds this order rather than the one loaded before.
        awaitMain { (detail.state.value as? AdminOrderDetailViewModel.UiState.Content)?.data?.order?.orderNumber == bought }
        val payment = (detail.state.value as AdminOrderDetailViewModel.UiState.Content).data
        // A single deposit transaction, checked through its type and status labels.
        assertEquals(listOf("Dépôt · Confirmé"), payment.transactions.map { "${it.typeLabel} · ${it.statusLabel}" })
        // The deposit went to the order's deposit address.
        assertEquals(payment.transactions.single().address, payment.depositAddress)
    }
}
