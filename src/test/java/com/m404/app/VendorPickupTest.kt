/*
 * Follows a vendor confirming a buyer's pickup order from the dashboard's pickup screen. Inside
 * the launched activity, the shop, product, paid order and its pickup entry are set up through
 * server calls, and the buyer's session fetches the order's QR token. The vendor first types a
 * wrong code, which must be refused with a toast, then grants the camera when asked and scans a QR
 * code built from the token. Success is checked on the screen, in the latest toast and in the
 * buyer's view of the order. CameraStandIn is registered as a Robolectric shadow for this class.
 */
package com.m404.app

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.m404.stubs.AndroidKeyStoreStandIn
import com.m404.stubs.CameraStandIn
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CameraStandIn::class])
class VendorPickupTest {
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
     * Clicks the first clickable node with that string; the click fails if none matches.
     */
    private fun tap(text: Int) = compose.onAllNodes(hasText(app.getString(text)) and hasClickAction())[0]
        .performSemanticsAction(SemanticsActions.OnClick)
    /**
     * Polls check against a 30 s wall-clock deadline and throws AssertionError with what as its
     * message once the deadline passes. Each round moves the main clock by 50 ms, then sleeps 20
     * ms of real time so work on other threads can progress.
     */
    private fun until(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!check()) {
            if (System.currentTimeMillis() > end) throw AssertionError(what)
            compose.mainClock.advanceTimeBy(50)
            compose.onAllNodes(isRoot()).fetchSemanticsNodes() // lets the screen take the view model's new state
            Thread.sleep(20)
        }
    }

    @Test
    fun `the vendor confirms a client's pickup by scanning its QR code, after a wrong typed code is refused`() {
        StandIns.installTor(app)
        // Notifications were allowed before: the app's start asks for nothing, and the pickup's request is the one open.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            StandIns.runStartedServices(app)
            compose.skipToLogin(app)
            val catalog = Catalog()
            catalog.shop("Pickup Corner")
            val novel = catalog.product("Grey Novel", catalog.category("Books"), "9.00")
            catalog.buyerSession("pick_buyer")
            // The shop's id comes from the vendor's own shop endpoint rather than from a public
            // slug.
            val shopId = catalog.vendor.call("GET", "/api/v1/vendor/shop").getJSONObject("shop").get("id").toString()
            val order = JSONObject(StandIns.call("POST", "/__order", JSONObject().put("shop_id", shopId).put("buyer", "pick_buyer")
                .put("status", "paid").put("items", JSONArray().put(JSONObject().put("product_id", novel))).toString()))
            // Marks the order as a pickup with the description Desk; the buyer's payment view read
            // below is expected to hold its pickup confirmation.
            StandIns.call("POST", "/__pickup-order", JSONObject().put("order_id", order.getString("id")).put("description", "Desk").toString())
            val buyer = catalog.buyerSession("pick_buyer")
            // The first pickup confirmation's qr_token is the value the scanned QR code will
            // carry.
            val token = buyer.call("GET", "/api/v1/express-checkout/payment/${order.getString("id")}")
                .getJSONArray("pickup_confirmations").getJSONObject(0).getString("qr_token")

            // The password is written out here because this class keeps no password field.
            compose.logIn(app, "cat_vendor", "correct horse battery")
            compose.waitForText("Pickup Corner", 30_000)
            tap(R.string.vendor_dashboard_pickup)
            // The pickup list shows the order's number with a # prefix.
            compose.waitForText("#${order.getString("order_number")}", 30_000)

            // A typed code that is not this shop's is refused with the server's reason.
            tap(R.string.vendor_pickup_enter_code)
            compose.waitForText(app.getString(R.string.vendor_pickup_code_dialog_title))
            // A code that matches no pickup of this shop.
            compose.onNode(hasSetTextAction() and hasText(app.getString(R.string.vendor_pickup_code_label))).performTextInput("99999x9")
            compose.mainClock.advanceTimeBy(500)
            tap(R.string.confirm)
            // The refusal arrives as a toast, so the latest toast's text is polled rather than the
            // screen.
            until("the wrong code is refused") { ShadowToast.getTextOfLatestToast() == "Code de retrait inconnu." }

            // The camera is asked for first, and the vendor grants it; the scanner's camera sees the QR code of the client's token.
            tap(R.string.vendor_pickup_scan_qr)
            compose.mainClock.advanceTimeBy(500)
            // The request must be for the camera alone; the grant and the result are then passed
            // to the activity by hand, since Robolectric does not answer permission requests
            // itself.
            scenario.onActivity { activity ->
                val request = shadowOf(activity).lastRequestedPermission
                assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
                shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
            }
            // The QR code is built from the buyer's token and handed to the scanner through the
            // scenario.
            scan(scenario, qrCode(token))
            // The order leaves the pending list, which then shows its empty title; the toast and
            // the buyer's delivered status confirm the same result.
            compose.waitForText(app.getString(R.string.vendor_pickup_empty_title), 30_000)
            assertEquals("Retrait confirmé.", ShadowToast.getTextOfLatestToast())
            assertEquals("delivered", buyer.call("GET", "/api/v1/orders/${order.getString("id")}").getJSONObject("order").getString("status"))
        }
    }
}
