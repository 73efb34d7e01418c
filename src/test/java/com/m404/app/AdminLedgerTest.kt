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
    fun `the ledger lists the wallets' transactions 30 a page with each currency reconciled, and a currency chip narrows it`() {
        StandIns.call("POST", "/__reset")
        StandIns.installTor(app)
        ActivityScenario.launch(MainActivity::class.java).use {
            StandIns.runStartedServices(app)
            compose.skipToLogin(app)
            Accounts.register("root", password)
            Accounts.register("carl", password)
            StandIns.call("POST", "/__role", """{"username": "root", "role": "admin"}""")
            repeat(31) { StandIns.call("POST", "/__credit", """{"username": "carl", "currency": "BTC", "amount": 0.01}""") }
            StandIns.call("POST", "/__credit", """{"username": "carl", "currency": "XMR", "amount": 2}""")
            compose.logIn(app, "root", password)
            compose.waitForText(app.getString(R.string.admin_dashboard_active_users_24h), 20_000)

            compose.openAdminEntry("Ledger")
            compose.waitForText(app.getString(R.string.admin_ledger_balanced))
            val list = compose.onNode(hasScrollToIndexAction())
            list.performScrollToIndex(4)
            compose.waitForText(app.getString(R.string.admin_ledger_count, 32))
            list.performScrollToIndex(35) // 2 reconciliations, 2 chip rows, the count, 30 rows, then the footer
            compose.waitForText(app.getString(R.string.load_more))
            click(app.getString(R.string.load_more))
            val end = System.currentTimeMillis() + 20_000
            while (runCatching { list.performScrollToIndex(36) }.isFailure) { // the 32nd row, once the last page is in
                check(System.currentTimeMillis() < end) { "the second page did not come" }
                compose.mainClock.advanceTimeBy(50)
                Thread.sleep(10)
            }

            list.performScrollToIndex(2)
            compose.waitForText("LTC") // the currency chips are back on screen
            compose.onAllNodes(hasText("XMR") and hasClickAction())[0].performSemanticsAction(SemanticsActions.OnClick)
            compose.waitForText(app.getString(R.string.admin_ledger_type_deposit) + " (1)") // the XMR deposit alone
            compose.onNode(hasScrollToIndexAction()).performScrollToIndex(5) // its row
            compose.waitForText("2.00000000 XMR")
        }
    }
}
