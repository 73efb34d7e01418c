/*
 * Checks the relock after time in the background. A first launch sets a PIN for "rosa", and a
 * second launch unlocks with it. The test then drives the process lifecycle through stop and start
 * by hand. A return right away must leave the lock hidden, while a return after 30.5 s of real
 * time must show the PIN screen again and accept the PIN.
 */
package com.m404.app

import android.app.Application
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.m404.stubs.AndroidKeyStoreStandIn
import com.m404.stubs.StandIns
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PinRelockTest {
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(effectContext = StandardTestDispatcher())
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    companion object {
        @JvmStatic @BeforeClass fun standIns() {
            AndroidKeyStoreStandIn.install()
            StandIns.startMarket()
        }
    }

    @After fun stopTor() = TorManager.getInstance(app).stop()

    private fun enter(code: String) = code.forEach {
        compose.onNode(hasText(it.toString()) and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
    }

    /**
     * The app goes to the background for [millis] and comes back, as the process lifecycle tells MarketplaceApp's
     * observer (the host does not attach the process owner to the activity, so the test moves it; the observer reads
     * the wall clock, so the time really passes).
     */
    private fun background(millis: Long) {
        // Cast to LifecycleRegistry so the test can set its state and send it events.
        val process = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        // Starting from RESUMED makes ON_STOP a move down to CREATED and ON_START a move back up
        // to STARTED, so each event reaches the observer as a real transition.
        process.currentState = Lifecycle.State.RESUMED
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        Thread.sleep(millis)
        process.handleLifecycleEvent(Lifecycle.Event.ON_START)
        // Advancing the compose clock lets the lock screen, if any, compose before the next check.
        compose.mainClock.advanceTimeBy(1_000)
    }

    @Test
    fun `back from more than 30 s in the background the PIN is asked again, not after a moment`() {
        StandIns.installTor(app)
        ActivityScenario.launch(MainActivity::class.java).use {
            StandIns.runStartedServices(app)
            compose.skipToLogin(app)
            Accounts.register("rosa", "correct horse battery")
            compose.logIn(app, "rosa", "correct horse battery")
            compose.waitForText(app.getString(R.string.messaging_no_conversations), 20_000)
            check(MarketplaceApp.instance.pinManager.setupPin("123456", null, "rosa", "correct horse battery"))
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            StandIns.runStartedServices(app)
            compose.waitForText(app.getString(R.string.pin_enter_title))
            enter("123456")
            compose.waitForText(app.getString(R.string.messaging_no_conversations), 30_000)
            // An immediate return must not relock.
            background(0)
            assertFalse(compose.shows(app.getString(R.string.pin_enter_title)))
            // Half a second past 30 s, so the time away is surely over the limit.
            background(30_500)
            compose.waitForText(app.getString(R.string.pin_enter_title))
            enter("123456")
            compose.waitForText(app.getString(R.string.messaging_no_conversations), 30_000)
        }
    }
}
