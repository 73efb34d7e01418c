package com.m404.app

import android.app.Application
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.m404.app.data.api.VendorProductApi
import com.m404.stubs.AndroidKeyStoreStandIn
import com.m404.stubs.StandIns
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VendorShopTest {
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
    private fun tap(text: Int) = compose.onAllNodes(hasText(app.getString(text)) and hasClickAction())[0].performSemanticsAction(SemanticsActions.OnClick)
    /**
     * A text field is found by its label text.
     */
    private fun field(label: Int) = compose.onNode(hasSetTextAction() and hasText(app.getString(label)))
    private fun waitForScreen(text: String) {
        compose.waitForText(text, 30_000)
        compose.mainClock.advanceTimeBy(1_000)
    }
    private fun until(what: String, check: () -> Boolean) = compose.advanceUntil(what, check)

    @Test
    fun `the dashboard's products shortcut lists the shop's products, one is deactivated, then deleted`() {
        StandIns.installTor(app)
        ActivityScenario.launch(MainActivity::class.java).use {
            StandIns.runStartedServices(app)
            compose.skipToLogin(app)
            Accounts.register("vin", password, "vendor")
            Accounts.register("rootv", password)
            StandIns.call("POST", "/__role", """{"username": "rootv", "role": "admin"}""")
            val category = ServerSession("rootv", password).call("POST", "/api/v1/admin/categories", JSONObject().put("name", "Teas"))
                .getJSONObject("category").getInt("id")
            val server = ServerSession("vin", password)
            server.call("POST", "/api/v1/vendor/shop", JSONObject().put("name", "Vin Teas").put("template", "default"))

            compose.logIn(app, "vin", password)
            waitForScreen("Vin Teas")
            // VendorProductApi is built on the app's own http client, after logIn.
            val api = VendorProductApi(MarketplaceApp.instance.httpClient)
            // getOrThrow ends the test on a failed create.
            for (title in listOf("Oolong", "Pu-erh")) runBlocking {
                api.createProduct(title, category, "A tea", price = "12.5", stock = "4", isDigital = false, shipsFrom = null,
                    shipsTo = null, weightGrams = null, isActive = true, images = emptyList(), variantsJson = null).getOrThrow()
            }
            tap(R.string.vendor_dashboard_products)
            waitForScreen("Pu-erh")
            compose.waitForText("Oolong")
            // Both products have stock 4, so this one stock text stands for both rows.
            compose.waitForText(app.getString(R.string.vendor_products_stock_count, 4))

            fun products() = server.call("GET", "/api/v1/vendor/products").getJSONObject("products").getJSONArray("data")
            // The list shows the products in the server's order.
            val listed = (0 until products().length()).map { products().getJSONObject(it) }
            // If Oolong were missing, indexOfFirst gives -1 and the lookup below throws.
            val row = listed.indexOfFirst { it.getString("title") == "Oolong" }
            val oolong = listed[row]
            // row picks Oolong's Deactivate button among the list's buttons, in the server's
            // order.
            compose.onAllNodes(hasText(app.getString(R.string.vendor_products_deactivate)) and hasClickAction())[row].performSemanticsAction(SemanticsActions.OnClick)
            waitForScreen(app.getString(R.string.vendor_products_inactive))
            // is_active is read from the single-product route until it turns false.
            until("Oolong is turned off") { !server.call("GET", "/api/v1/vendor/products/${oolong.getString("id")}").getJSONObject("product").getBoolean("is_active") }
            // The row's button now reads Activate.
            compose.waitForText(app.getString(R.string.vendor_products_activate))

            // The delete buttons are found by content description, in the same order as the rows.
            compose.onAllNodes(hasContentDescription(app.getString(R.string.vendor_products_delete_title)))[row].performSemanticsAction(SemanticsActions.OnClick)
            waitForScreen(app.getString(R.string.vendor_products_delete_confirm))
            tap(R.string.confirm)
            // The server drops to one product first; the list is then awaited to stop showing
            // Oolong.
            until("Oolong is deleted") { products().length() == 1 }
            until("Oolong leaves the list") { !compose.shows("Oolong") }
            assertEquals("Pu-erh", products().getJSONObject(0).getString("title"))
        }
    }

    @Test
    fun `a vendor without a shop creates it from the dashboard, edits it and turns vacation mode on`() {
        StandIns.installTor(app)
        ActivityScenario.launch(MainActivity::class.java).use {
            StandIns.runStartedServices(app)
            compose.skipToLogin(app)
            Accounts.register("sal", password, "vendor")
            val server = ServerSession("sal", password)
            // shop() reads the server anew on each call.
            fun shop() = server.call("GET", "/api/v1/vendor/shop")

            compose.logIn(app, "sal", password)
            // A vendor account with no shop gets the no-shop text on the dashboard.
            waitForScreen(app.getString(R.string.vendor_dashboard_no_shop))
            tap(R.string.vendor_dashboard_create_shop)
            waitForScreen(app.getString(R.string.vendor_shop_create_submit))
            // The name is required: an empty form is refused before anything is sent.
            tap(R.string.vendor_shop_create_submit)
            waitForScreen("Le nom doit contenir entre 3 et 50 caractères.")
            // has_shop still false shows the empty form sent nothing.
            assertFalse(shop().getBoolean("has_shop"))

            field(R.string.vendor_shop_name_label).performTextInput("Sal Spices")
            field(R.string.vendor_shop_description_optional).performTextInput("Pepper and saffron")
            tap(R.string.vendor_shop_create_submit)
            compose.waitForOnly(app.getString(R.string.vendor_shop_vacation_mode))
            compose.waitForText("Sal Spices")
            compose.waitForText("Pepper and saffron")
            assertEquals("Sal Spices", shop().getJSONObject("shop").getString("name"))

            tap(R.string.vendor_shop_edit_title)
            waitForScreen(app.getString(R.string.save))
            compose.waitForText("Sal Spices")
            field(R.string.vendor_shop_name_label).performTextReplacement("Sal Fine Spices")
            tap(R.string.save)
            compose.waitForOnly(app.getString(R.string.vendor_shop_vacation_mode))
            compose.waitForText("Sal Fine Spices")
            assertEquals("Sal Fine Spices", shop().getJSONObject("shop").getString("name"))

            // The message is typed before the toggle; once is_vacation is true, the stored
            // vacation_message is checked too.
            field(R.string.vendor_shop_vacation_message).performTextInput("Back in May")
            // Index 0 takes the first toggleable node on the screen.
            compose.onAllNodes(isToggleable())[0].performSemanticsAction(SemanticsActions.OnClick)
            waitForScreen(app.getString(R.string.vendor_shop_status_vacation))
            until("the shop is on vacation") { shop().getJSONObject("shop").getBoolean("is_vacation") }
            assertEquals("Back in May", shop().getJSONObject("shop").getString("vacation_message"))
            assertTrue(compose.shows("Back in May"))
        }
    }
}
