/*
 * Creates a percentage promo code through the vendor's promo wizard and checks it against the
 * server in three stages. A value of 150 passes the form but the server refuses it and stores
 * nothing; the corrected 15 is stored with its usage limit and start date; a buyer's cart holding
 * the shop's product then accepts the code for a discount. Catalog makes the shop, category and
 * product over the API before login. Here next also waits for a text of the step it leads to.
 */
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
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.m404.stubs.AndroidKeyStoreStandIn
import com.m404.stubs.StandIns
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class VendorPromoTest {
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(effectContext = StandardTestDispatcher())
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    companion object {
        @JvmStatic @BeforeClass fun standIns() {
            AndroidKeyStoreStandIn.install()
            StandIns.startMarket()
        }
    }

    /**
     * Each test installs Tor again, so it is stopped after each one.
     */
    @After fun stopTor() = TorManager.getInstance(app).stop()

    /**
     * Index 0 makes a label shown more than once hit its first clickable match instead of failing.
     */
    private fun tap(text: String) = compose.onAllNodes(hasText(text) and hasClickAction())[0].performSemanticsAction(SemanticsActions.OnClick)
    private fun tap(text: Int) = tap(app.getString(text))
    private fun field(label: Int) = compose.onNode(hasSetTextAction() and hasText(app.getString(label)))
    private fun waitForScreen(text: String) {
        compose.waitForText(text, 30_000)
        compose.mainClock.advanceTimeBy(1_000)
    }
    /**
     * A step that refuses to advance fails here within 30 seconds, on the text it never reached.
     */
    private fun next(shown: Int) {
        tap(R.string.onboarding_next)
        waitForScreen(app.getString(shown))
    }

    @Test
    fun `a vendor's percentage code with a limit and a start date is refused above 100 %, then saved and accepted in a buyer's cart`() {
        StandIns.installTor(app)
        ActivityScenario.launch(MainActivity::class.java).use {
            StandIns.runStartedServices(app)
            compose.skipToLogin(app)
            val catalog = Catalog()
            catalog.shop("Promo Corner")
            // novel is the product's id for the cart; its price of 20.00 is the base of the
            // expected discount.
            val novel = catalog.product("Green Novel", catalog.category("Books"), "20.00")
            fun codes() = catalog.vendor.call("GET", "/api/v1/vendor/promo-codes").getJSONArray("promo_codes")

            compose.logIn(app, "cat_vendor", "correct horse battery")
            waitForScreen("Promo Corner")
            tap(R.string.vendor_dashboard_promo_codes)
            waitForScreen(app.getString(R.string.vendor_promos_empty))
            compose.onNode(hasContentDescription(app.getString(R.string.vendor_promos_create))).performSemanticsAction(SemanticsActions.OnClick)
            waitForScreen(app.getString(R.string.vendor_promo_form_create_title))

            field(R.string.vendor_promo_form_code_label).performTextInput("spring15")
            // 150 is typed on purpose; the form lets it through to the review, and only the server
            // refuses it.
            field(R.string.vendor_promo_form_value_percentage).performTextInput("150")
            compose.mainClock.advanceTimeBy(500)
            next(R.string.vendor_promo_form_min_order_hint)
            next(R.string.vendor_promo_form_usage_limit_hint)
            field(R.string.vendor_promo_form_usage_limit).performTextInput("20")
            // The start date comes from the date picker: today's day, then OK.
            tap("\uD83D\uDCC5")
            // Today's day in the picker is found by a label with weekday, month name, day and year
            // in US English; the substring match allows extra words around it.
            val today = LocalDate.now()
            val day = today.format(DateTimeFormatter.ofPattern("EEEE, MMMM d, yyyy", Locale.US))
            compose.mainClock.advanceTimeBy(1_000)
            // The first clickable node whose text holds that label is today's day.
            compose.onAllNodes(hasText(day, substring = true) and hasClickAction())[0].performSemanticsAction(SemanticsActions.OnClick)
            tap("OK")
            // The form shows the chosen date as dd/MM/yyyy, not in the picker's format.
            waitForScreen(today.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")))
            next(R.string.vendor_promo_review_subtitle)

            // 150 % is refused by the server, its reason shown, and nothing is saved.
            tap(R.string.vendor_promo_form_create)
            waitForScreen("La réduction doit être positive, et un pourcentage ne peut dépasser 100.")
            // No code in the server's list shows the refused create stored nothing.
            assertEquals(0, codes().length())

            // From the review, three Previous steps go back over the usage limit and minimum order
            // steps to the value step.
            repeat(3) { tap(R.string.vendor_wizard_previous); compose.mainClock.advanceTimeBy(1_000) }
            // Replacement turns 150 into 15; typing would have made it 15015.
            field(R.string.vendor_promo_form_value_percentage).performTextReplacement("15")
            compose.mainClock.advanceTimeBy(500)
            // The limit and date entered before are kept, so the steps pass without entering them
            // again, as the stored values below confirm.
            next(R.string.vendor_promo_form_min_order_hint)
            next(R.string.vendor_promo_form_usage_limit_hint)
            next(R.string.vendor_promo_review_subtitle)
            tap(R.string.vendor_promo_form_create)
            // The code typed as spring15 is listed in upper case.
            waitForScreen("SPRING15")
            compose.waitForText("15 %")
            val code = codes().getJSONObject(0)
            assertEquals(15.0, code.getDouble("value"), 0.0)
            assertEquals(20, code.getInt("usage_limit"))
            // starts_at is compared with LocalDate's ISO form, year-month-day.
            assertEquals(today.toString(), code.getString("starts_at"))

            // A buyer's cart of that shop takes the code: 15 % of 20.00.
            val buyer = catalog.buyerSession("promo_buyer")
            buyer.call("POST", "/api/v1/cart/add", JSONObject().put("product_id", novel).put("quantity", 1))
            // The shop id is read whatever its JSON type and turned to a string for the apply
            // call.
            val shopId = catalog.vendor.call("GET", "/api/v1/vendor/shop").getJSONObject("shop").get("id").toString()
            val applied = buyer.call("POST", "/api/v1/checkout/promo/apply", JSONObject().put("promo_code", "spring15").put("shop_id", shopId))
            // On failure the whole response is the message.
            assertTrue(applied.toString(), applied.getBoolean("success"))
            // 15 % of one 20.00 item is 3.00; the delta of 0.001 allows for floating error.
            assertEquals(3.0, applied.getDouble("discount"), 0.001)
        }
    }
}
