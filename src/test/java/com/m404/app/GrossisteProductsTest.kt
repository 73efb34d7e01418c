package com.m404.app

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.m404.stubs.StandIns
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class GrossisteProductsTest : VendorProductFormSteps() {
    @Test
    fun `a wholesaler adds a product with percentage price tiers from the dashboard's products, and the list and stand-in hold it`() {
        StandIns.installTor(app)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            StandIns.runStartedServices(app)
            compose.skipToLogin(app)
            Accounts.register("grop", password, "grossiste")
            // The admin account exists only to create the category.
            Accounts.register("rootgp", password)
            StandIns.call("POST", "/__role", """{"username": "rootgp", "role": "admin"}""")
            ServerSession("rootgp", password).call("POST", "/api/v1/admin/categories", JSONObject().put("name", "Grains"))
            val server = ServerSession("grop", password)
            server.call("POST", "/api/v1/vendor/shop", JSONObject().put("name", "Grop Wholesale").put("template", "default"))
            // The vendor's products come back paged, with the rows under data.
            fun products() = server.call("GET", "/api/v1/vendor/products").getJSONObject("products").getJSONArray("data")

            compose.logIn(app, "grop", password)
            compose.waitForText("Grop Wholesale", 30_000) // the log-in lands on the dashboard
            // Taps the products entry until the empty-list text shows; runCatching absorbs taps
            // made before the entry exists.
            compose.clickUntilShown(app.getString(R.string.grossiste_no_products)) { runCatching { tap(R.string.grossiste_my_products) } }
            compose.mainClock.advanceTimeBy(1_000)
            // The create button has no text, only a content description.
            compose.onNode(hasContentDescription(app.getString(R.string.grossiste_create_product))).performSemanticsAction(SemanticsActions.OnClick)

            // The category chip appearing marks the wizard's first step.
            waitForScreen("Grains")
            field(R.string.vendor_product_form_product_title).performTextInput("Basmati 25 kg")
            field(R.string.vendor_wizard_description_label).performTextInput("Long grain rice by the sack")
            tap("Grains")
            next()
            waitForScreen(app.getString(R.string.vendor_product_form_ships_from))
            field(R.string.vendor_product_form_ships_from).performTextInput("FR")
            next()
            waitForScreen(app.getString(R.string.vendor_product_form_tiered_pricing))
            field(R.string.vendor_product_form_price_eur).performTextInput("40")
            // Replaced rather than typed into, so any value the field already holds is not kept in
            // front of 100.
            field(R.string.vendor_product_form_stock).performTextReplacement("100")
            // The tier type is set to percentage before a tier is added, and 500 ms lets the
            // change compose.
            tap(R.string.vendor_product_form_tier_percentage)
            compose.mainClock.advanceTimeBy(500)
            tap(R.string.vendor_product_form_add_tier)
            waitForScreen(app.getString(R.string.vendor_product_form_min_qty))
            field(R.string.vendor_product_form_min_qty).performTextInput("10")
            field(R.string.vendor_product_form_discount_pct).performTextInput("5")
            next()
            waitForScreen(app.getString(R.string.vendor_product_form_add_image))
            tap(R.string.vendor_product_form_add_image)
            // A small file written to the cache directory is handed to the image picker.
            pickImage(scenario, File(app.cacheDir, "rice.jpeg").apply { writeBytes(byteArrayOf(-1, -40, -1, -32, 1, 2, 3, 4)) })
            waitForScreen(app.getString(R.string.vendor_product_form_primary_image))
            next()
            waitForScreen(app.getString(R.string.vendor_wizard_publish))
            tap(R.string.vendor_wizard_publish)

            // Publishing returns to the products list, where the stock line shows 100.
            waitForScreen("Basmati 25 kg")
            compose.waitForText(app.getString(R.string.grossiste_my_products))
            compose.waitForText(app.getString(R.string.vendor_products_stock_count, 100))
            until("the stand-in holds the product") { products().length() == 1 }
            val product = server.call("GET", "/api/v1/vendor/products/${products().getJSONObject(0).getString("id")}").getJSONObject("product")
            assertEquals(40.0, product.getDouble("price"), 0.0)
            assertEquals("percentage", product.getString("tier_type"))
            val tier = product.getJSONArray("price_tiers").getJSONObject(0)
            assertEquals(10, tier.getInt("min_quantity"))
            // The tier holds a minimum quantity of 10 and a value of 5, stored as a percentage.
            assertEquals(5.0, tier.getDouble("value"), 0.0)
        }
    }
}
