/*
 * Drives TorManager's state flow with a fake Tor binary. A shell script placed as libtor.so prints
 * one bootstrap line at 10% and exits, so the first start fails. The loop records each distinct
 * state with its time, and once Error appears it installs a working Tor for the retry. The
 * assertions then expect this order: Connecting, Bootstrapping(10), Error, a second Connecting
 * after the backoff, rising progress, then Connected.
 */
package com.m404.app

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.m404.app.TorManager.TorState
import com.m404.stubs.StandIns
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TorManagerTest {
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    /**
     * The manager comes from getInstance, not from the test, so it is stopped after each test and
     * a later test starts it afresh.
     */
    @After fun stop() = TorManager.getInstance(app).stop()

    @Test
    fun `bootstrap lines drive the progress, an early exit is an Error retried after a backoff`() {
        // A Tor that gets to 10% and dies.
        StandIns.installTor(app, present = false)
        File(app.applicationInfo.nativeLibraryDir, "libtor.so").apply {
            writeText("#!/bin/sh\necho 'Dec 16 [notice] Bootstrapped 10% (conn): Connecting to a relay'\nsleep 0.5\nexit 1\n")
            setExecutable(true)
        }
        val tor = TorManager.getInstance(app)
        val seen = mutableListOf<Pair<Long, TorState>>()
        tor.start()
        val end = System.currentTimeMillis() + 60_000
        while (tor.state.value !is TorState.Connected && System.currentTimeMillis() < end) {
            val state = tor.state.value
            // Records a state only when it differs from the last one recorded, so a state read on
            // many polls counts once.
            if (seen.lastOrNull()?.second != state) {
                seen += System.currentTimeMillis() to state
                // The next attempt finds a working Tor.
                if (state is TorState.Error) StandIns.installTor(app)
            }
            Thread.sleep(2)
        }
        seen += System.currentTimeMillis() to tor.state.value
        val states = seen.map { it.second }
        assertEquals(TorState.Connecting, states.first())
        assertEquals(TorState.Bootstrapping(10), states[1])
        val error = states.indexOfFirst { it is TorState.Error }
        assertEquals("Tor exited before bootstrap completed", (states[error] as TorState.Error).message)
        // The second attempt starts after the first backoff (1 s).
        assertEquals(TorState.Connecting, states[error + 1])
        // The 900 ms bound leaves slack under the 1 s backoff for the 2 ms polling and timer
        // delays.
        assertTrue(seen[error + 1].first - seen[error].first >= 900)
        // Drops everything up to the second Connecting and the final Connected. What remains must
        // all be Bootstrapping, or the cast fails, and must be non-decreasing.
        val progress = states.drop(error + 2).dropLast(1).map { (it as TorState.Bootstrapping).progress }
        assertTrue(progress.isNotEmpty() && progress == progress.sorted())
        assertEquals(TorState.Connected, states.last())
    }
}
