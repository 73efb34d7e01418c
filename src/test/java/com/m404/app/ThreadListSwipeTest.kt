/*
 * Checks that a right swipe on a conversation in the list, once confirmed, archives it on the
 * server. Bob starts the thread before alice signs in, so her list opens with bob's row. After the
 * confirmation, alice's session polls until her active list is empty and then reads the archived
 * list.
 */
package com.m404.app

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import androidx.test.core.app.ActivityScenario
import com.m404.stubs.StandIns
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ThreadListSwipeTest : ThreadTestBase() {
    @Test
    fun `a conversation swiped right in the list takes the settings' right swipe action, archive, once confirmed`() {
        StandIns.installTor(app)
        ActivityScenario.launch(MainActivity::class.java).use {
            StandIns.runStartedServices(app)
            threadFromBob()

            compose.logIn(app, "alice", PASSWORD)
            compose.waitForText("bob")
            // The swipe starts at the row's left edge and moves 600 pixels right.
            compose.onNode(hasText("bob")).performTouchInput { swipeRight(startX = left, endX = left + 600f) }
            compose.waitForText(app.getString(R.string.messaging_confirm_archive_title))
            compose.onNode(hasText(app.getString(R.string.confirm)) and hasClickAction()).tap()
            val alice = ServerSession("alice", PASSWORD)
            // The archive call ends after the tap, so the active list is polled until the thread
            // has left it.
            untilShown("the archived conversation") { alice.call("GET", "/api/v2/threads").getJSONArray("threads").length() == 0 }
            val archived = alice.call("GET", "/api/v2/threads?archived=true").getJSONArray("threads")
            // The one archived thread must carry the archived flag.
            assertTrue(archived.getJSONObject(0).getBoolean("is_archived"))
        }
    }
}
