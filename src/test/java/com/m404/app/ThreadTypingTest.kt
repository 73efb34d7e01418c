package com.m404.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.m404.stubs.StandIns
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The conversation's header tells who is typing; the user's own typing reaches the other side. */
@RunWith(RobolectricTestRunner::class)
class ThreadTypingTest : ThreadTestBase() {

    @Test
    fun `alice's typing reaches the stand-in and bob's typing shows in her header`() {
        StandIns.installTor(app)
        ActivityScenario.launch(MainActivity::class.java).use {
            StandIns.runStartedServices(app)
            val (bob, threadId) = openThreadWithBob()
            compose.onNode(hasSetTextAction()).performTextInput("Sal")
            untilShown("alice typing, as bob's poll sees it") {
                val typing = bob.call("GET", "/api/v2/threads/$threadId/poll?timeout=0").getJSONArray("typing_users")
                // Only alice has typed at this point, so the list must hold exactly one entry, and
                // that entry must be her.
                typing.length() == 1 && typing.getJSONObject(0).getString("username") == "alice"
            }
            bob.call("POST", "/api/v2/threads/$threadId/typing")
            compose.waitForText(app.getString(R.string.thread_typing_single, "bob"))
        }
    }
}
