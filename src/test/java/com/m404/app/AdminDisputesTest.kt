/*
 * Covers an admin's handling of a dispute on the market that StandIns starts. disputed builds the
 * shared setup: it takes one paid order from adminShopOrders, has carl open a dispute through the
 * buyer endpoint, adds vera's and then carl's messages, and returns the dispute id with the order
 * JSON. The first test works through the screen: it reads both sides, picks the vendor, writes
 * notes and a message, then resolves, and checks the outcome from carl's, vera's and root's
 * sessions. The second test drives AdminDisputeDetailViewModel directly to check a refused
 * resolution, the under-review step and a split.
 */
package com.m404.app

import android.app.Application
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import com.m404.app.ui.admin.AdminDisputeDetailViewModel
import com.m404.stubs.AndroidKeyStoreStandIn
import com.m404.stubs.StandIns
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** carl disputes his order at vera's shop; the admin reads both sides, writes to them and settles it. */
@RunWith(RobolectricTestRunner::class)
class AdminDisputesTest {
    /**
     * Composition effects run on a StandardTestDispatcher, so their coroutines progress only as
     * the test clock is advanced.
     */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(effectContext = StandardTestDispatcher())
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    companion object {
        // Runs once before the class's tests: installs AndroidKeyStoreStandIn and starts the
        // market.
        @JvmStatic @BeforeClass fun standIns() {
            AndroidKeyStoreStandIn.install()
            StandIns.startMarket()
        }
    }

    @After fun stopTor() = TorManager.getInstance(app).stop()

    /** carl's paid order, disputed through the buyer's endpoint; vera answers and carl writes again. */
    private fun disputed(root: ServerSession): Pair<String, JSONObject> {
        // The order supplies id and shop_id for the dispute URL, and order_number for finding its
        // row on screen.
        val order = adminShopOrders(root, 1)[0]
        val carl = ServerSession("carl", ADMIN_PASSWORD)
        // Opened by the buyer, carl. The dispute id it returns is what the vendor and buyer
        // message endpoints take.
        val dispute = carl.call("POST", "/api/v1/orders/${order.getString("id")}/dispute/${order.getString("shop_id")}",
            JSONObject().put("reason", "not_received").put("description", "The parcel never reached my door."))
            .getJSONObject("dispute").getString("id")
        // vera writes through the vendor endpoint and carl through the buyer one, which fixes the
        // message order: vera's, then carl's.
        ServerSession("vera", ADMIN_PASSWORD).call("POST", "/api/v1/vendor/disputes/$dispute/message", JSONObject().put("message", "It left on Monday."))
        carl.call("POST", "/api/v1/disputes/$dispute/messages", JSONObject().put("message", "Still nothing today."))
        return dispute to order
    }

    /**
     * Waits for the text, then invokes the click action of the first clickable match directly.
     */
    private fun tap(text: String) {
        compose.waitForText(text)
        compose.onAllNodes(hasText(text) and hasClickAction()).onFirst().performSemanticsAction(SemanticsActions.OnClick)
    }

    @Test
    fun `an admin reads both sides, writes to them and releases the funds to the vendor, and both sides see the outcome`() =
        compose.startAsAdmin(app, { disputed(it) }) { root, (dispute, order) ->
            compose.openAdminEntry("Disputes")
            // The list row shows the order number. Clicking it is retried until vera's message
            // proves the detail is open.
            compose.waitForText(order.getString("order_number"))
            compose.clickUntilShown("It left on Monday.") { compose.onNodeWithText(order.getString("order_number")).performClick() }
            compose.waitForText("Still nothing today.")
            // The reply and the actions under it: the admin picks the vendor and writes the notes before her message comes in.
            compose.onNode(hasScrollToIndexAction()).performScrollToIndex(6)
            // Chooses the vendor as the side the funds go to. Nothing is settled until resolve is
            // tapped further down.
            tap(app.getString(R.string.admin_dispute_detail_release_vendor))
            compose.onNode(hasSetTextAction() and hasText(app.getString(R.string.admin_dispute_detail_notes_label)))
                .performTextReplacement("No proof of delivery claim.")
            compose.onNode(hasSetTextAction() and hasText(app.getString(R.string.admin_dispute_detail_message_placeholder)))
                .performTextReplacement("Please send the tracking number.")
            // The send button carries no text, only a content description.
            compose.onNode(hasContentDescription(app.getString(R.string.admin_dispute_detail_send)) and hasClickAction())
                .performSemanticsAction(SemanticsActions.OnClick)
            compose.advanceUntil("the admin's message is listed") { // in a card, not the reply field that still holds it
                compose.onAllNodes(hasText("Please send the tracking number.") and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty()
            }
            compose.onNode(hasScrollToIndexAction()).performScrollToIndex(8) // the actions, under the three messages and the reply
            tap(app.getString(R.string.admin_dispute_detail_resolve))
            compose.advanceUntil("the dispute's actions still show") { // a settled dispute has no actions
                !compose.shows(app.getString(R.string.admin_dispute_detail_notes_label))
            }
            // Read from carl's session, the buyer's view of the settled dispute.
            val seen = ServerSession("carl", ADMIN_PASSWORD).call("GET", "/api/v1/disputes/$dispute")
            assertEquals("resolved_vendor", seen.getJSONObject("dispute").getString("status"))
            assertEquals("No proof of delivery claim.", seen.getJSONObject("dispute").getString("resolution_notes"))
            // Index 2 is the third message, after vera's and carl's, so the admin's message is
            // stored in the same thread as theirs.
            assertEquals("Please send the tracking number.", seen.getJSONArray("messages").getJSONObject(2).getString("message"))
            // vera's own dispute list shows the same outcome.
            val vendorSide = ServerSession("vera", ADMIN_PASSWORD).call("GET", "/api/v1/vendor/disputes").getJSONArray("disputes")
            assertEquals("resolved_vendor", vendorSide.getJSONObject(0).getString("status"))
            // Settling for the vendor released the escrow, so root's list filtered by released
            // holds exactly one entry.
            assertEquals(1, root.call("GET", "/api/v1/admin/escrows?status=released").getJSONArray("escrows").length())
        }

    @Test
    fun `a resolution without notes is refused and the dispute stays open, under review it is split and its escrow released`() =
        compose.startAsAdmin(app, { disputed(it) }) { root, (dispute, order) ->
            val detail = AdminDisputeDetailViewModel()
            // Null until the state is Content, so the waits below keep polling through loading.
            fun status() = (detail.state.value as? AdminDisputeDetailViewModel.UiState.Content)?.data?.dispute?.status
            detail.load(dispute)
            awaitMain { status() == "open" }
            val events = mutableListOf<String>()
            // Collection starts before resolve is called, so the refusal event it emits is caught.
            // The job runs in the view model's own scope.
            detail.viewModelScope.launch { detail.events.collect { events += it } }
            // The notes are empty.
            detail.resolve("buyer", "")
            // isActioning turning false shows the request has finished, so the state checks below
            // see its end and not a request still in flight.
            awaitMain { events.isNotEmpty() && (detail.state.value as? AdminDisputeDetailViewModel.UiState.Content)?.isActioning == false }
            assertEquals(listOf("Les notes de résolution sont requises."), events) // the stand-in's refusal
            assertEquals("open", status())
            // The server also keeps the dispute open, not only the view model.
            assertEquals("open", root.call("GET", "/api/v1/admin/disputes/$dispute").getJSONObject("dispute").getString("status"))
            // The split below is made from under_review.
            detail.markUnderReview()
            awaitMain { status() == "under_review" }
            // A split with notes, given 0.5f as its third argument.
            detail.resolve("split", "Half each.", 0.5f)
            awaitMain { status() == "resolved_split" }
            // Settling by split released the escrow and completed the order.
            assertEquals("released", root.call("GET", "/api/v1/admin/disputes/$dispute").getJSONObject("escrow").getString("status"))
            assertEquals("completed", root.call("GET", "/api/v1/admin/orders/${order.getString("id")}").getJSONObject("order").getString("status"))
        }
}
