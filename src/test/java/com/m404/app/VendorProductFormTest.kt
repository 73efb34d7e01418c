/*
 * Drives the vendor's product wizard in the running app and checks, through the server's vendor
 * API, what each submission stored. Each test first makes its accounts, an admin's category and
 * the vendor's shop directly over ServerSession, then logs in through the screens and walks the
 * wizard with the tap, field, next and waitForScreen helpers of VendorProductFormSteps. The steps
 * must come in the wizard's order: details, shipping, price and stock, images, then publish or
 * save. Each step is awaited by a text of the screen it should reach, so a refused Next fails
 * there instead of later.
 */
package com.m404.app

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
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
class VendorProductFormTest : VendorProductFormSteps() {
    /**
     * A physical product end to end: one refusal per empty required step, the struck-through price
     * that slow delivery adds, one picked image, then an edit that must change price and stock,
     * keep the image and create no second product.
     */
    @Test
    fun `a vendor creates a product with a price and stock on slow delivery from the products list, edits it, and the list and stand-in hold it`() {
        // Tor is installed before the launch, and the services the activity starts are run by hand
        // just after it.
        StandIns.installTor(app)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            StandIns.runStartedServices(app)
            compose.skipToLogin(app)
            Accounts.register("pia", password, "vendor")
            Accounts.register("rootp", password)
            StandIns.call("POST", "/__role", """{"username": "rootp", "role": "admin"}""")
            // The category's id is kept so the stored product's category_id can be compared with
            // it at the end.
            val category = ServerSession("rootp", password).call("POST", "/api/v1/admin/categories", JSONObject().put("name", "Teas"))
                .getJSONObject("category").getInt("id")
            val server = ServerSession("pia", password)
            server.call("POST", "/api/v1/vendor/shop", JSONObject().put("name", "Pia Teas").put("template", "default"))
            // Each call reads the list anew, so a later check sees the server's current state and
            // not an earlier snapshot.
            fun products() = server.call("GET", "/api/v1/vendor/products").getJSONObject("products").getJSONArray("data")

            compose.logIn(app, "pia", password)
            waitForScreen("Pia Teas")
            // The category name showing on the first step tells that the wizard has loaded its
            // categories.
            openNewProductForm()

            // Step 1: the title, description and category are required before Next goes on.
            waitForScreen("Teas")
            // Next on an empty first step must stay there and show the required-title message.
            next()
            waitForScreen("Le titre est requis.")
            field(R.string.vendor_product_form_product_title).performTextInput("Assam")
            field(R.string.vendor_wizard_description_label).performTextInput("A malty black tea")
            // tap takes the first clickable node with that text, which on this step is the
            // category choice.
            tap("Teas")
            next()
            waitForScreen(app.getString(R.string.vendor_product_form_ships_from))
            field(R.string.vendor_product_form_ships_from).performTextInput("FR")
            next()
            waitForScreen(app.getString(R.string.vendor_product_form_price_eur))
            field(R.string.vendor_product_form_price_eur).performTextInput("12.50")
            // Replacement clears whatever the field held before, so the stored stock is 7 and not
            // the default with 7 appended.
            field(R.string.vendor_product_form_stock).performTextReplacement("7")
            // Slow delivery (chosen a step back) asks a struck-through price.
            tap(R.string.vendor_wizard_previous)
            waitForScreen(app.getString(R.string.vendor_wizard_review_slow_delivery))
            tap(R.string.vendor_wizard_review_slow_delivery)
            // After the slow-delivery choice the clock moves half a second so the choice is shown
            // before Next is pressed.
            compose.mainClock.advanceTimeBy(500)
            next()
            waitForScreen(app.getString(R.string.vendor_wizard_strikethrough_price_eur))
            // With slow delivery chosen, Next without a struck-through price is refused with its
            // own message.
            next()
            waitForScreen("Le prix barré est requis pour la livraison lente.")
            field(R.string.vendor_wizard_strikethrough_price_eur).performTextInput("15.00")
            next()
            waitForScreen(app.getString(R.string.vendor_product_form_add_image))
            next()
            // The image step refuses Next until at least one image is there.
            waitForScreen("Au moins une image est requise.")
            tap(R.string.vendor_product_form_add_image)
            // The picker's result points to this file in the cache directory by a file Uri.
            val image = File(app.cacheDir, "assam.jpeg").apply { writeBytes(byteArrayOf(-1, -40, -1, -32, 1, 2, 3, 4)) }
            // pickImage answers two started activities in turn, the picker with the Uri as data
            // and then the crop step with it under result_uri; each must have been started before
            // its answer, or the answer throws "no activity was started".
            pickImage(scenario, image)
            // The primary-image label shows the picked file was accepted as the first image.
            waitForScreen(app.getString(R.string.vendor_product_form_primary_image))
            next()
            waitForScreen(app.getString(R.string.vendor_wizard_publish))
            tap(R.string.vendor_wizard_publish)

            waitForScreen("Assam")
            compose.waitForText(app.getString(R.string.vendor_products_stock_count, 7))
            // The list's price text uses the same resource, with 12.5 formatted to two decimals by
            // the default locale.
            compose.waitForText(app.getString(R.string.vendor_products_price_eur, "%.2f".format(12.5)))
            // until polls the server until exactly one product is stored; a count of one also
            // shows a single publish made a single product.
            until("the stand-in holds Assam") { products().length() == 1 }
            val id = products().getJSONObject(0).getString("id")
            // Every assertion below calls product() again, so each reads a fresh response from the
            // server.
            fun product() = server.call("GET", "/api/v1/vendor/products/$id").getJSONObject("product")
            assertEquals("Assam", product().getString("title"))
            // A delta of 0.0 asks for exact equality; 12.50 parses to exactly 12.5 in binary
            // floating point, so this holds.
            assertEquals(12.5, product().getDouble("price"), 0.0)
            assertEquals(7, product().getInt("stock"))
            assertEquals(true, product().getBoolean("is_slow_delivery"))
            assertEquals(15.0, product().getDouble("strikethrough_price"), 0.0)
            assertEquals(category, product().getInt("category_id"))
            assertEquals(1, product().getJSONArray("images").length())

            // Edit: the price and the stock change; the image stays.
            compose.onAllNodes(hasText("Assam") and hasClickAction())[0].performSemanticsAction(SemanticsActions.OnClick)
            // Edit reuses the wizard under the edit title, with the stored title filled in.
            waitForScreen(app.getString(R.string.vendor_product_form_edit_title))
            compose.waitForText("Assam")
            // The steps are filled from the stored product, so Next passes them without input.
            next()
            waitForScreen(app.getString(R.string.vendor_product_form_ships_from))
            next()
            waitForScreen(app.getString(R.string.vendor_product_form_price_eur))
            // Replacement drops the filled-in 12.50 whole; typing would append to it.
            field(R.string.vendor_product_form_price_eur).performTextReplacement("14.00")
            field(R.string.vendor_product_form_stock).performTextReplacement("3")
            next()
            waitForScreen(app.getString(R.string.vendor_product_form_add_image))
            next()
            // In edit mode the last step offers Save instead of Publish.
            waitForScreen(app.getString(R.string.save))
            tap(R.string.save)

            compose.waitForText(app.getString(R.string.vendor_products_stock_count, 3))
            compose.waitForText(app.getString(R.string.vendor_products_price_eur, "%.2f".format(14.0)))
            assertEquals(14.0, product().getDouble("price"), 0.0)
            assertEquals(3, product().getInt("stock"))
            assertEquals(1, product().getJSONArray("images").length())
            // Still one product, so Save updated the stored one instead of adding another.
            assertEquals(1, products().length())
        }
    }

    /**
     * A digital product: the toggle on the shipping step brings a file chooser, and the server
     * must store no ships_from and the chosen file's size.
     */
    @Test
    fun `a digital product carries its file to the stand-in, with no shipping asked`() {
        StandIns.installTor(app)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            StandIns.runStartedServices(app)
            compose.skipToLogin(app)
            Accounts.register("dina", password, "vendor")
            Accounts.register("rootd", password)
            StandIns.call("POST", "/__role", """{"username": "rootd", "role": "admin"}""")
            ServerSession("rootd", password).call("POST", "/api/v1/admin/categories", JSONObject().put("name", "Ebooks"))
            val server = ServerSession("dina", password)
            server.call("POST", "/api/v1/vendor/shop", JSONObject().put("name", "Dina Books").put("template", "default"))
            fun products() = server.call("GET", "/api/v1/vendor/products").getJSONObject("products").getJSONArray("data")

            compose.logIn(app, "dina", password)
            waitForScreen("Dina Books")
            openNewProductForm()
            waitForScreen("Ebooks")
            field(R.string.vendor_product_form_product_title).performTextInput("Tea guide")
            field(R.string.vendor_wizard_description_label).performTextInput("All about tea")
            tap("Ebooks")
            next()
            waitForScreen(app.getString(R.string.vendor_product_form_ships_from))
            // isToggleable here matches a single node; onNode fails if there are none or several.
            compose.onNode(isToggleable()).performSemanticsAction(SemanticsActions.OnClick)
            waitForScreen(app.getString(R.string.vendor_wizard_choose_file))
            tap(R.string.vendor_wizard_choose_file)
            val book = File(app.cacheDir, "guide.pdf").apply { writeBytes("%PDF-1.4 tea".toByteArray()) }
            // One answer only, as the file chooser has no crop step after it.
            answer(scenario, Intent().setData(Uri.fromFile(book)))
            waitForScreen(app.getString(R.string.vendor_wizard_replace))
            next()
            waitForScreen(app.getString(R.string.vendor_product_form_price_eur))
            field(R.string.vendor_product_form_price_eur).performTextInput("5.00")
            field(R.string.vendor_product_form_stock).performTextReplacement("-1")
            next()
            waitForScreen(app.getString(R.string.vendor_product_form_add_image))
            tap(R.string.vendor_product_form_add_image)
            // The cover image is still required for a digital product and goes through the same
            // picker and crop answers.
            pickImage(scenario, File(app.cacheDir, "cover.jpeg").apply { writeBytes(byteArrayOf(-1, -40, -1, -32, 7)) })
            waitForScreen(app.getString(R.string.vendor_product_form_primary_image))
            next()
            waitForScreen(app.getString(R.string.vendor_wizard_publish))
            tap(R.string.vendor_wizard_publish)

            waitForScreen("Tea guide")
            until("the stand-in holds the guide") { products().length() == 1 }
            // The product is fetched once, so all three checks read the same response.
            val product = server.call("GET", "/api/v1/vendor/products/${products().getJSONObject(0).getString("id")}").getJSONObject("product")
            assertEquals(true, product.getBoolean("is_digital"))
            // isNull is true for a missing key as well as for a JSON null, so either way of
            // storing no shipping passes.
            assertEquals(true, product.isNull("ships_from"))
            // The stored size must equal the bytes written to the file, read back through
            // File.length.
            assertEquals(book.length().toInt(), product.getJSONObject("digital_file").getInt("file_size"))
        }
    }
}
