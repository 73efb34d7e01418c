/*
 * Exercises the wallet screens against the market server started with StandIns. Every test goes
 * through inWallet, which launches the app, registers a fresh user and runs an optional
 * server-side setUp such as a credit before logging in. It then opens the wallet from the drawer
 * and hands the ActivityScenario to the test's steps. The steps drive the overview, the
 * transaction list, deposit and withdrawal. They cross-check through ServerSession calls made as
 * the same user, with 2FA enabled there when a withdrawal needs it. Amounts are shown with a comma
 * and eight decimals. The market is started once for the whole class, so each test registers under
 * its own username.
 */
package com.m404.app

import android.Manifest
import android.app.Application
import android.content.ClipboardManager
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.m404.stubs.AndroidKeyStoreStandIn
import com.m404.stubs.CameraStandIn
import com.m404.stubs.StandIns
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WalletTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    companion object {
        // Shared by registration, the UI login and every ServerSession, so they all act as the
        // same account.
        const val PASSWORD = "correct horse battery"

        @JvmStatic @BeforeClass fun standIns() {
            AndroidKeyStoreStandIn.install()
            StandIns.startMarket()
        }
    }

    @After fun stopTor() = TorManager.getInstance(app).stop()

    /** An incoming chain payment to [username]'s wallet. */
    private fun credit(username: String, currency: String, amount: String) =
        StandIns.call("POST", "/__credit", """{"username": "$username", "currency": "$currency", "amount": $amount}""")

    /**
     * Formats a string resource with arguments, e.g. text(R.string.wallet_available_balance,
     * "0,50000000", "BTC").
     */
    private fun text(id: Int, vararg args: Any) = app.getString(id, *args)
    private fun button(label: String) = compose.onAllNodes(hasText(label) and hasClickAction())[0]
    /**
     * Finds a text field by the label it shows.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    /** From the overview, the BTC wallet's withdraw form. */
    private fun openBtcWithdraw() {
        // Must be called from the wallet overview, where the BTC row is visible.
        compose.onNodeWithText("BTC").performClick()
        compose.waitForText(text(R.string.wallet_current_balance))
        // The withdraw button is reached only after the overview has slid out.
        compose.mainClock.advanceTimeBy(1_000) // the overview slides out
        compose.onNodeWithContentDescription(text(R.string.wallet_withdraw)).performClick()
        compose.waitForText(text(R.string.wallet_withdraw_address))
    }

    /** Starts the app, registers and logs in [username] (after [setUp]) and opens the wallet from the drawer. */
    private fun inWallet(username: String, setUp: () -> Unit = {}, steps: (ActivityScenario<MainActivity>) -> Unit) {
        StandIns.installTor(app)
        ActivityScenario.launch(MainActivity::class.java).use {
            StandIns.runStartedServices(app)
            compose.skipToLogin(app)
            Accounts.register(username, PASSWORD)
            // Runs after registration and before login, so credits or granted permissions exist
            // when the overview first loads.
            setUp()
            compose.logIn(app, username, PASSWORD)
            // The empty conversation list marks a finished login for a new account.
            compose.waitForText(text(R.string.messaging_no_conversations), 20_000)
            compose.onNode(hasText("Menu") and hasClickAction()).performClick()
            compose.mainClock.advanceTimeBy(1_000) // the drawer slides open
            compose.onNode(hasText("Wallet") and hasClickAction()).performClick()
            // The total balance heading marks the wallet overview.
            compose.waitForText(text(R.string.wallet_total_balance), 20_000)
            compose.mainClock.advanceTimeBy(1_000) // the drawer slides closed
            steps(it)
        }
    }

    @Test
    fun `the overview shows each currency's balance, and withdraw without 2FA asks for 2FA`() = inWallet("ann", { credit("ann", "BTC", "0.5") }) {
        // The 0.5 BTC credited in setUp is shown as 0,50000000. The other currencies show zero.
        compose.waitForText(text(R.string.wallet_available_balance, "0,50000000", "BTC"))
        compose.waitForText(text(R.string.wallet_available_balance, "0,00000000", "XMR"))
        compose.waitForText(text(R.string.wallet_available_balance, "0,00000000", "LTC"))
        // The account has no 2FA, so withdrawing leads to the 2FA requirement instead of the form.
        button(text(R.string.wallet_withdraw)).performClick()
        compose.waitForText(text(R.string.wallet_2fa_required))
        compose.waitForText(text(R.string.wallet_2fa_required_message))
    }

    @Test
    fun `a currency's transactions load page after page as the list scrolls`() = inWallet("bea", {
        // Credits 0.001 to 0.021 LTC; for i = 7 the format gives "0.007".
        for (i in 1..21) credit("bea", "LTC", "0.0%02d".format(i))
    }) {
        compose.onNodeWithText("LTC").performClick()
        compose.waitForText(text(R.string.wallet_current_balance))
        // The balance is the sum 0.001 × (1 + … + 21) = 0.231.
        compose.waitForText("0,23100000 LTC")
        // The newest credit, 0.021, heads the first page.
        compose.waitForText("+0,02100000 LTC")
        // 20 a page, newest first: the first payment is on page 2.
        assertFalse(compose.shows("+0,00100000 LTC"))
        compose.mainClock.advanceTimeBy(1_000) // the overview slides out
        // Scrolled to its end (balance, header, 20 rows, then the loader), the list asks for page 2.
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(22)
        compose.waitForText("+0,00100000 LTC")
    }

    @Test
    fun `deposit shows the wallet's address with its QR, and copies it`() = inWallet("cid") {
        button(text(R.string.wallet_deposit)).performClick()
        compose.waitForText(text(R.string.wallet_deposit_address))
        // The address is fetched from the server so the displayed one can be compared with it.
        val address = ServerSession("cid", PASSWORD).call("GET", "/api/v1/wallet/btc/deposit").getString("address")
        compose.waitForText(address)
        compose.onNodeWithContentDescription(text(R.string.wallet_qr_code)).assertExists()
        compose.onNodeWithContentDescription(text(R.string.copy)).performClick()
        val clipboard = app.getSystemService(ClipboardManager::class.java)!!
        // The copy button puts the address first on the clipboard and confirms with a toast.
        assertEquals(address, clipboard.primaryClip?.getItemAt(0)?.text.toString())
        assertEquals(text(R.string.wallet_address_copied), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun `a withdrawal in the list opens its detail`() = inWallet("eve", { credit("eve", "XMR", "2") }) {
        val session = ServerSession("eve", PASSWORD)
        // 2FA is enabled through the API, and its secret yields the TOTP codes that a withdrawal
        // needs.
        val secret = session.enable2fa()
        val address = "4" + "A".repeat(94)
        session.call("POST", "/api/v1/wallet/xmr/withdraw",
            JSONObject().put("amount", 1.5).put("address", address).put("totp_code", ServerSession.totp(secret)))
        compose.onNodeWithText("XMR").performClick()
        compose.waitForText(text(R.string.wallet_withdrawal_requests))
        button("-1,50000000 XMR").performClick()
        compose.waitForText(text(R.string.wallet_withdrawal_detail_title))
        compose.waitForText(address)
        // The net amount shown is 1.4995, which is 0.0005 below the 1.5 requested.
        compose.waitForText("1,49950000 XMR")
        compose.waitForText("En cours")
        // The net-sent label appears exactly once on the detail.
        assertEquals(1, compose.onAllNodesWithText(text(R.string.wallet_net_sent)).fetchSemanticsNodes().size)
    }

    @Test
    @Config(shadows = [CameraStandIn::class])
    fun `a withdrawal over the balance is refused, one within it to a scanned address is sent and shows in the list`() = inWallet("fay", {
        credit("fay", "BTC", "0.5")
        // Granted before login, so the scanner can open the camera straight away.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    }) {
        val session = ServerSession("fay", PASSWORD)
        val secret = session.enable2fa()
        val address = "bc1q" + "x".repeat(38)
        openBtcWithdraw()
        // 0.6 is more than the 0.5 credited, which leads to the refusal below.
        field(text(R.string.wallet_withdraw_amount, "BTC")).performTextInput("0.6")
        field(text(R.string.wallet_withdraw_2fa)).performTextInput(ServerSession.totp(secret))
        // Without an address the withdrawal cannot be confirmed.
        button(text(R.string.wallet_withdraw_confirm)).assertIsNotEnabled()
        compose.onNodeWithContentDescription(text(R.string.wallet_scan_qr)).performClick()
        // The QR holds a bitcoin: URI; the held request checked at the end has only the bare
        // address.
        scan(it, qrCode("bitcoin:$address"))
        // The fee estimate appears once an address is set.
        compose.waitForText(text(R.string.wallet_estimated_fee_value, "0,00010000", "BTC"))
        button(text(R.string.wallet_withdraw_confirm)).performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForText("Solde insuffisant.")

        field(text(R.string.wallet_withdraw_amount, "BTC")).performTextClearance()
        field(text(R.string.wallet_withdraw_amount, "BTC")).performTextInput("0.2")
        // The 2FA field is cleared and filled again with a code computed now.
        field(text(R.string.wallet_withdraw_2fa)).performTextClearance()
        field(text(R.string.wallet_withdraw_2fa)).performTextInput(ServerSession.totp(secret))
        // The net amount is 0.2 minus the 0.0001 fee, which is 0.1999.
        compose.waitForText(text(R.string.wallet_net_amount_value, "0,19990000", "BTC"))
        assertFalse(compose.shows("Solde insuffisant.")) // an edit clears the refusal
        button(text(R.string.wallet_withdraw_confirm)).performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForText(text(R.string.wallet_withdrawal_detail_title))
        compose.waitForText(address)
        compose.mainClock.advanceTimeBy(1_000)
        compose.onNodeWithContentDescription(text(R.string.back)).performClick()
        compose.waitForText(text(R.string.wallet_withdrawal_requests))
        compose.waitForText("-0,20000000 BTC")
        // The balance left is 0.5 − 0.2 = 0.3.
        compose.waitForText("0,30000000 BTC")
        // The server holds exactly one request, with the scanned address and 0.2.
        val held = session.call("GET", "/api/v1/wallet/btc/detail").getJSONArray("withdrawal_requests")
        assertEquals(1, held.length())
        assertEquals(address, held.getJSONObject(0).getString("address"))
        assertEquals(0.2, held.getJSONObject(0).getDouble("amount"), 1e-9)
    }

    @Test
    fun `the server's refusals of a withdrawal show their reason and take nothing`() = inWallet("gus", { credit("gus", "BTC", "0.5") }) {
        val session = ServerSession("gus", PASSWORD)
        val secret = session.enable2fa()
        openBtcWithdraw()
        // Below the chain's minimum: only the server knows it.
        field(text(R.string.wallet_withdraw_amount, "BTC")).performTextInput("0.00005")
        field(text(R.string.wallet_withdraw_address)).performTextInput("bc1q" + "y".repeat(38))
        val code = ServerSession.totp(secret)
        field(text(R.string.wallet_withdraw_2fa)).performTextInput(code)
        button(text(R.string.wallet_withdraw_confirm)).performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForText("Montant inférieur au minimum.")
        // A wrong 2FA code.
        field(text(R.string.wallet_withdraw_amount, "BTC")).performTextClearance()
        field(text(R.string.wallet_withdraw_amount, "BTC")).performTextInput("0.1")
        field(text(R.string.wallet_withdraw_2fa)).performTextClearance()
        // Each digit is shifted by 5 modulo 10, e.g. 123456 becomes 678901, so every digit differs
        // from the right code.
        field(text(R.string.wallet_withdraw_2fa)).performTextInput(code.map { '0' + (it - '0' + 5) % 10 }.joinToString(""))
        button(text(R.string.wallet_withdraw_confirm)).performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForText("Code 2FA invalide.")
        // Neither refusal left a request or touched the 0.5 balance.
        val held = session.call("GET", "/api/v1/wallet/btc/detail")
        assertEquals(0, held.getJSONArray("withdrawal_requests").length())
        assertEquals(0.5, held.getJSONObject("wallet").getDouble("balance"), 1e-9)
    }
}
