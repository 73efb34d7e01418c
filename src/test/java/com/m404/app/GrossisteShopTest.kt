package com.m404.app

import android.app.Application
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.m404.stubs.AndroidKeyStoreStandIn
import com.m404.stubs.StandIns
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GrossisteShopTest {
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(effectContext = StandardTestDispatcher())
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val password = "correct horse battery"

    companion object {
        @JvmStatic @BeforeClass fun standIns() {
            AndroidKeyStoreStandIn.install()
            StandIns.startMarket()
        }
    }

    @After fun stopTor() = TorManager.getInstance(app).stop()

    /** Clicks through the semantics action: a scroll to the node would wait on the paused clock. */
    private fun tap(text: Int) = compose.onAllNodes(hasText(app.getString(text)) and hasClickAction())[0].performSemanticsAction(SemanticsActions.OnClick)
    /**
     * Finds the one editable field whose label matches; onNode fails if none or several match.
     */
    private fun field(label: Int) = compose.onNode(hasSetTextAction() and hasText(app.getString(label)))
    /**
     * Waits up to 30 s for the screen's text, then advances 1 s so its effects and transitions
     * finish before the next step.
     */
    private fun waitForScreen(text: String) {
        compose.waitForText(text, 30_000)
        compose.mainClock.advanceTimeBy(1_000)
    }

    @Test
    fun `a wholesaler without a shop creates it from the dashboard, edits it from the shop screen, and the dashboard shows it and turns vacation mode on`() {
        StandIns.installTor(app)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            StandIns.runStartedServices(app)
            compose.skipToLogin(app)
            Accounts.register("gro", password, "grossiste")
            val server = ServerSession("gro", password)
            fun shop() = server.call("GET", "/api/v1/vendor/shop")

            compose.logIn(app, "gro", password)
            compose.waitForText(app.getString(R.string.grossiste_no_shop), 30_000) // the log-in lands on the dashboard
            tap(R.string.grossiste_create_shop)
            waitForScreen(app.getString(R.string.vendor_shop_create_submit))
            // The name is required: an empty form is refused before anything is sent.
            tap(R.string.vendor_shop_create_submit)
            waitForScreen("Le nom doit contenir entre 3 et 50 caractères.")
            // has_shop still false shows that the refused form sent nothing.
            assertFalse(shop().getBoolean("has_shop"))

            field(R.string.vendor_shop_name_label).performTextInput("Gro Bulk Rice")
            tap(R.string.vendor_shop_create_submit)
            // The create form gives way to the shop screen with its edit entry.
            compose.waitForOnly(app.getString(R.string.vendor_shop_edit_title))
            compose.waitForText("Gro Bulk Rice")
            assertEquals("Gro Bulk Rice", shop().getJSONObject("shop").getString("name"))

            tap(R.string.vendor_shop_edit_title)
            waitForScreen(app.getString(R.string.save))
            // Replacement clears the old name, so the result is the new name alone.
            field(R.string.vendor_shop_name_label).performTextReplacement("Gro Bulk Grains")
            tap(R.string.save)
            compose.waitForOnly(app.getString(R.string.vendor_shop_edit_title))
            compose.waitForText("Gro Bulk Grains")
            assertEquals("Gro Bulk Grains", shop().getJSONObject("shop").getString("name"))

            // Back on the dashboard: the shop's card and its figures.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            // The dashboard's active-products figure marks its return.
            waitForScreen(app.getString(R.string.grossiste_active_products))
            compose.waitForText("Gro Bulk Grains")
            compose.waitForText(app.getString(R.string.grossiste_shop_active))

            // The dashboard's vacation switch puts the shop on vacation at the server.
            compose.onAllNodes(isToggleable())[0].performSemanticsAction(SemanticsActions.OnClick)
            // A 30 s wall-clock deadline; each turn advances the compose clock 50 ms so the
            // toggle's coroutine can run, and sleeps 20 ms of real time between polls of the
            // server.
            val end = System.currentTimeMillis() + 30_000
            while (!shop().getJSONObject("shop").getBoolean("is_vacation")) {
                if (System.currentTimeMillis() > end) throw AssertionError("the shop is not on vacation")
                compose.mainClock.advanceTimeBy(50)
                Thread.sleep(20)
            }
        }
    }
}
