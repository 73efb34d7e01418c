package com.m404.app

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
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
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VendorProductFormTest {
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

    /** Clicks through the semantics action: a scroll to the node would wait on the paused clock. */
    private fun tap(text: String) = compose.onAllNodes(hasText(text) and hasClickAction())[0].performSemanticsAction(SemanticsActions.OnClick)
    private fun tap(text: Int) = tap(app.getString(text))
    private fun field(label: Int) = compose.onNode(hasSetTextAction() and hasText(app.getString(label)))
    private fun waitForScreen(text: String) {
        compose.waitForText(text, 30_000)
        compose.mainClock.advanceTimeBy(1_000)
    }
    private fun next() {
        tap(R.string.onboarding_next)
        compose.mainClock.advanceTimeBy(500)
    }
    private fun until(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!check()) {
            if (System.currentTimeMillis() > end) throw AssertionError(what)
            compose.mainClock.advanceTimeBy(50)
            Thread.sleep(20)
        }
    }

    /** Answers the picker, then the crop screen, as the user's choice of [image] would. */
    private fun pickImage(scenario: ActivityScenario<MainActivity>, image: File) {
        val uri = Uri.fromFile(image)
        for (result in listOf(Intent().setData(uri), Intent().putExtra("result_uri", uri))) {
            compose.mainClock.advanceTimeBy(200)
            scenario.onActivity { activity ->
                val started = shadowOf(activity).nextStartedActivityForResult ?: throw AssertionError("no activity was started")
                shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result)
            }
        }
    }

    @Test
    fun `a vendor creates a product with a price and stock from the products list, edits it, and the list and stand-in hold it`() {
        StandIns.installTor(app)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            StandIns.runStartedServices(app)
            compose.skipToLogin(app)
            Accounts.register("pia", password, "vendor")
            Accounts.register("rootp", password)
            StandIns.call("POST", "/__role", """{"username": "rootp", "role": "admin"}""")
            val category = ServerSession("rootp", password).call("POST", "/api/v1/admin/categories", JSONObject().put("name", "Teas"))
                .getJSONObject("category").getInt("id")
            val server = ServerSession("pia", password)
            server.call("POST", "/api/v1/vendor/shop", JSONObject().put("name", "Pia Teas").put("template", "default"))
            fun products() = server.call("GET", "/api/v1/vendor/products").getJSONObject("products").getJSONArray("data")

            compose.logIn(app, "pia", password)
            waitForScreen("Pia Teas")
            tap(R.string.vendor_dashboard_products)
            waitForScreen(app.getString(R.string.vendor_products_empty))
            compose.onNode(hasContentDescription(app.getString(R.string.vendor_products_create))).performSemanticsAction(SemanticsActions.OnClick)

            // Step 1: the title, description and category are required before Next goes on.
            waitForScreen("Teas")
            next()
            waitForScreen("Le titre est requis.")
            field(R.string.vendor_product_form_product_title).performTextInput("Assam")
            field(R.string.vendor_wizard_description_label).performTextInput("A malty black tea")
            tap("Teas")
            next()
            waitForScreen(app.getString(R.string.vendor_product_form_ships_from))
            field(R.string.vendor_product_form_ships_from).performTextInput("FR")
            next()
            waitForScreen(app.getString(R.string.vendor_product_form_price_eur))
            field(R.string.vendor_product_form_price_eur).performTextInput("12.50")
            field(R.string.vendor_product_form_stock).performTextReplacement("7")
            next()
            waitForScreen(app.getString(R.string.vendor_product_form_add_image))
            next()
            waitForScreen("Au moins une image est requise.")
            tap(R.string.vendor_product_form_add_image)
            val image = File(app.cacheDir, "assam.jpeg").apply { writeBytes(byteArrayOf(-1, -40, -1, -32, 1, 2, 3, 4)) }
            pickImage(scenario, image)
            waitForScreen(app.getString(R.string.vendor_product_form_primary_image))
            next()
            waitForScreen(app.getString(R.string.vendor_wizard_publish))
            tap(R.string.vendor_wizard_publish)

            waitForScreen("Assam")
            compose.waitForText(app.getString(R.string.vendor_products_stock_count, 7))
            compose.waitForText(app.getString(R.string.vendor_products_price_eur, "%.2f".format(12.5)))
            until("the stand-in holds Assam") { products().length() == 1 }
            val id = products().getJSONObject(0).getString("id")
            fun product() = server.call("GET", "/api/v1/vendor/products/$id").getJSONObject("product")
            assertEquals("Assam", product().getString("title"))
            assertEquals(12.5, product().getDouble("price"), 0.0)
            assertEquals(7, product().getInt("stock"))
            assertEquals(category, product().getInt("category_id"))
            assertEquals(1, product().getJSONArray("images").length())

            // Edit: the price and the stock change; the image stays.
            compose.onAllNodes(hasText("Assam") and hasClickAction())[0].performSemanticsAction(SemanticsActions.OnClick)
            waitForScreen(app.getString(R.string.vendor_product_form_edit_title))
            compose.waitForText("Assam")
            next()
            waitForScreen(app.getString(R.string.vendor_product_form_ships_from))
            next()
            waitForScreen(app.getString(R.string.vendor_product_form_price_eur))
            field(R.string.vendor_product_form_price_eur).performTextReplacement("14.00")
            field(R.string.vendor_product_form_stock).performTextReplacement("3")
            next()
            waitForScreen(app.getString(R.string.vendor_product_form_add_image))
            next()
            waitForScreen(app.getString(R.string.save))
            tap(R.string.save)

            compose.waitForText(app.getString(R.string.vendor_products_stock_count, 3))
            compose.waitForText(app.getString(R.string.vendor_products_price_eur, "%.2f".format(14.0)))
            assertEquals(14.0, product().getDouble("price"), 0.0)
            assertEquals(3, product().getInt("stock"))
            assertEquals(1, product().getJSONArray("images").length())
            assertEquals(1, products().length())
        }
    }
}
