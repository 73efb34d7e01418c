/*
 * Checks the platform wallets screen after a single BTC credit to carl. Carl's wallet is credited
 * through /__credit before root logs in. The test then scrolls the screen's list to find the
 * deposit among the transactions. It runs the ledger audit and expects one balanced BTC wallet.
 * Switching the audit to XMR must show the empty state, which is matched against the server's own
 * audit summary.
 */
package com.m404.app

import android.app.Application
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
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
class AdminWalletsTest {
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(effectContext = StandardTestDispatcher())
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val password = "correct horse battery"

    /**
     * Installed once per class; the test resets the market's data itself.
     */
    companion object {
        @JvmStatic @BeforeClass fun standIns() {
            AndroidKeyStoreStandIn.install()
            StandIns.startMarket()
        }
    }

    /**
     * Tor is stopped after every test so it does not carry into the next one.
     */
    @After fun stopTor() = TorManager.getInstance(app).stop()

    private fun click(text: String) = compose.onNode(hasText(text) and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)

    @Test
    fun `an admin sees a user's deposit among the platform's transactions, and the audit finds its wallet balanced, by currency`() {
        StandIns.call("POST", "/__reset")
        StandIns.installTor(app)
        ActivityScenario.launch(MainActivity::class.java).use {
            StandIns.runStartedServices(app)
            compose.skipToLogin(app)
            Accounts.register("root", password)
            Accounts.register("carl", password)
            StandIns.call("POST", "/__role", """{"username": "root", "role": "admin"}""")
            // The credit exists before the screen first loads, so it is listed without a refresh.
            StandIns.call("POST", "/__credit", """{"username": "carl", "currency": "BTC", "amount": 0.5}""")
            compose.logIn(app, "root", password)
            compose.waitForText(app.getString(R.string.admin_dashboard_active_users_24h), 20_000)

            compose.openAdminEntry("Platform wallets")
            compose.waitForText(app.getString(R.string.admin_wallets_my_commissions))
            compose.onNode(hasScrollToIndexAction()).performScrollToIndex(11) // the first transaction
            compose.waitForText(app.getString(R.string.admin_wallets_type_deposit))
            // The 0.5 credit is expected printed with eight decimals.
            compose.waitForText("0.50000000 BTC")

            // Scrolls back toward the top first, because a lazy list composes only items near its
            // position and the semantics click needs the audit button's node.
            compose.onNode(hasScrollToIndexAction()).performScrollToIndex(9)
            click(app.getString(R.string.admin_ledger_audit_button))
            compose.waitForText("carl · BTC")
            // The expected count is 1, carl's BTC wallet, the only one credited since the reset.
            compose.waitForText(app.getString(R.string.admin_ledger_audit_wallets_checked, 1))
            compose.waitForText(app.getString(R.string.admin_ledger_audit_recorded, "0.50000000"))
            compose.waitForText(app.getString(R.string.admin_ledger_audit_calculated, "0.50000000"))
            // Recorded and calculated balances are both 0.50000000, so the audit is expected to
            // report 0 discrepancies.
            compose.waitForText(app.getString(R.string.admin_ledger_audit_discrepancies, 0))

            // Switches the audit's currency; no XMR wallet was credited, so the screen shows its
            // empty state and the server's summary counts 0 wallets.
            click("XMR")
            compose.waitForText(app.getString(R.string.admin_ledger_audit_empty_title))
            assertEquals(0, ServerSession("root", password).call("GET", "/api/v1/admin/wallets/audit?currency=XMR")
                .getJSONObject("summary").getInt("total_wallets"))
        }
    }
}
