/*
 * Tests the account switcher end to end: accounts are added from the drawer, switched, switched
 * into an account that needs a 2FA code, and removed. Progress is read from two places: the
 * username in the app's UI config, which shows the live session, and the usernames stored by
 * AccountManager. The Compose rule queues effects on a StandardTestDispatcher. waitUntil then
 * drives that queue by advancing the main clock while real time also passes.
 */
package com.m404.app

import android.app.Application
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.m404.app.security.AccountManager
import com.m404.stubs.AndroidKeyStoreStandIn
import com.m404.stubs.StandIns
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountSwitcherTest {
    // Switching goes on after withContext(Dispatchers.Main/IO); a queued effect dispatcher resumes
    // it on the main thread as a device does.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(effectContext = StandardTestDispatcher())
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    companion object {
        // Both accounts share this password, so logIn and ServerSession can sign in as either one.
        private const val PASSWORD = "correct horse battery"
        @JvmStatic @BeforeClass fun standIns() {
            AndroidKeyStoreStandIn.install()
            StandIns.startMarket()
        }
    }

    /**
     * Tor is installed by the test, so it is stopped after each run to leave no instance running
     * for the next test.
     */
    @After fun stopTor() = TorManager.getInstance(app).stop()

    /**
     * Null until the UI config has loaded, so comparisons with a username simply fail until then.
     */
    private val user get() = MarketplaceApp.instance.uiConfigManager.config.value?.user?.username
    /**
     * Sorted, so checks do not depend on the order in which accounts were stored.
     */
    private val stored get() = AccountManager.accounts.value.map { it.username }.sorted()

    private fun waitUntil(what: String, check: () -> Boolean) {
        // Allows 60 seconds, because switching may log in again over Tor.
        val end = System.currentTimeMillis() + 60_000
        while (!check()) {
            if (System.currentTimeMillis() > end) throw AssertionError("$what did not happen")
            compose.mainClock.advanceTimeBy(50)
            Thread.sleep(10)
        }
    }

    /** Opens the drawer and long-presses its avatar: the account switcher's sheet. */
    private fun openSwitcher() {
        compose.onNode(hasText("Menu") and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        compose.mainClock.advanceTimeBy(1_000) // the drawer slides open
        // The avatar is expected to be the only long-clickable node that is not a text field;
        // onNode fails if more than one node matches.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.OnLongClick) and !hasSetTextAction())
            .performSemanticsAction(SemanticsActions.OnLongClick)
        compose.waitForText("Comptes")
        compose.mainClock.advanceTimeBy(1_000) // the drawer slides shut, the sheet rises
    }

    private fun tap(text: String) =
        compose.onAllNodes(hasText(text) and hasClickAction()).onLast().performSemanticsAction(SemanticsActions.OnClick)

    @Test
    fun `accounts are added from the drawer, switched, switched with the 2FA code of one that asks for it, and removed`() {
        StandIns.installTor(app)
        ActivityScenario.launch(MainActivity::class.java).use {
            StandIns.runStartedServices(app)
            compose.skipToLogin(app)
            Accounts.register("ana", PASSWORD)
            Accounts.register("ben", PASSWORD)
            compose.logIn(app, "ana", PASSWORD)
            compose.waitForText(app.getString(R.string.messaging_no_conversations), 20_000)

            openSwitcher()
            tap("Ajouter un compte")
            // The switcher and the signed-out redirect both open login.
            compose.waitForOnly(app.getString(R.string.login_username))
            compose.logIn(app, "ben", PASSWORD)
            waitUntil("ben's session") { user == "ben" }
            // Adding ben keeps ana stored next to him.
            assertEquals(listOf("ana", "ben"), stored)

            openSwitcher()
            tap("ana")
            waitUntil("the switch to ana") { user == "ana" }
            compose.waitForText(app.getString(R.string.messaging_no_conversations), 20_000)

            // ben turns on 2FA elsewhere: switching to him asks for his code.
            val secret = ServerSession("ben", PASSWORD).enable2fa()
            openSwitcher()
            tap("ben")
            // Waits up to 30 seconds for the prompt asking for the 2FA code.
            compose.waitForText(app.getString(R.string.login_2fa_hint), 30_000)
            compose.onAllNodes(hasSetTextAction() and hasText(app.getString(R.string.login_2fa_code))).onLast()
                .performTextInput(ServerSession.totp(secret))
            tap(app.getString(R.string.login_2fa_verify))
            // Waits until ben's config has loaded, an active account is set and the pending-2FA
            // flag has cleared.
            waitUntil("the switch to ben") { user == "ben" && AccountManager.activeAccountId.value != null && !AccountManager.switchPending2fa.value }
            compose.waitForText(app.getString(R.string.messaging_no_conversations), 20_000)

            openSwitcher()
            // A single delete control is expected in the sheet. Removing it must leave only ben
            // stored while he stays the signed-in user.
            compose.onNode(hasContentDescription("Supprimer") and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
            waitUntil("ana's removal") { stored == listOf("ben") }
            assertEquals("ben", user)
        }
    }
}
