package com.m404.app

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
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
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(effectContext = StandardTestDispatcher())
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val password = "correct horse battery"
    private val courierPassword = "courier secret 1"

    companion object {
        @JvmStatic @BeforeClass fun standIns() {
            AndroidKeyStoreStandIn.install()
            StandIns.startMarket()
        }
    }

    @After fun stopTor() = TorManager.getInstance(app).stop()

    /** A vendor with a shop and a courier, as the vendor makes them; returns (shop slug, courier id). */
    private fun shopWithCourier(vendor: String, courier: String): Pair<String, String> {
        Accounts.register(vendor, password, "vendor")
        val session = ServerSession(vendor, password)
        val slug = session.call("POST", "/api/v1/vendor/shop", JSONObject().put("name", "$vendor shop").put("template", "classic"))
            .getJSONObject("shop").getString("slug")
        val livreur = session.call("POST", "/api/v1/vendor/livreurs", JSONObject().put("username", courier)
            .put("password", courierPassword).put("display_name", "Courier $courier")).getJSONObject("livreur")
        return slug to livreur.getString("id")
    }

    /** An express order of the shop assigned to the courier (the operator's endpoint); returns its number and delivery id. */
    private fun expressOrder(slug: String, courierId: String, payment: String): Pair<String, String> {
        val body = JSONObject().put("shop_slug", slug).put("livreur_id", courierId).put("payment_method", payment)
            .put("items", JSONArray().put(JSONObject().put("title", "Green tea").put("quantity", 2).put("price", 10.0)))
            .put("delivery_fee", 3.0).put("delivery_lat", 48.8566).put("delivery_lng", 2.3522)
            .put("delivery_instructions", "Ring twice")
        val made = JSONObject(StandIns.call("POST", "/__express-order", body.toString()))
        return made.getString("order_number") to made.getString("delivery_id")
    }

    /** A GET of the courier API with [token], as the app sends it; the status code and body. */
    private fun courierGet(path: String, token: String?): Pair<Int, String> {
        val conn = URL("http://${StandIns.marketAddr}$path").openConnection() as HttpURLConnection
        conn.setRequestProperty("Authorization", "Bearer $token")
        val code = conn.responseCode
        return code to (if (code < 400) conn.inputStream else conn.errorStream).bufferedReader().readText()
    }

    private fun token() = app.getSharedPreferences("livreur", Context.MODE_PRIVATE).getString("token", null)

    private fun type(label: Int, text: String) =
        compose.onNode(hasSetTextAction() and hasText(app.getString(label))).performTextInput(text)

    private fun click(text: String) = compose.onNode(hasText(text) and hasClickAction()).performScrollTo().performClick()

    /** Opens the courier login from the login screen and submits the form. */
    private fun courierLogIn(slug: String, courier: String, secret: String) {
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
            assertNull(token())
            val passwordField = compose.onNode(hasSetTextAction() and hasText(app.getString(R.string.livreur_login_password)))
            passwordField.performTextClearance()
            passwordField.performTextInput(courierPassword)
            compose.onNode(hasText(app.getString(R.string.livreur_login_button)) and hasClickAction()).performClick()
            compose.waitForText(app.getString(R.string.pin_invitation_title))
            compose.onNode(hasText(app.getString(R.string.pin_invitation_later)) and hasClickAction()).performClick()
            compose.waitForText(app.getString(R.string.livreur_order_reference, first))
            val second = expressOrder(slug, courierId, "cash").first
            compose.onNode(hasContentDescription(app.getString(R.string.retry)) and hasClickAction()).performClick()
            compose.waitForText(app.getString(R.string.livreur_order_reference, second))
            assertTrue(compose.shows(app.getString(R.string.livreur_cash_payment)))
            // Log out: the token is dropped here and on the server, and login shows.
            val token = token()
            compose.onNode(hasContentDescription(app.getString(R.string.livreur_logout)) and hasClickAction()).performClick()
            compose.waitForText(app.getString(R.string.login_username))
            assertNull(token())
            assertEquals(401, courierGet("/api/v1/livreur/deliveries", token).first)
        }
    }
}
