package com.m404.app

import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.test.core.app.ActivityScenario
import com.m404.app.crypto.MessageCrypto
import com.m404.shared.model.EmbedData
import com.m404.stubs.StandIns
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The new message screen's suggested vendors, and the thread's share sheet of products. */
@RunWith(RobolectricTestRunner::class)
class ThreadPickerTest : ThreadTestBase() {
    @Test
    fun `a vendor of the user's orders is suggested on the new message screen and a tap opens the conversation with her`() {
        StandIns.installTor(app)
        ActivityScenario.launch(MainActivity::class.java).use {
            StandIns.runStartedServices(app)
            compose.skipToLogin(app)
            Accounts.register("alice", PASSWORD)
            Accounts.register("vera", PASSWORD, "vendor")
            val vera = ServerSession("vera", PASSWORD)
            val shop = vera.call("POST", "/api/v1/vendor/shop", JSONObject().put("name", "Vera Goods").put("template", "classic"))
                .getJSONObject("shop").getString("id")
            StandIns.call("POST", "/__order", JSONObject().put("shop_id", shop).put("buyer", "alice").toString())
            compose.logIn(app, "alice", PASSWORD)
            compose.waitForText(app.getString(R.string.messaging_start_new_conversation))
            compose.onNode(hasText(app.getString(R.string.messaging_new_message)) and hasClickAction()).tap()
            compose.waitForText(app.getString(R.string.messaging_vendors_from_orders))
            compose.onNode(hasText("vera") and hasClickAction()).tap()
            compose.waitForText("Conversation")
            val threads = vera.call("GET", "/api/v2/threads").getJSONArray("threads")
            assertEquals(1, threads.length())
        }
    }

    @Test
    fun `a product picked from the thread's share sheet, shown with its price, reaches the other side as its embed`() {
        StandIns.installTor(app)
        ActivityScenario.launch(MainActivity::class.java).use {
            StandIns.runStartedServices(app)
            val catalog = Catalog(PASSWORD)
            catalog.shop("Corner Shop")
            catalog.product("Blue Novel", catalog.category("Books"), "12.50")
            val (bob, threadId) = openThreadWithBob()
            // The attach button leads the message field; its sheet's last entry opens the product and shop picker.
            // Its tap only opens the sheet, so it is repeated until the thread screen has settled and the sheet shows.
            val share = app.getString(R.string.media_picker_share_content)
            var waited = 0
            untilShown("the attach sheet") {
                if (waited++ % 10 == 0) compose.onAllNodes(hasClickAction() and !hasSetTextAction() and hasAnySibling(hasSetTextAction())).onFirst().tap()
                compose.onAllNodes(hasText(share)).fetchSemanticsNodes().isNotEmpty()
            }
            compose.onNode(hasText(share) and hasClickAction()).tap()
            // The picker searches as the user types; its product row shows the price.
            compose.waitForText(app.getString(R.string.search))
            // Its shop tab names each shop as the rest of the app does.
            compose.onNode(hasText("Boutiques") and hasClickAction()).tap()
            compose.waitForText("Corner Shop")
            compose.onNode(hasText("Produits") and hasClickAction()).tap()
            compose.typeIn(app.getString(R.string.search), "Blue")
            compose.waitForText("12.50 \u20ac")
            compose.onNode(hasText("Blue Novel") and hasClickAction()).tap()
            // The view model's send runs while the screen is read, so the wait reads it.
            untilShown("the embed on the server") {
                compose.onAllNodes(hasText("Blue Novel")).fetchSemanticsNodes()
                messages(bob, threadId).length() == 1
            }
            val plain = decrypt(messages(bob, threadId).getJSONObject(0), privateKey(bob, "bob"))
            val embed = json.decodeFromString(EmbedData.serializer(), (plain as MessageCrypto.DecryptionResult.Success).plaintext)
            assertEquals("product" to "Blue Novel", embed.embedType to embed.title)
        }
    }
}
