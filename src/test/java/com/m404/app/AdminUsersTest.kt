/*
 * Checks two admin actions on one user from the Users screen: carl's role is changed to vendor,
 * then carl is banned with a reason. The private startAsAdmin resets the market and registers
 * three accounts. It promotes root, logs root in through the UI and hands the test body root's
 * ServerSession. Each UI step is followed by a wait for its confirmation text, and the same fact
 * is then read back from the admin API.
 */
package com.m404.app

import android.app.Application
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.m404.stubs.AndroidKeyStoreStandIn
import com.m404.stubs.StandIns
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdminUsersTest {
    // The drawer navigates, then closes in a coroutine: see RoleHomeTest.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(effectContext = StandardTestDispatcher())
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val password = "correct horse battery"

    /**
     * Once per class: the keystore is installed and the market started; startAsAdmin clears the
     * market's data for each test.
     */
    companion object {
        @JvmStatic @BeforeClass fun standIns() {
            AndroidKeyStoreStandIn.install()
            StandIns.startMarket()
        }
    }

    /**
     * Tor is stopped after every test so the next launch starts without it.
     */
    @After fun stopTor() = TorManager.getInstance(app).stop()

    /** Starts the app, makes an admin "root", a vendor "vera" and a client "carl", and logs root in. */
    private fun startAsAdmin(body: (ServerSession) -> Unit) {
        // Reset comes before the launch and registrations, so the three usernames are free again
        // on every run.
        StandIns.call("POST", "/__reset")
        StandIns.installTor(app)
        ActivityScenario.launch(MainActivity::class.java).use {
            StandIns.runStartedServices(app)
            compose.skipToLogin(app)
            Accounts.register("root", password)
            Accounts.register("vera", password, "vendor")
            Accounts.register("carl", password)
            // Promotion happens before the login, so root signs in as an admin and lands on the
            // dashboard whose text is awaited next.
            StandIns.call("POST", "/__role", """{"username": "root", "role": "admin"}""")
            compose.logIn(app, "root", password)
            compose.waitForText(app.getString(R.string.admin_dashboard_active_users_24h), 20_000)
            body(ServerSession("root", password))
        }
    }

    /**
     * The name goes into the query string unencoded, and the first user returned is taken, so a
     * search that matches several users yields whichever one the server lists first.
     */
    private fun user(root: ServerSession, name: String): JSONObject =
        root.call("GET", "/api/v1/admin/users?search=$name").getJSONArray("users").getJSONObject(0)

    // By the semantics action: a snackbar or the drawer's scrim can lie over the button.
    private fun click(text: String) = compose.onNode(hasText(text) and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)

    @Test
    fun `an admin makes a client a vendor, then bans him for a reason`() = startAsAdmin { root ->
        compose.openFromDrawer("Users")
        // vera's row being shown means the users list has loaded.
        compose.waitForText("vera")
        val apply = app.getString(R.string.admin_user_detail_apply)
        // Taps carl's row until the detail screen's apply button appears.
        compose.clickUntilShown(apply) { compose.onNodeWithText("carl").performClick() }
        compose.waitForOnly(apply)
        // The role is picked first and only sent by apply; the French confirmation names the user
        // and the new role.
        click(app.getString(R.string.admin_users_role_vendor))
        click(apply)
        compose.waitForText("Rôle de carl : vendor.")
        // The server must hold the new role, not just the screen.
        assertEquals("vendor", user(root, "carl").getString("role"))

        click(app.getString(R.string.admin_user_detail_ban_user))
        compose.waitForText(app.getString(R.string.admin_user_detail_confirm_ban)) // the ban form
        // onNode fails unless the ban form shows exactly one editable field.
        compose.onNode(hasSetTextAction()).performTextInput("fraud")
        click(app.getString(R.string.admin_user_detail_confirm_ban))
        compose.waitForText(app.getString(R.string.admin_user_detail_user_banned))
        // The reason is shown through the formatted string resource, so the expected text is built
        // the same way.
        compose.waitForText(app.getString(R.string.admin_user_detail_reason_value, "fraud"))
        // The search result is used for carl's id; the per-user route is what carries active_ban.
        val carl = root.call("GET", "/api/v1/admin/users/${user(root, "carl").getString("id")}")
        assertEquals("fraud", carl.getJSONObject("active_ban").getString("reason"))
    }
}
