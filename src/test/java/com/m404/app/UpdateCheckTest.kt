package com.m404.app

import android.app.Application
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.m404.stubs.AndroidKeyStoreStandIn
import com.m404.stubs.StandIns
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    companion object {
        @JvmStatic @BeforeClass fun standIns() {
            AndroidKeyStoreStandIn.install()
            StandIns.startMarket()
        }
    }

    @After fun stopTor() = TorManager.getInstance(app).stop()

    private fun release() = JSONObject(StandIns.call("GET", "/__release"))

    /** Runs the main looper until [done] holds. */
    private fun waitFor(what: String, done: () -> Boolean) {
        // This idles the main looper rather than the Compose clock, because the dialogs are
        // Android views, not composables.
        val end = System.currentTimeMillis() + 60_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "$what did not happen" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * Returns null when no dialog has been shown or it has no standard message view, so the waits
     * keep looping.
     */
    private fun message(dialog: Dialog?) = dialog?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    @Test
    fun `a newer release offers the update, downloads it with progress, and refuses it for its signature`() {
        StandIns.call("POST", "/__release", """{"version_code": 297, "version_name": "2.97"}""")
        val downloads = release().optInt("downloads")
        StandIns.installTor(app)
        ActivityScenario.launch(MainActivity::class.java).use {
            StandIns.runStartedServices(app)
            waitFor("the update offer") { message(ShadowDialog.getLatestDialog()) == app.getString(R.string.update_message, "2.97") }
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

            waitFor("the refusal") { message(ShadowDialog.getLatestDialog()) == app.getString(R.string.update_verification_failed) }
            // single fails unless exactly one shown dialog holds the progress bar, and that dialog
            // must be closed once the refusal shows.
            val progress = ShadowDialog.getShownDialogs().single { it.findViewById<View>(R.id.progressBar) != null }
            assertFalse(progress.isShowing)
            // Keeps the percentage inside the parentheses, e.g. "… (100%)" gives "100%", so the
            // whole file arrived.
            assertEquals("100%", progress.findViewById<TextView>(R.id.progressText)!!.text.toString().substringAfter('(').trimEnd(')'))
            assertEquals(downloads + 1, release().getInt("downloads"))
            // Nothing is handed to the package installer, and the download is gone.
            assertTrue(generateSequence { shadowOf(app).nextStartedActivity }.none { it.action == Intent.ACTION_VIEW })
            assertFalse(File(app.cacheDir, "updates/update.apk").exists())
        }
    }

    @Test
    fun `the same version shows nothing`() {
        StandIns.call("POST", "/__release", """{"version_code": 296, "version_name": "2.96"}""")
        val checks = release().optInt("checks")
        val downloads = release().optInt("downloads")
        StandIns.installTor(app)
        ActivityScenario.launch(MainActivity::class.java).use {
            StandIns.runStartedServices(app)
            waitFor("the version check") { release().optInt("checks") == checks + 1 }
            compose.waitForText(app.getString(R.string.onboarding_skip))
            // Once the check is counted, two more seconds of idling let its answer be handled
            // before asserting that no dialog appeared.
            val settled = System.currentTimeMillis() + 2_000
            waitFor("the answer's handling") { System.currentTimeMillis() > settled }
            assertNull(ShadowDialog.getLatestDialog())
            assertEquals(downloads, release().optInt("downloads"))
        }
    }
}
