package com.m404.app

import android.os.Looper
import com.m404.app.ui.auth.RegisterViewModel
import com.m404.stubs.StandIns
import java.net.CookieManager
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/** Test data made the way users make it: accounts through the app, other settings as a browser would. */
object Accounts {
    /** Registers an account through the app's own RegisterViewModel (Tor must be connected). */
    fun register(username: String, password: String, role: String = "client", referralCode: String? = null) {
        val model = RegisterViewModel()
        model.register(username, password, password, role, referralCode)
        val end = System.currentTimeMillis() + 60_000
        while (model.state.value !is RegisterViewModel.UiState.Success) {
            check(model.state.value !is RegisterViewModel.UiState.Error) { "register failed: ${model.state.value}" }
            check(System.currentTimeMillis() < end) { "register timed out: ${model.state.value}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}

/** A signed-in session on the marketplace stand-in, as another browser of the same user. */
class ServerSession(username: String, password: String) {
    internal val cookies = CookieManager()
    internal var xsrf = ""

    init {
        call("GET", "/login")
        check(call("POST", "/login", JSONObject().put("username", username).put("password", password)).optBoolean("success"))
    }

    fun call(method: String, path: String, body: JSONObject? = null): JSONObject =
        send(method, path, body?.let { "application/json" to it.toString() })

    /** Posts text [fields] as multipart/form-data, as the app's product form does. */
    fun postForm(path: String, fields: Map<String, Any>): JSONObject = send("POST", path, "multipart/form-data; boundary=m404" to
        fields.entries.joinToString("") { "--m404\r\nContent-Disposition: form-data; name=\"${it.key}\"\r\n\r\n${it.value}\r\n" } + "--m404--\r\n")

    private fun send(method: String, path: String, body: Pair<String, String>?): JSONObject {
        val url = URL("http://${StandIns.marketAddr}$path")
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = method
        cookies.cookieStore.get(url.toURI()).takeIf { it.isNotEmpty() }
            ?.let { list -> conn.setRequestProperty("Cookie", list.joinToString("; ") { "${it.name}=${it.value}" }) }
        conn.setRequestProperty("X-XSRF-TOKEN", xsrf)
        if (body != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", body.first)
            conn.outputStream.use { it.write(body.second.toByteArray()) }
        }
        val code = conn.responseCode
        cookies.put(url.toURI(), conn.headerFields.filterKeys { it != null })
        cookies.cookieStore.cookies.firstOrNull { it.name == "XSRF-TOKEN" }?.let { xsrf = it.value }
        val text = (if (code < 400) conn.inputStream else conn.errorStream).bufferedReader().readText()
        return if (text.isBlank()) JSONObject() else JSONObject(text)
    }

    /** Turns on 2FA for this user; returns the TOTP secret. */
    fun enable2fa(): String {
        val secret = call("POST", "/api/v1/2fa/setup", JSONObject()).getString("secret")
        check(call("POST", "/api/v1/2fa/enable", JSONObject().put("code", totp(secret))).optBoolean("success"))
        return secret
    }

    companion object {
        /** The current TOTP code for [secret], as an authenticator app shows it. */
        fun totp(secret: String): String =
            JSONObject(StandIns.call("GET", "/__totp?secret=$secret")).getString("code")
    }
}

/** Posts a multipart form as the app's vendor forms do: text [fields] and one PNG image per name in [images] (its [bytes], if given). */
fun ServerSession.upload(path: String, fields: Map<String, String>, images: List<String> = emptyList(), bytes: Map<String, ByteArray> = emptyMap()): JSONObject {
    val url = URL("http://${StandIns.marketAddr}$path")
    val boundary = "----TestForm${System.nanoTime()}"
    val body = java.io.ByteArrayOutputStream()
    fields.forEach { (k, v) -> body.write("--$boundary\r\nContent-Disposition: form-data; name=\"$k\"\r\n\r\n$v\r\n".toByteArray()) }
    images.forEach { name ->
        body.write("--$boundary\r\nContent-Disposition: form-data; name=\"$name\"; filename=\"$name.png\"\r\nContent-Type: image/png\r\n\r\n".toByteArray())
        body.write(bytes[name] ?: byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A))
        body.write("\r\n".toByteArray())
    }
    body.write("--$boundary--\r\n".toByteArray())
    val conn = url.openConnection() as HttpURLConnection
    conn.requestMethod = "POST"
    conn.doOutput = true
    conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
    conn.setRequestProperty("Cookie", cookies.cookieStore.get(url.toURI()).joinToString("; ") { "${it.name}=${it.value}" })
    conn.setRequestProperty("X-XSRF-TOKEN", xsrf)
    conn.outputStream.use { it.write(body.toByteArray()) }
    val code = conn.responseCode
    return JSONObject((if (code < 400) conn.inputStream else conn.errorStream).bufferedReader().readText())
}

/** A catalogue as its users make it: an admin's categories, a vendor's shop and products, through the stand-in. */
class Catalog(password: String = "correct horse battery") {
    private val admin: ServerSession
    val vendor: ServerSession
    private val buyerPassword = password
    private val buyers = mutableMapOf<String, ServerSession>()

    init {
        signUp("cat_admin", password, "client")
        StandIns.call("POST", "/__role", """{"username": "cat_admin", "role": "admin"}""")
        signUp("cat_vendor", password, "vendor")
        admin = ServerSession("cat_admin", password)
        vendor = ServerSession("cat_vendor", password)
    }

    /** Registers on the stand-in as a browser would (before the app starts, so its first reads see the catalogue). */
    private fun signUp(username: String, password: String, role: String) {
        val page = URL("http://${StandIns.marketAddr}/login").openConnection() as HttpURLConnection
        val cookies = page.headerFields["Set-Cookie"].orEmpty().map { it.substringBefore(';') }
        val conn = URL("http://${StandIns.marketAddr}/api/v1/register").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json")
        conn.setRequestProperty("Cookie", cookies.joinToString("; "))
        conn.setRequestProperty("X-XSRF-TOKEN", cookies.first { it.startsWith("XSRF-TOKEN=") }.substringAfter('='))
        conn.outputStream.use { it.write(JSONObject().put("username", username).put("password", password)
            .put("password_confirmation", password).put("role", role).toString().toByteArray()) }
        check(conn.responseCode == 201) { "sign-up of $username failed" }
    }

    /** A signed-in session of the buyer [username], signed up on first use. */
    fun buyerSession(username: String): ServerSession = buyers.getOrPut(username) {
        signUp(username, buyerPassword, "client")
        ServerSession(username, buyerPassword)
    }

    fun category(name: String, parentId: Int? = null): Int =
        admin.call("POST", "/api/v1/admin/categories", JSONObject().put("name", name).put("parent_id", parentId ?: JSONObject.NULL))
            .getJSONObject("category").getInt("id")

    fun shop(name: String): String =
        vendor.call("POST", "/api/v1/vendor/shop", JSONObject().put("name", name).put("template", "classic"))
            .getJSONObject("shop").getString("slug")

    /** A product of the vendor's shop; [fields] add to or replace the simple-priced defaults. */
    fun product(title: String, categoryId: Int, price: String = "10.00", fields: Map<String, String> = emptyMap()): String =
        vendor.upload("/api/v1/vendor/products", mapOf("title" to title, "category_id" to "$categoryId",
            "description" to "$title, as described.", "pricing_mode" to "simple", "price" to price, "stock" to "5",
            "is_digital" to "0", "is_active" to "1", "is_slow_delivery" to "0") + fields, listOf("images[0]"))
            .getString("product_id")
}

/** A buyer's review of the shop [shopSlug], left on a completed order of [productId] (the buyer signs up on first use). */
fun Catalog.review(buyer: String, shopSlug: String, productId: String, rating: Int, comment: String) {
    val session = buyerSession(buyer)
    val shopId = vendor.call("GET", "/api/v1/shops/$shopSlug").getJSONObject("shop").get("id").toString()
    val order = JSONObject(StandIns.call("POST", "/__order", JSONObject().put("shop_id", shopId).put("buyer", buyer)
        .put("status", "completed").put("items", org.json.JSONArray().put(JSONObject().put("product_id", productId))).toString()))
    val answer = session.call("POST", "/api/v1/orders/${order.get("id")}/review/$shopId",
        JSONObject().put("rating", rating).put("comment", comment))
    check(answer.optBoolean("success")) { "review failed: $answer" }
}

/** An incoming chain payment of an [order]'s whole crypto amount to its payment address ({"payment_address", "crypto_amount"}). */
fun payOrder(order: JSONObject) {
    StandIns.call("POST", "/__credit-address", JSONObject().put("address", order.getString("payment_address"))
        .put("amount", order.getDouble("crypto_amount")).toString())
}

/** The vendor's catalog order of [quantity] × [productId] in XMR, shipped to [shippingInfo], paid; returns its payment ({"id", "order_number", ...}). */
fun Catalog.paidCatalogOrder(productId: String, quantity: Int, shippingInfo: String? = null): JSONObject {
    vendor.call("POST", "/api/v1/vendor/catalog/cart/add", JSONObject().put("product_id", productId).put("quantity", quantity))
    val id = vendor.call("POST", "/api/v1/vendor/catalog/checkout", JSONObject().put("currency", "XMR").put("shipping_info", shippingInfo))
        .getString("order_id")
    return vendor.call("GET", "/api/v1/vendor/catalog/checkout/payment/$id").getJSONObject("order").also(::payOrder)
}
