package com.m404.app

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import com.m404.stubs.AndroidKeyStoreStandIn
import com.m404.stubs.StandIns
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Express buying: the device's position (Robolectric's location shadow) finds the products of the vendor
 * express zones that contain it; the express cart, the checkout and the order's express status follow.
 */
@RunWith(RobolectricTestRunner::class)
class ExpressTest {
    /**
     * Composition effects run only as the test advances time, so view model steps happen inside
     * the waits.
     */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(effectContext = StandardTestDispatcher())
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    companion object {
        @JvmStatic @BeforeClass fun keyStore() = AndroidKeyStoreStandIn.install()
    }

    @Before fun market() = StandIns.startMarket()

    @After fun stopTor() = TorManager.getInstance(app).stop()

    /**
     * Set by zones during seeding; the first test reads it to see the order from the vendor's
     * side.
     */
    private lateinit var catalog: Catalog

    /** A Paris zone (5 km round Notre-Dame) with its bread, and a Lyon zone with its cheese. */
    private fun zones(catalog: Catalog, pickup: Boolean = false) {
        // Kept for the test bodies, since zones runs as browseAs's seeding step.
        this.catalog = catalog
        val food = catalog.category("Food")
        catalog.shop("Express Corner")
        // Creates an active zone with a 5000 m radius and a 3.0 surcharge; pickup follows the
        // argument, and the zone's id comes back as a string.
        fun zone(name: String, lat: Double, lng: Double) = catalog.vendor.call("POST", "/api/v1/vendor/express-zones",
            JSONObject().put("name", name).put("center_lat", lat).put("center_lng", lng).put("radius_meters", 5000)
                .put("surcharge", 3.0).put("is_active", true).put("supports_pickup", pickup)).getJSONObject("zone").get("id").toString()
        // express_zone_ids is a JSON array string holding one zone id, so the bread belongs only
        // to Paris and the cheese only to Lyon.
        catalog.product("Fresh Bread", food, "4.00", mapOf("express_zone_ids" to JSONArray().put(zone("Paris Centre", 48.853, 2.349)).toString()))
        catalog.product("Lyon Cheese", food, "9.00", mapOf("express_zone_ids" to JSONArray().put(zone("Lyon Centre", 45.764, 4.835)).toString()))
    }

    /** The device stands at [lat], [lng]; the buyer opens express from the products list and allows the location. */
    private fun openExpressAt(lat: Double, lng: Double) {
        // Fine and coarse location are both granted, so no permission prompt appears.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        // The GPS provider is enabled and given a last known fix at the wanted point, stamped with
        // the current time.
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; time = System.currentTimeMillis()
        })
        tapIcon(app.getString(R.string.express_delivery))
        compose.tapText(app.getString(R.string.express_allow_location))
    }

    /**
     * Waits until some node carries the description, clicks the first one, then advances 1 s so
     * the screen it opens can compose.
     */
    private fun tapIcon(description: String) {
        compose.advanceUntil("\"$description\" did not show") {
            compose.onAllNodes(hasContentDescription(description)).fetchSemanticsNodes().isNotEmpty()
        }
        compose.onAllNodes(hasContentDescription(description)).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        compose.mainClock.advanceTimeBy(1_000)
    }

    @Test
    fun `the products of the zone holding the position go to the express cart, are ordered cash and show the order's express status`() =
        compose.browseAs(app, "Products", ::zones) {
            // Worked distance: 0.0076° of latitude is about 845 m and 0.0114° of longitude at
            // 48.85° is about 835 m, so roughly 1.2 km, well inside the 5000 m radius. Lyon's
            // centre is some 390 km away.
            openExpressAt(48.8606, 2.3376) // the Louvre, 1 km from the Paris zone's centre
            compose.waitForText("Fresh Bread", 30_000)
            compose.waitForText("Paris Centre")
            assertFalse(compose.shows("Lyon Cheese"))
            compose.tapText(app.getString(R.string.express_add))
            compose.waitForText("1") // the cart badge
            val buyer = ServerSession(BUYER, BUYER_PASSWORD)
            assertEquals(1, buyer.call("GET", "/api/v1/express-cart/summary").getInt("total_items"))

            tapIcon(app.getString(R.string.express_cart_title))
            compose.waitForText("Fresh Bread", 30_000)
            // The "+" icon raises the line's quantity from 1 to 2.
            tapIcon("+")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)) // the quantity's debounce
            compose.waitForText("2", 20_000)
            compose.advanceUntil("quantity 2 on the stand-in") {
                buyer.call("GET", "/api/v1/express-cart/summary").getInt("total_items") == 2
            }

            compose.tapText(app.getString(R.string.express_checkout_title))
            // A longer wait, since the payment choice shows only after the checkout screen has
            // loaded.
            compose.tapText(app.getString(R.string.express_payment_cash), 30_000)
            compose.tapText(app.getString(R.string.express_order_cash))
            compose.waitForText(app.getString(R.string.express_status_order_confirmed), 30_000)
            // After the confirmed status, the order moves on to searching for a driver.
            compose.waitForText(app.getString(R.string.express_status_searching_driver))
            // The order is the vendor's to see.
            val order = catalog.vendor.call("GET", "/api/v1/vendor/orders").getJSONArray("orders").getJSONObject(0)
            // One product at quantity 2 gives an item_count of 2.
            assertEquals(2, order.getInt("item_count"))
            assertEquals("processing", order.getString("status"))
        }

    @Test
    fun `outside every zone the express list says there is nothing near`() = compose.browseAs(app, "Products", ::zones) {
        // About 660 km from the Paris centre and about 280 km from Lyon's, so outside both 5 km
        // zones.
        openExpressAt(43.2965, 5.3698) // Marseille
        compose.waitForText(app.getString(R.string.express_no_products), 30_000)
        assertFalse(compose.shows("Fresh Bread"))
    }

    @Test
    fun `switching a delivery cart to pickup asks first, then the cart holds the pickup item alone`() =
        compose.browseAs(app, "Products", { zones(it, pickup = true) }) {
            openExpressAt(48.8606, 2.3376)
            compose.waitForText("Fresh Bread", 30_000)
            // In this test the product's delivery button adds the bread to the cart, and the badge
            // shows 1.
            compose.tapText(app.getString(R.string.express_delivery))
            compose.waitForText("1")
            // Choosing pickup on a cart that holds a delivery item must first ask for
            // confirmation.
            compose.tapText(app.getString(R.string.pickup_badge))
            compose.waitForText(app.getString(R.string.cart_type_switch_message_pickup))
            compose.tapText(app.getString(R.string.cart_type_switch_confirm))
            val buyer = ServerSession(BUYER, BUYER_PASSWORD)
            compose.advanceUntil("the pickup cart on the stand-in") {
                compose.shows("Fresh Bread") // reading the screen lets the view model's steps run
                // The cart must have become a pickup cart holding the one item; a delivery item
                // left beside it would make the total 2.
                buyer.call("GET", "/api/v1/express-cart/summary").let { it.getString("express_type") == "pickup" && it.getInt("total_items") == 1 }
            }
        }
}
