package com.m404.app

import android.app.Application
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.m404.stubs.AndroidKeyStoreStandIn
import com.m404.stubs.StandIns
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A dispute opened from an order with a reason and a description, then followed: the shop's answer and the buyer's message. */
@RunWith(RobolectricTestRunner::class)
class DisputeTest {
    /**
     * With a StandardTestDispatcher, coroutines started by composition effects are queued and run
     * only as the test advances time, not as soon as they are launched.
     */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(effectContext = StandardTestDispatcher())
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    companion object {
        @JvmStatic @BeforeClass fun keyStore() = AndroidKeyStoreStandIn.install()
    }

    @Before fun market() = StandIns.startMarket()

    @After fun stopTor() = TorManager.getInstance(app).stop()

    /**
     * Both are set by the seeding lambda and read in the test body, which must come after it;
     * reading either earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var catalog: Catalog
    private lateinit var novel: String

    /**
     * Waits up to 20 s for the text, then clicks the node that has both the text and a click
     * action, so a plain label with the same words is never picked. The click goes through the
     * semantics action rather than an injected touch.
     */
    private fun tap(text: String) {
        compose.waitForText(text, 20_000)
        compose.onNode(hasText(text) and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
    }

    @Test
    fun `a dispute opened on a shipped order holds its escrow, and the buyer and the shop write in it`() = compose.browseAs(app, "Products", { c ->
        catalog = c
        c.shop("Corner Shop")
        novel = c.product("Blue Novel", c.category("Books"), "12.50")
    }) {
        // Finds the shop's id through the public shop endpoint by its slug; get().toString() takes
        // the id whether the JSON holds it as a number or a string.
        val shopId = catalog.vendor.call("GET", "/api/v1/shops/corner-shop").getJSONObject("shop").get("id").toString()
        val order = JSONObject(StandIns.call("POST", "/__order", JSONObject().put("shop_id", shopId).put("buyer", BUYER)
            .put("status", "shipped").put("items", JSONArray().put(JSONObject().put("product_id", novel))).toString()))
        compose.openFromMenu("Orders")
        compose.openOrder(order.getString("order_number"))
        tap(app.getString(R.string.order_open_dispute_for, "Corner Shop"))
        // Picks the reason by its French label, as the screen shows it.
        tap("Commande non reçue")
        compose.onNode(hasSetTextAction() and hasText(app.getString(R.string.dispute_create_description_label)))
            .performTextReplacement("The parcel never reached my door.")
        tap(app.getString(R.string.dispute_create_submit))
        compose.waitForText("The parcel never reached my door.", 20_000)
        // The status line is the label, a colon and the state, so the new dispute must show as
        // open.
        compose.waitForText(app.getString(R.string.dispute_detail_status_label) + ": Ouvert")
        // Takes the first dispute in the vendor's list, which is the one the buyer just opened.
        val dispute = catalog.vendor.call("GET", "/api/v1/vendor/disputes").getJSONArray("disputes").getJSONObject(0).getString("id")
        // The shop answers through its own API session, not through the app's screens.
        catalog.vendor.call("POST", "/api/v1/vendor/disputes/$dispute/message", JSONObject().put("message", "It left on Monday."))
        compose.onNode(hasSetTextAction() and hasText(app.getString(R.string.dispute_detail_message_placeholder)))
            .performTextReplacement("Still nothing today.")
        compose.onNode(hasContentDescription(app.getString(R.string.message_input_send)) and hasClickAction())
            .performSemanticsAction(SemanticsActions.OnClick)
        // The shop's answer appearing shows that the detail screen reloads messages written on the
        // server.
        compose.waitForText("It left on Monday.", 20_000)
        val buyer = ServerSession(BUYER, BUYER_PASSWORD)
        // The field itself shows the typed text: wait on the stand-in holding the message.
        compose.advanceUntil("the message reaches the server") {
            // Two messages: the shop's answer and the buyer's reply. The description given when
            // the dispute was opened is not counted among them.
            buyer.call("GET", "/api/v1/disputes/$dispute").getJSONArray("messages").length() == 2
        }
        compose.waitForText("Still nothing today.")
        // Opening the dispute moved the order from shipped to disputed.
        assertEquals("disputed", buyer.call("GET", "/api/v1/orders/${order.getString("id")}").getJSONObject("order").getString("status"))
    }
}
