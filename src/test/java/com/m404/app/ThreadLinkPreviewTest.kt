package com.m404.app

import androidx.compose.ui.test.hasText
import androidx.test.core.app.ActivityScenario
import com.m404.shared.util.Constants
import com.m404.stubs.StandIns
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A link in a message shows its page's preview card, read by the server; a link it cannot read shows none. */
@RunWith(RobolectricTestRunner::class)
class ThreadLinkPreviewTest : ThreadTestBase() {

    @Test
    fun `a link to a shop of the marketplace shows the shop's card, a link to another host shows none`() {
        val slug = Catalog().vendor.call("POST", "/api/v1/vendor/shop", JSONObject().put("name", "Corner Shop")
            .put("template", "classic").put("description", "Fresh bread every morning")).getJSONObject("shop").getString("slug")
        StandIns.installTor(app)
        ActivityScenario.launch(MainActivity::class.java).use {
            StandIns.runStartedServices(app)
            val (bob, threadId) = openThreadWithBob()
            send("Elsewhere http://elsewhere.example/shops/$slug")
            compose.waitForText("Elsewhere http://elsewhere.example/shops/$slug")
            send("Look ${Constants.BASE_URL}/shops/$slug")
            compose.waitForText("Fresh bread every morning")
            // One card: the shop's, under the message linking to the marketplace.
            assertEquals(1, compose.onAllNodes(hasText("Corner Shop")).fetchSemanticsNodes().size)
            assertEquals(1, compose.onAllNodes(hasText("Fresh bread every morning")).fetchSemanticsNodes().size)
            // The server holds the messages encrypted, not their links.
            val held = waitForMessages(bob, threadId, 2)
            assertEquals(false, held.toString().contains(slug))
        }
    }
}
