/*
 * Launches MainActivity under Robolectric once the keystore provider, market and ntfy processes
 * and Tor library are in place. It then advances the Compose clock until Tor reports Connected and
 * text appears, or 90 seconds pass, prints the screen's texts, saves a PNG of the window and stops
 * Tor.
 */
package com.m404.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.m404.app.MainActivity
import com.m404.app.TorManager
import java.io.File
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The launcher: starts the program under Robolectric, its Android host here, with the stand-ins
 * (the host's part only), waits for the first screen, prints its texts and writes a screenshot to
 * target/first-screen.png.  mvn -B test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    @get:Rule val compose = createEmptyComposeRule()

    companion object {
        @JvmStatic @BeforeClass fun standIns() {
            AndroidKeyStoreStandIn.install()
            StandIns.startMarket()
            StandIns.startNtfyRelay()
        }
    }

    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        StandIns.installTor(app)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            StandIns.runStartedServices(app)
            compose.mainClock.autoAdvance = false
            // The first screen is up once Tor has connected and the graph has moved on from home.
            val end = System.currentTimeMillis() + 90_000
            while (System.currentTimeMillis() < end && (TorManager.getInstance(app).state.value !is TorManager.TorState.Connected
                        || texts().isEmpty())) {
                compose.mainClock.advanceTimeBy(50)
                Thread.sleep(10)
            }
            compose.mainClock.advanceTimeBy(2_000)
            println("Tor: " + TorManager.getInstance(app).state.value)
            println("First screen texts:")
            texts().forEach { println("  $it") }
            scenario.onActivity { activity ->
                val root = activity.window.decorView.rootView
                val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bitmap))
                val out = File("target/first-screen.png")
                out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Screenshot: ${out.absolutePath}")
            }
        }
        TorManager.getInstance(app).stop()
    }

    private fun texts(): List<String> {
        fun walk(node: SemanticsNode): List<String> =
            (node.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
                node.children.flatMap(::walk)
        return compose.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap(::walk)
    }
}
