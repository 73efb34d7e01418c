/*
 * Checks the admin ledger screen over a fixed set of wallet credits. carl gets 31 BTC deposits and
 * one XMR deposit, and dora one of each: 34 transactions in all. The test starts the app and logs
 * root in itself. It reads the lazy list by scrolling to fixed indexes, so it relies on the order
 * of its items: reconciliation, type counts, search, currency chips, summary, rows, footer. It
 * pages through the rows, then narrows them with the XMR chip and a search for dora.
 */
package com.m404.app

import android.app.Application
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.m404.stubs.AndroidKeyStoreStandIn
import com.m404.stubs.StandIns
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdminLedgerTest {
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

    private fun click(text: String) = compose.onNode(hasText(text) and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)

    @Test
    fun `the ledger lists the wallets' transactions 30 a page with each currency reconciled, and a currency chip and a search narrow it`() {
        StandIns.call("POST", "/__reset")
        StandIns.installTor(app)
        ActivityScenario.launch(MainActivity::class.java).use {
            StandIns.runStartedServices(app)
            compose.skipToLogin(app)
            Accounts.register("root", password)
            Accounts.register("carl", password)
            Accounts.register("dora", password)
            StandIns.call("POST", "/__role", """{"username": "root", "role": "admin"}""")
            // These 31 credits plus the three below make 34 transactions. That is four more than a
            // page of 30, so rows 31 to 34 arrive on a second page.
            repeat(31) { StandIns.call("POST", "/__credit", """{"username": "carl", "currency": "BTC", "amount": 0.01}""") }
            StandIns.call("POST", "/__credit", """{"username": "carl", "currency": "XMR", "amount": 2}""")
            StandIns.call("POST", "/__credit", """{"username": "dora", "currency": "BTC", "amount": 0.5}""")
            StandIns.call("POST", "/__credit", """{"username": "dora", "currency": "XMR", "amount": 3}""")
            compose.logIn(app, "root", password)
            compose.waitForText(app.getString(R.string.admin_dashboard_active_users_24h), 20_000)

            compose.openAdminEntry("Ledger")
            // BTC: 0.81 deposited, none withdrawn, 0.81 in the wallets
            compose.waitForText("0.81000000 / 0.81000000 (${app.getString(R.string.status_balanced)})")
            val list = compose.onNode(hasScrollToIndexAction())
            // Index 7 is the summary holding the total count.
            list.performScrollToIndex(7)
            // The total is 34, matching 31 + 1 + 1 + 1 credits.
            compose.waitForText(app.getString(R.string.label_total_transactions, 34))
            list.performScrollToIndex(38) // reconciliation (title, 2 currencies, spacer), types, search, chips, summary, 30 rows, the footer
            compose.waitForText(app.getString(R.string.btn_load_more))
            click(app.getString(R.string.btn_load_more))
            // Polls for up to 20 seconds of wall time. Scrolling to index 41 fails until the list
            // holds that many items.
            val end = System.currentTimeMillis() + 20_000
            while (runCatching { list.performScrollToIndex(41) }.isFailure) { // the 34th row, once the last page is in
                check(System.currentTimeMillis() < end) { "the second page did not come" }
                // Advancing the test clock lets UI effects run, and the real sleep lets work
                // outside that clock go on.
                compose.mainClock.advanceTimeBy(50)
                Thread.sleep(10)
            }

            // Index 6 holds the currency chips.
            list.performScrollToIndex(6)
            compose.waitForText(app.getString(R.string.label_currency_all))
            // Only XMR deposits remain: carl's 2 and dora's 3.
            click("XMR")
            compose.waitForText("${app.getString(R.string.admin_ledger_type_deposit)}: 2") // the two XMR deposits
            compose.onNode(hasScrollToIndexAction()).performScrollToIndex(5)
            // Index 5 holds the search field, the only text field the list shows.
            compose.onNode(hasSetTextAction()).performTextReplacement("dora")
            compose.onNode(hasContentDescription(app.getString(R.string.btn_search)) and hasClickAction())
                .performSemanticsAction(SemanticsActions.OnClick)
            compose.waitForText("${app.getString(R.string.admin_ledger_type_deposit)}: 1") // dora's, still in XMR alone
            compose.onNode(hasScrollToIndexAction()).performScrollToIndex(8)
            // Index 8 is the first row, dora's deposit of 3 XMR.
            compose.waitForText("3.00000000 XMR")
        }
    }
}
