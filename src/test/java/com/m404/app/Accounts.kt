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
    fun register(username: String, password: String, role: String = "client") {
        val model = RegisterViewModel()
        model.register(username, password, password, role)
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
    private val cookies = CookieManager()
    private var xsrf = ""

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
