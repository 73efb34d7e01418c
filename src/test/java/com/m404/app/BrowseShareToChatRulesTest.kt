/*
 * Checks that sharing a product into a conversation is refused when the other member has no
 * encryption key. The setup lambda keeps the vendor's session and creates the catalog. The
 * beforeLogIn block then opens a private thread from the buyer to the vendor through the API. In
 * the UI the buyer shares the product into that conversation, sees the refusal, and the thread is
 * checked to hold no messages.
 */
package com.m404.app

import android.app.Application
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import com.m404.stubs.AndroidKeyStoreStandIn
import com.m404.stubs.StandIns
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The conversation picker's refusal: a conversation whose other member has no key gets nothing, and the buyer is told. */
@RunWith(RobolectricTestRunner::class)
class BrowseShareToChatRulesTest {
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(effectContext = StandardTestDispatcher())
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    companion object {
        @JvmStatic @BeforeClass fun keyStore() = AndroidKeyStoreStandIn.install()
    }

    /**
     * The market is started before every test.
     */
    @Before fun market() = StandIns.startMarket()

    @After fun stopTor() = TorManager.getInstance(app).stop()

    @Test
    fun `a product shared to a member without an encryption key is not sent`() {
        // Set in the setup lambda and read in beforeLogIn; threadId starts empty and is filled
        // there for the final check.
        lateinit var vendor: ServerSession
        var threadId = ""
        compose.browseAs(app, "Products", { catalog ->
            vendor = catalog.vendor
            catalog.shop("Corner Shop")
            catalog.product("Blue Novel", catalog.category("Books"), "12.50")
        }, beforeLogIn = {
            // The vendor signed up in a browser, so the server holds no key of theirs.
            val vendorId = vendor.call("GET", "/api/v1/app/ui-config").getJSONObject("user").getString("id")
            threadId = ServerSession(BUYER, BUYER_PASSWORD).call("POST", "/api/v2/threads/private", JSONObject().put("recipient_id", vendorId))
                .getJSONObject("thread").getString("id")
        }, landing = "cat_vendor") {
            compose.tapText("Blue Novel")
            compose.waitForText("Blue Novel, as described.", 20_000)
            // Opens the share action on the product page, which leads to the conversation picker
            // tapped next.
            compose.onNode(hasContentDescription(app.getString(R.string.share)) and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
            compose.tapText("cat_vendor")
            compose.tapText("Envoyer")
            // The French error names the recipient's key as unavailable.
            compose.waitForText("Cl\u00e9 du destinataire indisponible", 20_000)
            // The refusal must leave the thread empty on the server, not just show an error.
            assertEquals(0, vendor.call("GET", "/api/v2/threads/$threadId/messages").getJSONArray("messages").length())
        }
    }
}
