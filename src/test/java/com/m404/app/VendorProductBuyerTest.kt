/*
 * Builds a variants product through the vendor's multi-step product form, then logs in as a buyer
 * to find it. The form's shared steps, fields and waits come from VendorProductFormSteps. The test
 * registers a vendor, a buyer and an admin, lets the admin create the Shirts category, and creates
 * the vendor's shop through the server. After publishing, the product is read back from the server
 * to check its attribute, combinations, prices and stock. The buyer's product page must then show
 * the size values. Each step waits on the screen or the server before the next one acts.
 */
package com.m404.app

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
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

/** The product form's variants, as the buyer then sees them. */
@RunWith(RobolectricTestRunner::class)
class VendorProductBuyerTest : VendorProductFormSteps() {
    @Test
    fun `a product made with attributes and priced combinations through the form shows to a buyer with its choices`() {
        StandIns.installTor(app)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            StandIns.runStartedServices(app)
            compose.skipToLogin(app)
            Accounts.register("vic", password, "vendor")
            Accounts.register("bruno", password)
            Accounts.register("rootv", password)
            // rootv is made admin before it creates the Shirts category that the form offers.
            StandIns.call("POST", "/__role", """{"username": "rootv", "role": "admin"}""")
            ServerSession("rootv", password).call("POST", "/api/v1/admin/categories", JSONObject().put("name", "Shirts"))
            val server = ServerSession("vic", password)
            server.call("POST", "/api/v1/vendor/shop", JSONObject().put("name", "Vic Shirts").put("template", "default"))
            // Reads the vendor's product list from the server on each call.
            fun products() = server.call("GET", "/api/v1/vendor/products").getJSONObject("products").getJSONArray("data")

            compose.logIn(app, "vic", password)
            waitForScreen("Vic Shirts")
            openNewProductForm()
            // Shirts on screen means the categories have loaded and the first step can be filled
            // in.
            waitForScreen("Shirts")
            field(R.string.vendor_product_form_product_title).performTextInput("Linen shirt")
            field(R.string.vendor_wizard_description_label).performTextInput("A light shirt")
            tap("Shirts")
            next()
            waitForScreen(app.getString(R.string.vendor_product_form_ships_from))
            field(R.string.vendor_product_form_ships_from).performTextInput("FR")
            next()

            // Variants mode: without combinations Next stays; one attribute with two values gives two combinations.
            tap(R.string.vendor_product_form_variants_combinations)
            // Half a second lets the mode switch settle before Next is tried.
            compose.mainClock.advanceTimeBy(500)
            // Next is pressed with no combinations; the hint below shows that the step did not
            // advance.
            next()
            waitForScreen("Ajoutez des attributs et générez les combinaisons.")
            tap(R.string.vendor_product_form_add_attribute)
            waitForScreen(app.getString(R.string.vendor_product_form_attr_name))
            field(R.string.vendor_product_form_attr_name).performTextInput("Size")
            for (size in listOf("S", "M")) {
                // Each value replaces the field's content, so the previous value does not linger,
                // and Add value then turns it into a chip.
                field(R.string.vendor_product_form_new_value).performTextReplacement(size)
                compose.mainClock.advanceTimeBy(200)
                tap(R.string.vendor_product_form_add_value)
                // The value shows as a chip once the field is emptied.
                until("$size is added") { compose.onAllNodes(hasText(size) and hasClickAction() and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
            }
            tap(R.string.vendor_product_form_generate_combinations)
            // One attribute with values S and M gives 2 combinations, and the count label must say
            // so.
            waitForScreen(app.getString(R.string.vendor_product_form_combinations_count, 2))
            compose.waitForText("Size: M")
            // These collections find their nodes when an index is used, so prices[2] and stocks[2]
            // below reach the fields the third combination adds.
            val prices = compose.onAllNodes(hasSetTextAction() and hasText(app.getString(R.string.vendor_product_form_price_eur)))
            val stocks = compose.onAllNodes(hasSetTextAction() and hasText(app.getString(R.string.vendor_product_form_stock)))
            // Combinations follow the order of the values: index 0 is S and index 1 is M, as the
            // asserts below expect for M at 24.00.
            prices[0].performTextReplacement("20.00")
            prices[1].performTextReplacement("24.00")
            stocks[0].performTextReplacement("4")
            stocks[1].performTextReplacement("5")
            // A value added later gives its combinations; those already priced keep their price.
            field(R.string.vendor_product_form_new_value).performTextReplacement("L")
            compose.mainClock.advanceTimeBy(200)
            tap(R.string.vendor_product_form_add_value)
            // Nodes with a set-text action are excluded so the text field still holding L does not
            // count as its chip.
            until("L is added") { compose.onAllNodes(hasText("L") and hasClickAction() and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
            tap(R.string.vendor_product_form_generate_combinations)
            // With S, M and L the attribute gives 3 combinations.
            waitForScreen(app.getString(R.string.vendor_product_form_combinations_count, 3))
            prices[2].performTextReplacement("26.00")
            stocks[2].performTextReplacement("0")
            next()
            waitForScreen(app.getString(R.string.vendor_product_form_add_image))
            tap(R.string.vendor_product_form_add_image)
            // A small file in the cache directory is picked as the image; the primary-image label
            // confirms it was taken.
            pickImage(scenario, File(app.cacheDir, "linen.jpeg").apply { writeBytes(byteArrayOf(-1, -40, -1, -32, 5, 6)) })
            waitForScreen(app.getString(R.string.vendor_product_form_primary_image))
            next()
            waitForScreen(app.getString(R.string.vendor_wizard_publish))
            tap(R.string.vendor_wizard_publish)

            waitForScreen("Linen shirt")
            // Polls the server until it holds exactly one product, then loads that product's full
            // record.
            until("the stand-in holds the shirt") { products().length() == 1 }
            val product = server.call("GET", "/api/v1/vendor/products/${products().getJSONObject(0).getString("id")}").getJSONObject("product")
            assertEquals("variants", product.getString("pricing_mode"))
            assertEquals("Size", product.getJSONArray("attributes").getJSONObject(0).getString("name"))
            // The values keep their order of entry, with L last.
            assertEquals("[\"S\",\"M\",\"L\"]", product.getJSONArray("attributes").getJSONObject(0).getJSONArray("values").toString())
            val combinations = product.getJSONArray("combinations")
            assertEquals(3, combinations.length())
            assertEquals("M", combinations.getJSONObject(1).getJSONObject("combination").getString("Size"))
            assertEquals(24.0, combinations.getJSONObject(1).getDouble("price"), 0.0)
            assertEquals(26.0, combinations.getJSONObject(2).getDouble("price"), 0.0)
            // A product stock of 9 matches the combinations' stocks, 4 + 5 + 0.
            assertEquals(9, product.getInt("stock"))

            // The buyer finds it among the products, and its page offers the sizes.
            compose.logOut(app)
            compose.logIn(app, "bruno", password)
            // After login the buyer's screen must show the no-conversations text before the menu
            // is used.
            compose.waitForText(app.getString(R.string.messaging_no_conversations), 20_000)
            compose.onNode(hasText("Menu") and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
            compose.mainClock.advanceTimeBy(1_000) // the drawer slides open
            // The drawer's entry, not the bottom bar's tab of the same name.
            compose.onNode(hasText("Products") and hasClickAction() and !SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))
                .performSemanticsAction(SemanticsActions.OnClick)
            compose.mainClock.advanceTimeBy(1_000) // the drawer slides shut
            // The product page is known open once its description shows; its attribute name and
            // each size value must then be on screen.
            compose.tapText("Linen shirt")
            compose.waitForText("A light shirt", 20_000)
            compose.waitForText("Size")
            compose.waitForText("S")
            compose.waitForText("M")
            compose.waitForText("L")
        }
    }
}
