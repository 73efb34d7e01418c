/*
 * Follows a fresh install from its first launch, where Tor must be connected by the time
 * onboarding shows and skipping it leads to login. A second launch must go straight to login,
 * without showing onboarding again, so the skip is remembered across launches. The key store and
 * market setup run once per class, and Tor is stopped after each test.
 */
package com.m404.app

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.m404.stubs.AndroidKeyStoreStandIn
import com.m404.stubs.StandIns
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    companion object {
        @JvmStatic @BeforeClass fun standIns() {
            AndroidKeyStoreStandIn.install()
            StandIns.startMarket()
        }
    }

    @After fun stopTor() = TorManager.getInstance(app).stop()

    @Test
    fun `a fresh install connects through Tor to onboarding, then login, and a later start goes to login`() {
        StandIns.installTor(app)
        ActivityScenario.launch(MainActivity::class.java).use {
            StandIns.runStartedServices(app)
            compose.waitForText(app.getString(R.string.onboarding_skip))
            // Checked once onboarding shows, which means the app waited for the connection before
            // leaving its start screen.
            assertTrue(TorManager.getInstance(app).state.value is TorManager.TorState.Connected)
            compose.onNodeWithText(app.getString(R.string.onboarding_skip)).performClick()
            compose.waitForText(app.getString(R.string.login_button))
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForText(app.getString(R.string.login_button))
            // shows returning false means no onboarding text is on the second launch's screen.
            assertFalse(compose.shows(app.getString(R.string.onboarding_skip)))
        }
    }
}
