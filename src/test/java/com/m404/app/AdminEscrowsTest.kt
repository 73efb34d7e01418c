/*
 * Tests the admin escrows list with two escrows: one held, and one whose order root refunded. The
 * local startAsAdmin wraps the shared one. Its setup refunds the second of two orders from
 * adminShopOrders and passes both order numbers on, so each body gets root's session plus the held
 * and refunded numbers. One test narrows the screen with the refunded chip and opens that order.
 * The other checks AdminEscrowsViewModel's status filter, counts and empty state.
 */
package com.m404.app

import android.app.Application
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import com.m404.app.ui.admin.AdminEscrowsViewModel
import com.m404.stubs.AndroidKeyStoreStandIn
import com.m404.stubs.StandIns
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
class AdminEscrowsTest {
    // The drawer navigates, then closes in a coroutine: see RoleHomeTest.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(effectContext = StandardTestDispatcher())
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    companion object {
        @JvmStatic @BeforeClass fun standIns() {
            AndroidKeyStoreStandIn.install()
            StandIns.startMarket()
        }
    }

    @After fun stopTor() = TorManager.getInstance(app).stop()

    /**
     * Starts the app; the buyer carl has two paid orders at vera's shop (made by the stand-in's operator), so two
     * escrows hold; root refunds the second order and logs in. The body gets the held and the refunded order numbers.
     */
    private fun startAsAdmin(body: (ServerSession, String, String) -> Unit) = compose.startAsAdmin(app, { root ->
        val (held, refunded) = adminShopOrders(root, 2)
        // Forcing the order to refunded moves its escrow out of holding. The reason is sent with
        // the status change.
        root.call("PUT", "/api/v1/admin/orders/${refunded.getString("id")}/status",
            JSONObject().put("status", "refunded").put("reason", "out of stock"))
        // Only order numbers are kept, since the screen and the view model identify orders by
        // number.
        held.getString("order_number") to refunded.getString("order_number")
    }) { root, (held, refunded) -> body(root, held, refunded) }

    @Test
    fun `an admin lists the refunded escrows and opens the order of one`() = startAsAdmin { root, held, refunded ->
        compose.openFromDrawer("Escrows")
        // Before any filter, both escrows are listed.
        compose.waitForText(held)
        compose.waitForOnly(refunded)
        compose.onAllNodes(hasText(app.getString(R.string.admin_escrows_filter_refunded)) and hasClickAction()).onFirst() // the chip, then the card
            .performSemanticsAction(SemanticsActions.OnClick)
        // The count line reads one escrow once the filter applies.
        compose.waitForOnly(app.getString(R.string.admin_escrows_count, 1))
        assertEquals(false, compose.shows(held))
        // Tapping the refunded order's card is retried until the order detail's client label
        // shows.
        compose.clickUntilShown(app.getString(R.string.admin_order_detail_client)) { compose.onNodeWithText(refunded).performClick() }
        // The server's refunded list agrees with the screen.
        val escrows = root.call("GET", "/api/v1/admin/escrows?status=refunded").getJSONArray("escrows")
        assertEquals(refunded, escrows.getJSONObject(0).getString("order_number"))
    }

    @Test
    fun `the held filter and the counts follow the escrows' states, a search that matches nothing shows the empty list, also with a status chosen there`() =
        startAsAdmin { _, held, _ ->
            val escrows = AdminEscrowsViewModel()
            // Setting the filter starts the load itself, with no separate load call.
            escrows.setStatusFilter("holding")
            awaitMain { escrows.state.value is AdminEscrowsViewModel.UiState.Content }
            val content = escrows.state.value as AdminEscrowsViewModel.UiState.Content
            assertEquals(listOf(held), content.escrows.map { it.orderNumber })
            // The counts span every escrow, not just the ones the filter lists: 2 in total, 1
            // holding and 1 refunded.
            assertEquals(listOf(2, 1, 1), listOf(content.counts.total, content.counts.holding, content.counts.refunded))
            escrows.load(search = "nobody")
            // Waiting for any state other than Loading lets an Empty result through, which a wait
            // for Content would never see.
            awaitMain { escrows.state.value !is AdminEscrowsViewModel.UiState.Loading }
            assertEquals(AdminEscrowsViewModel.UiState.Empty, escrows.state.value)
            // From the empty list a status chip keeps the search.
            escrows.setStatusFilter("refunded")
            awaitMain { escrows.state.value !is AdminEscrowsViewModel.UiState.Loading }
            assertEquals(AdminEscrowsViewModel.UiState.Empty, escrows.state.value)
        }
}
