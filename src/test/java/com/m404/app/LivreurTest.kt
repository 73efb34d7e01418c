/*
 * Drives the courier side of the app end to end against the market server that StandIns starts.
 * Setup goes around the UI. shopWithCourier registers a vendor who makes a shop and a courier
 * through ServerSession, and expressOrder asks the server's /__express-order endpoint for an order
 * assigned to that courier. The UI is then driven through the compose rule. courierGet checks the
 * server's view using the token the app keeps in the "livreur" preferences, which token() reads.
 */
package com.m404.app

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.m404.stubs.AndroidKeyStoreStandIn
import com.m404.stubs.StandIns
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LivreurTest {
    /**
     * The composition's effects run on a StandardTestDispatcher rather than the rule's default
     * context.
     */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(effectContext = StandardTestDispatcher())
    /**
     * A getter, so each use returns the application of the test that is running.
     */
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val password = "correct horse battery"
    /**
     * Used both when the vendor creates the courier and when the courier logs in.
     */
    private val courierPassword = "courier secret 1"

    companion object {
        /**
         * AndroidKeyStoreStandIn is installed and the market started once for the whole class,
         * before any test runs.
         */
        @JvmStatic @BeforeClass fun standIns() {
            AndroidKeyStoreStandIn.install()
            StandIns.startMarket()
        }
    }

    /**
     * Tor is stopped after each test so TorManager's instance does not carry a running Tor into
     * the next one.
     */
    @After fun stopTor() = TorManager.getInstance(app).stop()

    /** A vendor with a shop and a courier, as the vendor makes them; returns (shop slug, courier id). */
    private fun shopWithCourier(vendor: String, courier: String): Pair<String, String> {
        // The third argument registers the account as a vendor, the account the shop and courier
        // calls below are made with.
        Accounts.register(vendor, password, "vendor")
        val session = ServerSession(vendor, password)
        val slug = session.call("POST", "/api/v1/vendor/shop", JSONObject().put("name", "$vendor shop").put("template", "classic"))
            .getJSONObject("shop").getString("slug")
        // The vendor creates the courier's account; the courier later logs in with the shop slug,
        // this username and courierPassword.
        val livreur = session.call("POST", "/api/v1/vendor/livreurs", JSONObject().put("username", courier)
            .put("password", courierPassword).put("display_name", "Courier $courier")).getJSONObject("livreur")
        return slug to livreur.getString("id")
    }

    /** An express order of the shop assigned to the courier (the operator's endpoint); returns its number and delivery id. */
    private fun expressOrder(slug: String, courierId: String, payment: String): Pair<String, String> {
        // One item of 2 × 10.0 plus a 3.0 delivery fee makes a total of 23, against which the cash
        // test's 20 is compared; "Ring twice" and the item line appear in the delivery's detail.
        val body = JSONObject().put("shop_slug", slug).put("livreur_id", courierId).put("payment_method", payment)
            .put("items", JSONArray().put(JSONObject().put("title", "Green tea").put("quantity", 2).put("price", 10.0)))
            .put("delivery_fee", 3.0).put("delivery_lat", 48.8566).put("delivery_lng", 2.3522)
            .put("delivery_instructions", "Ring twice")
        // The server answers with a raw JSON string, parsed here for the order number and the
        // delivery id.
        val made = JSONObject(StandIns.call("POST", "/__express-order", body.toString()))
        return made.getString("order_number") to made.getString("delivery_id")
    }

    /** A GET of the courier API with [token], as the app sends it; the status code and body. */
    private fun courierGet(path: String, token: String?): Pair<Int, String> {
        // Opened directly on StandIns.marketAddr, outside the app's HTTP client, so the result
        // reflects only the server's view of the token.
        val conn = URL("http://${StandIns.marketAddr}$path").openConnection() as HttpURLConnection
        conn.setRequestProperty("Authorization", "Bearer $token")
        val code = conn.responseCode
        // For a status of 400 or more, HttpURLConnection's inputStream throws, so the body is read
        // from errorStream instead.
        return code to (if (code < 400) conn.inputStream else conn.errorStream).bufferedReader().readText()
    }

    /**
     * Null while no courier session is stored.
     */
    private fun token() = app.getSharedPreferences("livreur", Context.MODE_PRIVATE).getString("token", null)

    private fun type(label: Int, text: String) =
        compose.onNode(hasSetTextAction() and hasText(app.getString(label))).performTextInput(text)

    /** Opens the courier login from the login screen and submits the form. */
    private fun courierLogIn(slug: String, courier: String, secret: String) {
        // The courier login is reached by a clickable entry on the ordinary login screen.
        compose.onNode(hasText(app.getString(R.string.livreur_login_title)) and hasClickAction()).performClick()
        compose.waitForText(app.getString(R.string.livreur_login_header))
        type(R.string.livreur_login_shop_id, slug)
        type(R.string.livreur_login_username, courier)
        type(R.string.livreur_login_password, secret)
        compose.onNode(hasText(app.getString(R.string.livreur_login_button)) and hasClickAction()).performClick()
    }

    @Test
    fun `a courier logs in to the dashboard, refresh shows a new delivery, log out drops the token`() {
        StandIns.installTor(app)
        lateinit var slug: String
        lateinit var courierId: String
        lateinit var first: String
        ActivityScenario.launch(MainActivity::class.java).use {
            StandIns.runStartedServices(app)
            compose.skipToLogin(app)
            shopWithCourier("vanessa", "leo").let { slug = it.first; courierId = it.second }
            first = expressOrder(slug, courierId, "crypto").first
            // A wrong password is refused and nothing is stored.
            courierLogIn(slug, "leo", "wrong password")
            compose.waitForText(app.getString(R.string.livreur_login_invalid_credentials))
            // A refused login leaves the preferences without a token.
            assertNull(token())
            // Only the password is cleared and retyped; the shop and username fields keep their
            // text.
            val passwordField = compose.onNode(hasSetTextAction() and hasText(app.getString(R.string.livreur_login_password)))
            passwordField.performTextClearance()
            passwordField.performTextInput(courierPassword)
            compose.onNode(hasText(app.getString(R.string.livreur_login_button)) and hasClickAction()).performClick()
            // A successful login passes through the PIN invitation, and "later" goes on to the
            // dashboard.
            compose.waitForText(app.getString(R.string.pin_invitation_title))
            compose.onNode(hasText(app.getString(R.string.pin_invitation_later)) and hasClickAction()).performClick()
            compose.waitForText(app.getString(R.string.livreur_order_reference, first))
            // The second order is created while the dashboard is open, so it can only appear
            // through the refresh button.
            val second = expressOrder(slug, courierId, "cash").first
            compose.onNode(hasContentDescription(app.getString(R.string.retry)) and hasClickAction()).performClick()
            compose.waitForText(app.getString(R.string.livreur_order_reference, second))
            // The second order is paid in cash, so the cash payment label must show.
            assertTrue(compose.shows(app.getString(R.string.livreur_cash_payment)))
            // Log out: the token is dropped here and on the server, and login shows.
            val token = token()
            compose.onNode(hasContentDescription(app.getString(R.string.livreur_logout)) and hasClickAction()).performClick()
            compose.waitForText(app.getString(R.string.login_username))
            assertNull(token())
            // The old token now gets 401, so logout revoked it on the server too.
            assertEquals(401, courierGet("/api/v1/livreur/deliveries", token).first)
        }
    }

    @Test
    fun `a courier opens a cash delivery, advances it, sends a proof photo and the cash, and delivers it`() {
        StandIns.installTor(app)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            StandIns.runStartedServices(app)
            compose.skipToLogin(app)
            val (slug, courierId) = shopWithCourier("victor", "nina")
            val (number, deliveryId) = expressOrder(slug, courierId, "cash")
            courierLogIn(slug, "nina", courierPassword)
            compose.waitForText(app.getString(R.string.pin_invitation_title))
            compose.onNode(hasText(app.getString(R.string.pin_invitation_later)) and hasClickAction()).performClick()
            val reference = app.getString(R.string.livreur_order_reference, number)
            compose.waitForText(reference)
            // The order row's click action is repeated until the first status action shows, which
            // means the detail has opened.
            compose.clickUntilShown(app.getString(R.string.livreur_en_route_action)) {
                compose.onNode(hasText(reference) and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
            }
            compose.waitForText("2 × Green tea")
            assertTrue(compose.shows("Ring twice"))
            // The status moves in order: en route, then arrived, then the cash step; each button
            // appears only after the previous one is pressed.
            button(R.string.livreur_en_route_action)
            compose.waitForText(app.getString(R.string.livreur_arrived_action))
            button(R.string.livreur_arrived_action)
            compose.waitForText(app.getString(R.string.livreur_cash_received_action))

            // The proof photo, picked from the device's files.
            lateinit var activity: MainActivity
            // The activity is captured so its Robolectric shadow can report started activities and
            // deliver a result.
            scenario.onActivity { activity = it }
            // Draining every pending start first means the next one read is the one the photo
            // button makes.
            while (shadowOf(activity).nextStartedActivityForResult != null) Unit // the start's own requests
            button(R.string.livreur_proof_photo_label)
            val pick = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
            // The picked photo is a small file written to the cache directory.
            val photo = File(app.cacheDir, "parcel.jpg").apply { writeBytes(byteArrayOf(-1, -40, -1, -32) + "parcel".toByteArray()) }
            // A file: answer (a content: one's stream cannot be closed on the JVM: Robolectric's
            // ParcelFileDescriptor needs java.io opened to it).
            shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
            // The send button appears only once a photo has been picked.
            compose.waitForText(app.getString(R.string.livreur_send_photo))
            button(R.string.livreur_send_photo)
            compose.waitForText(app.getString(R.string.livreur_proof_photo_sent))

            // 20 received for a total of 23: recorded, with the courier warned of the gap.
            compose.onNode(hasSetTextAction() and hasText(app.getString(R.string.livreur_cash_amount_label))).performTextInput("20")
            button(R.string.livreur_cash_received_action)
            compose.waitForText(app.getString(R.string.livreur_delivered_action))
            // The amount typed differs from the order's total, so the latest toast must be the
            // discrepancy warning.
            assertEquals(app.getString(R.string.livreur_amount_discrepancy), ShadowToast.getTextOfLatestToast())
            button(R.string.livreur_delivered_action)
            compose.waitForText(app.getString(R.string.livreur_delivery_completed))

            // The stored token is still valid after the delivery is completed.
            val (code, body) = courierGet("/api/v1/livreur/deliveries/$deliveryId", token())
            assertEquals(200, code)
            val held = JSONObject(body).getJSONObject("delivery")
            assertEquals("completed", held.getString("status"))
            // The amount typed, not the order total, is what the server stores.
            assertEquals(20.0, held.getDouble("cash_amount"), 0.001)
            assertTrue(held.getBoolean("has_proof_photo"))
        }
    }

    @Test
    fun `a courier who sets a PIN at log-in is taken by the next start's PIN to the dashboard`() {
        StandIns.installTor(app)
        lateinit var reference: String
        lateinit var first: String
        ActivityScenario.launch(MainActivity::class.java).use {
            StandIns.runStartedServices(app)
            compose.skipToLogin(app)
            val (slug, courierId) = shopWithCourier("wanda", "omar")
            reference = app.getString(R.string.livreur_order_reference, expressOrder(slug, courierId, "crypto").first)
            courierLogIn(slug, "omar", courierPassword)
            compose.waitForText(app.getString(R.string.pin_invitation_title))
            // The same configure label is pressed twice: on the invitation, then on the setup
            // screen.
            button(R.string.pin_setup_configure)
            compose.waitForText(app.getString(R.string.pin_setup_protect_account))
            button(R.string.pin_setup_configure)
            compose.waitForText(app.getString(R.string.pin_setup_choose_pin))
            // The PIN is typed once to choose and once to confirm; the optional step is then
            // skipped before activation.
            enter("246810")
            compose.waitForText(app.getString(R.string.pin_setup_confirm_pin))
            enter("246810")
            compose.waitForText(app.getString(R.string.pin_setup_skip_step))
            button(R.string.pin_setup_skip_step)
            compose.waitForText(app.getString(R.string.pin_setup_activate))
            button(R.string.pin_setup_activate)
            compose.waitForText(reference, 30_000)
            // The first token is kept to compare with the one the PIN sign-in gets.
            first = token()!!
        }
        // Tor is still installed from the first launch, since stopTor runs only after the test,
        // and the app now starts on the PIN screen.
        ActivityScenario.launch(MainActivity::class.java).use {
            StandIns.runStartedServices(app)
            compose.waitForText(app.getString(R.string.pin_enter_title))
            enter("246810")
            // The PIN signs the courier in again with the stored credentials: a new token, the dashboard.
            compose.waitForText(reference, 30_000)
            assertTrue(compose.shows(app.getString(R.string.livreur_dashboard_title)))
            // A different token shows a fresh sign-in, and the next check that the server accepts
            // it.
            assertTrue(token() != first)
            assertEquals(200, courierGet("/api/v1/livreur/deliveries", token()).first)
        }
    }

    /** Presses the button labelled [label] through its click action (a touch can land on a layer above it). */
    private fun button(label: Int) = compose.onNode(hasText(app.getString(label)) and hasClickAction())
        .performSemanticsAction(SemanticsActions.OnClick)

    /**
     * Taps one keypad key per character, found by its digit text and clicked through its semantics
     * action; "246810" gives six taps.
     */
    private fun enter(code: String) = code.forEach {
        compose.onNode(hasText(it.toString()) and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
    }
}
