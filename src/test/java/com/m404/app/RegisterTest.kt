/*
 * Drives the app end to end, under Robolectric and Compose, through a vendor's sign-up: the first
 * launch's onboarding, the register form with the vendor role, the screen showing the new
 * account's PIN, the vendor's three onboarding pages and finally the sign-in screen. The private
 * helpers find text fields by their label and buttons by their text plus a click action.
 * waitForScreen pairs every wait with a clock advance, so each tap lands after the screen change
 * has settled. The key store and market setup in standIns run once per class, before any launch.
 * Tor is installed at the start of the test and stopped after it. A separate ServerSession then
 * checks what the server recorded for the account.
 */
package com.m404.app

import android.app.Application
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.m404.stubs.AndroidKeyStoreStandIn
import com.m404.stubs.StandIns
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RegisterTest {
    /**
     * createEmptyComposeRule launches no activity of its own; it works on the Compose content of
     * the MainActivity that ActivityScenario starts inside the test.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    companion object {
        // As a static @BeforeClass this runs once for the class, before the test and so before
        // MainActivity is launched.
        @JvmStatic @BeforeClass fun standIns() {
            AndroidKeyStoreStandIn.install()
            StandIns.startMarket()
        }
    }

    @After fun stopTor() = TorManager.getInstance(app).stop()

    /**
     * The node must be editable and hold the label's text; onNode fails when no node or more than
     * one node matches.
     */
    private fun field(label: Int) = compose.onNode(hasSetTextAction() and hasText(app.getString(label)))
    /**
     * The click-action condition keeps a heading with the same words from matching; the register
     * form, for example, is waited for by its button's text.
     */
    private fun button(text: Int) = compose.onNode(hasText(app.getString(text)) and hasClickAction())
    private fun tap(text: Int) = button(text).performClick()
    /** For the buttons of the scrolling sign-in and register forms. */
    private fun scrollAndTap(text: Int) = button(text).performScrollTo().performClick()
    /** Waits for a screen, then lets its enter transition (and the last screen's exit) end. */
    private fun waitForScreen(text: String) {
        compose.waitForText(text)
        // Advancing the test clock by a second lets enter and exit animations run out; otherwise
        // nodes of the leaving screen can still be in the tree and give a lookup two matches.
        compose.mainClock.advanceTimeBy(1_000)
    }
    /**
     * Passes when any Text entry of the node is exactly six digits, because Regex.matches needs
     * the whole string to match: "482913" passes, while "PIN 482913" or "48291" fail.
     */
    private val sixDigits = SemanticsMatcher("a 6-digit PIN") { node ->
        node.config.getOrNull(SemanticsProperties.Text)?.any { Regex("\\d{6}").matches(it.text) } == true
    }

    @Test
    fun `a new vendor account shows its PIN, then the vendor onboarding, then the sign-in screen`() {
        StandIns.installTor(app)
        ActivityScenario.launch(MainActivity::class.java).use {
            StandIns.runStartedServices(app)
            waitForScreen(app.getString(R.string.onboarding_skip))
            tap(R.string.onboarding_skip)
            waitForScreen(app.getString(R.string.login_register))
            // scrollAndTap is used because the button may sit below the visible part of the
            // scrolling sign-in form.
            scrollAndTap(R.string.login_register)

            waitForScreen(app.getString(R.string.register_button))
            field(R.string.register_username).performTextInput("vera_vendor")
            field(R.string.register_password).performTextInput("correct horse battery")
            field(R.string.register_password_confirm).performTextInput("correct horse battery")
            // The vendor role is picked before submitting, so the account is created with that
            // role and later gets the vendor onboarding.
            scrollAndTap(R.string.register_role_vendor)
            scrollAndTap(R.string.register_button)

            // The success message is formatted with the username, so it matches only after an
            // account named "vera_vendor" was created.
            waitForScreen(app.getString(R.string.register_success_message, "vera_vendor"))
            // onNode needs exactly one match here, so the screen must show one six-digit text and
            // no more.
            compose.onNode(sixDigits).assertExists()
            scrollAndTap(R.string.register_continue_login)

            // The vendor's three onboarding pages, then the sign-in screen.
            waitForScreen(app.getString(R.string.onboarding_vendor_shop_title))
            // The first page was waited for above; each Next tap must reach the next title, and
            // the third page is left with Start.
            for (next in listOf(R.string.onboarding_vendor_escrow_title, R.string.onboarding_vendor_tools_title)) {
                tap(R.string.onboarding_next)
                waitForScreen(app.getString(next))
            }
            tap(R.string.onboarding_start)
            waitForScreen(app.getString(R.string.login_button))

            // A separate session signs in with the same credentials, so the checks below read the
            // server's records rather than the app's own state.
            val server = ServerSession("vera_vendor", "correct horse battery")
            assertEquals("vendor", server.call("GET", "/api/v1/app/ui-config").getJSONObject("user").getString("role"))
            assertTrue("keys made on the device are stored", server.call("GET", "/api/v1/keys/me").getBoolean("has_keys"))
        }
    }
}
