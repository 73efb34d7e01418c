/*
 * Checks the ordinary login form against the market server that StandIns starts. The login button
 * stays disabled while a field is empty, and a wrong password shows the server's error. The right
 * password leads through the PIN invitation to the conversations list.
 */
package com.m404.app

import android.app.Application
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.m404.stubs.AndroidKeyStoreStandIn
import com.m404.stubs.StandIns
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    companion object {
        @JvmStatic @BeforeClass fun standIns() {
            AndroidKeyStoreStandIn.install()
            StandIns.startMarket()
        }
    }

    @After fun stopTor() = TorManager.getInstance(app).stop()

    /**
     * Finds a text field by the text of its label resource.
     */
    private fun field(label: Int) = compose.onNode(hasSetTextAction() and hasText(app.getString(label)))

    @Test
    fun `log in refuses an empty field, shows the server's error, then lands on the conversations list`() {
        StandIns.installTor(app)
        ActivityScenario.launch(MainActivity::class.java).use {
            StandIns.runStartedServices(app)
            compose.skipToLogin(app)
            // Alice is registered on the server before the form is used.
            Accounts.register("alice", "correct horse battery")

            field(R.string.login_username).performTextInput("alice")
            // With the password still empty the button is not enabled.
            compose.onNode(hasText(app.getString(R.string.login_button)) and hasClickAction()).assertIsNotEnabled()
            field(R.string.login_password).performTextInput("wrong password 1")
            compose.onNode(hasText(app.getString(R.string.login_button)) and hasClickAction()).performClick()
            // This text comes from the server, not from a resource.
            compose.waitForText("Identifiants invalides.")

            // Replaces the wrong password while the username stays.
            field(R.string.login_password).performTextReplacement("correct horse battery")
            compose.onNode(hasText(app.getString(R.string.login_button)) and hasClickAction()).performClick()
            // The app offers a PIN after a login; "later" goes on to the app.
            compose.waitForText(app.getString(R.string.pin_invitation_title))
            compose.onNodeWithText(app.getString(R.string.pin_invitation_later)).performClick()
            // Up to 20 s are allowed for the conversations list.
            compose.waitForText(app.getString(R.string.messaging_no_conversations), 20_000)
            // The app's UI config must now hold alice as the signed-in user.
            assertEquals("alice", MarketplaceApp.instance.uiConfigManager.config.value?.user?.username)
        }
    }
}
