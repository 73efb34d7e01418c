package com.m404.app

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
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
class ConnectionErrorTest {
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
    fun `without Tor the error screen shows, play opens the game, close hides it and Retry connects`() {
        StandIns.installTor(app, present = false)
        ActivityScenario.launch(MainActivity::class.java).use {
            StandIns.runStartedServices(app)
            val play = app.getString(R.string.error_play_while_waiting)
            compose.waitForText(play)
            assertTrue(TorManager.getInstance(app).state.value is TorManager.TorState.Error)

            compose.onNodeWithText(play).performClick()
            // Moves the compose clock 100 ms so the click's recomposition is done before the
            // screen is checked.
            compose.mainClock.advanceTimeBy(100)
            // The failure message is the Tor state, so if the error screen stays up the report
            // shows which state held it there.
            assertFalse(TorManager.getInstance(app).state.value.toString(), compose.shows(play))
            compose.onNodeWithContentDescription("Fermer").performClick()
            compose.waitForText(play)

            // Installs Tor as present (the default argument), so the retry that follows can
            // connect.
            StandIns.installTor(app)
            compose.onNodeWithText(app.getString(R.string.retry)).performClick()
            // The onboarding skip text shows that the connection went through and the app left the
            // error screen.
            compose.waitForText(app.getString(R.string.onboarding_skip))
        }
    }
}
