package com.m404.stubs

import android.app.Application
import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The host's part, for the tests and the launcher: starts the marketplace stand-in
 * (stubs/market/server.py) and installs the Tor stand-in (stubs/tor/tor_standin.py) as libtor.so
 * where the package installer puts native libraries. Both take the market's address from the
 * M404_MARKET_ADDR setting (host:port), which the build passes to the test JVM.
 */
object StandIns {
    private val root = File(System.getProperty("user.dir"))
    val marketAddr: String = System.getenv("M404_MARKET_ADDR") ?: "127.0.0.1:8404"
    private var market: Process? = null

    /** Starts the marketplace stand-in once per JVM, and empties its state. */
    fun startMarket() {
        if (market?.isAlive != true) {
            market = ProcessBuilder("python3", File(root, "stubs/market/server.py").path,
                "--port", marketAddr.substringAfterLast(':'))
                .redirectErrorStream(true).start()
            // The stand-in prints one line once it listens.
            market!!.inputStream.bufferedReader().readLine()
            Thread { market!!.inputStream.copyTo(System.out) }.apply { isDaemon = true }.start()
            Runtime.getRuntime().addShutdownHook(Thread { market?.destroy() })
        }
        call("POST", "/__reset")
    }

    /** A raw call to the stand-in, for tests that set up data as another user would. */
    fun call(method: String, path: String, body: String? = null): String {
        val conn = URL("http://$marketAddr$path").openConnection() as HttpURLConnection
        conn.requestMethod = method
        if (body != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(body.toByteArray()) }
        }
        return (if (conn.responseCode < 400) conn.inputStream else conn.errorStream).bufferedReader().readText()
    }

    /** Installs the Tor stand-in as the app's libtor.so; [present] false leaves none, as a broken install. */
    fun installTor(context: Context, present: Boolean = true) {
        val info = context.applicationInfo
        val dir = File(info.nativeLibraryDir ?: File(context.filesDir.parentFile, "lib").path)
        dir.mkdirs()
        info.nativeLibraryDir = dir.path
        val tor = File(dir, "libtor.so")
        tor.delete()
        if (present) {
            File(root, "stubs/tor/tor_standin.py").copyTo(tor)
            tor.setExecutable(true)
        }
    }

    /** Runs the services that the app asked the system to start, as the Android host would. */
    fun runStartedServices(app: Application) {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<android.app.Service>
            Robolectric.buildService(type, intent).create().startCommand(0, 1)
        }
    }

    private var relay: Process? = null

    /**
     * Starts the ntfy relay stand-in (stubs/ntfy/relay.py) once per JVM and points the app at it
     * through settings only: the JVM's HTTPS proxy is the relay, which answers the relay's host
     * with its own certificate, trusted through a trust store made here; the marketplace stand-in
     * publishes to it (POST /__ntfy).
     */
    fun startNtfyRelay() {
        if (relay?.isAlive != true) {
            relay = ProcessBuilder("python3", File(root, "stubs/ntfy/relay.py").path).redirectErrorStream(true).start()
            val line = relay!!.inputStream.bufferedReader().readLine() ?: error("the ntfy relay stand-in did not start")
            Thread { relay!!.inputStream.copyTo(System.out) }.apply { isDaemon = true }.start()
            Runtime.getRuntime().addShutdownHook(Thread { relay?.destroy() })
            val port = line.substringAfter("127.0.0.1:").substringBefore(' ')
            val cert = File(line.substringAfter("cert=")).inputStream().use {
                java.security.cert.CertificateFactory.getInstance("X.509").generateCertificate(it)
            }
            val store = java.security.KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("ntfy", cert) }
            val file = File.createTempFile("ntfy-trust", ".p12").apply { deleteOnExit() }
            file.outputStream().use { store.store(it, "stand-in".toCharArray()) }
            System.setProperty("javax.net.ssl.trustStore", file.path)
            System.setProperty("javax.net.ssl.trustStorePassword", "stand-in")
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
            System.setProperty("https.proxyHost", "127.0.0.1")
            System.setProperty("https.proxyPort", port)
        }
        call("POST", "/__ntfy", """{"addr": "127.0.0.1:${System.getProperty("https.proxyPort")}"}""")
    }
}
