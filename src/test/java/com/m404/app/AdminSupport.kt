package com.m404.app

import android.app.Application
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ActivityScenario
import com.m404.stubs.StandIns
import org.json.JSONArray
import org.json.JSONObject

/** The admin tests' accounts: root (the admin), vera (a vendor) and carl (a buyer), all with this password. */
const val ADMIN_PASSWORD = "correct horse battery"

/**
 * Resets the stand-in and starts the app; registers root, whom the stand-in's operator makes an admin, runs [setUp]
 * with root's session (Tor connected, nobody signed in to the app), logs root in through the login screen, waits for
 * the dashboard and runs [test] with root's session and what [setUp] made.
 */
fun <T> ComposeTestRule.startAsAdmin(app: Application, setUp: (ServerSession) -> T, test: (ServerSession, T) -> Unit) {
    StandIns.call("POST", "/__reset")
    StandIns.installTor(app)
    ActivityScenario.launch(MainActivity::class.java).use {
        StandIns.runStartedServices(app)
        skipToLogin(app)
        Accounts.register("root", ADMIN_PASSWORD)
        StandIns.call("POST", "/__role", """{"username": "root", "role": "admin"}""")
        val root = ServerSession("root", ADMIN_PASSWORD)
        val made = setUp(root)
        logIn(app, "root", ADMIN_PASSWORD)
        waitForText(app.getString(R.string.admin_dashboard_active_users_24h), 20_000)
        test(root, made)
    }
}

/**
 * Registers vera (vendor) and carl; vera's shop "Vera Goods" sells a brass lamp (20 XMR) of root's category Home, and
 * carl has [count] paid orders of it, made by the stand-in's operator (each with its holding escrow). Returns the
 * orders ({"id", "order_number"}).
 */
fun adminShopOrders(root: ServerSession, count: Int): List<JSONObject> {
    Accounts.register("vera", ADMIN_PASSWORD, "vendor")
    Accounts.register("carl", ADMIN_PASSWORD)
    val category = root.call("POST", "/api/v1/admin/categories", JSONObject().put("name", "Home")).getJSONObject("category").getInt("id")
    val vera = ServerSession("vera", ADMIN_PASSWORD)
    val shop = vera.call("POST", "/api/v1/vendor/shop", JSONObject().put("name", "Vera Goods").put("template", "classic"))
        .getJSONObject("shop").getString("id")
    val lamp = vera.postForm("/api/v1/vendor/products", mapOf("title" to "Brass lamp", "category_id" to category,
        "description" to "Handmade.", "price" to 20, "stock" to 3)).getString("product_id")
    return (1..count).map {
        JSONObject(StandIns.call("POST", "/__order", JSONObject().put("shop_id", shop).put("buyer", "carl")
            .put("items", JSONArray().put(JSONObject().put("product_id", lamp).put("quantity", 1))).toString())).put("shop_id", shop)
    }
}
