/*
 * Walks an admin through the FAQ lifecycle on the market and checks each step from a user's side.
 * The test starts the app itself: it resets the market, installs Tor, launches MainActivity,
 * registers root and carl, makes root an admin and logs in. A question is first created without a
 * category and refused, then created with one, edited and deleted. After each change, usersFaq
 * reads carl's view of /api/v1/faq.
 */
package com.m404.app

import android.app.Application
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.m404.stubs.AndroidKeyStoreStandIn
import com.m404.stubs.StandIns
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdminFaqTest {
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(effectContext = StandardTestDispatcher())
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * Shared by root and carl. Accounts.register and ServerSession both take this same password.
     */
    private val password = "correct horse battery"

    companion object {
        @JvmStatic @BeforeClass fun standIns() {
            AndroidKeyStoreStandIn.install()
            StandIns.startMarket()
        }
    }

    @After fun stopTor() = TorManager.getInstance(app).stop()

    /**
     * Fires the click action of the one clickable node with this text. onNode fails if there are
     * none or several.
     */
    private fun click(text: String) = compose.onNode(hasText(text) and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)

    /**
     * Finds a text field through the label text it carries. The label is given as a string
     * resource id.
     */
    private fun field(label: Int) = compose.onNode(hasSetTextAction() and hasText(app.getString(label)))

    /** The FAQ a user's help reads: question texts by category. */
    private fun usersFaq(): JSONObject = ServerSession("carl", password).call("GET", "/api/v1/faq").getJSONObject("faq")

    @Test
    fun `an admin writes a question (a blank category is refused), users read it in help, then it is edited and deleted`() {
        // Clears the market, so no FAQ items are left over from earlier tests. The empty-state
        // check below relies on this.
        StandIns.call("POST", "/__reset")
        StandIns.installTor(app)
        ActivityScenario.launch(MainActivity::class.java).use {
            StandIns.runStartedServices(app)
            compose.skipToLogin(app)
            Accounts.register("root", password)
            Accounts.register("carl", password)
            // The admin role is granted through the market's role endpoint after registration,
            // before root logs in.
            StandIns.call("POST", "/__role", """{"username": "root", "role": "admin"}""")
            val root = ServerSession("root", password)
            compose.logIn(app, "root", password)
            // The dashboard label shows that the admin home is up. The 20-second timeout covers
            // startup.
            compose.waitForText(app.getString(R.string.admin_dashboard_active_users_24h), 20_000)

            compose.openAdminEntry("FAQ")
            compose.waitForText(app.getString(R.string.admin_faq_empty_title))
            // The create button is found by its content description.
            compose.onNode(hasContentDescription(app.getString(R.string.admin_faq_create)) and hasClickAction())
                .performSemanticsAction(SemanticsActions.OnClick)
            compose.waitForOnly(app.getString(R.string.admin_faq_form_create_button))
            field(R.string.admin_faq_form_question_required).performTextInput("Where is my parcel?")
            field(R.string.admin_faq_form_answer_required).performTextInput("Open the order to follow it.")
            click(app.getString(R.string.admin_faq_form_create_button))
            // The server's error text for the missing category shows on the form, and nothing is
            // stored.
            compose.waitForText("La categorie est requise")
            assertEquals(0, root.call("GET", "/api/v1/admin/faq").getJSONArray("items").length())

            field(R.string.admin_faq_form_category).performTextInput("Orders")
            click(app.getString(R.string.admin_faq_form_create_button))
            compose.waitForOnly("Where is my parcel?")
            // carl's FAQ now has an Orders category, and the new item is its first entry.
            assertEquals("Open the order to follow it.",
                usersFaq().getJSONArray("Orders").getJSONObject(0).getString("answer"))

            // Clicking edit is retried until the edit form's title shows.
            compose.clickUntilShown(app.getString(R.string.admin_faq_form_edit_title)) { click(app.getString(R.string.edit)) }
            compose.waitForOnly(app.getString(R.string.admin_faq_form_update)) // the item is loaded into the form
            field(R.string.admin_faq_form_question_required).performTextReplacement("Where is my order?")
            click(app.getString(R.string.admin_faq_form_update))
            compose.waitForOnly("Where is my order?")
            assertEquals("Where is my order?", usersFaq().getJSONArray("Orders").getJSONObject(0).getString("question"))

            click(app.getString(R.string.delete))
            compose.waitForText(app.getString(R.string.admin_faq_delete_title))
            // The confirm button has the same text as the item's delete button, so only the one
            // inside the dialog is matched.
            compose.onNode(hasText(app.getString(R.string.delete)) and hasClickAction() and hasAnyAncestor(isDialog()))
                .performSemanticsAction(SemanticsActions.OnClick)
            compose.waitForText(app.getString(R.string.admin_faq_empty_title))
            // With its only item gone, the Orders category disappears, leaving the faq object
            // empty.
            assertEquals(0, usersFaq().length())
        }
    }
}
