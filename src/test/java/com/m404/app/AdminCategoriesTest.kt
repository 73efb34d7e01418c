/*
 * Checks the admin category screens and their view models against the market server. startAsAdmin
 * resets the server, registers an admin and a client, adds one category and logs the admin in,
 * then runs each test body inside the activity scenario. The first test works through the UI and
 * follows sort order by comparing row positions on screen with the client's category list. The
 * second calls AdminCategoryFormViewModel and AdminCategoriesViewModel directly to reach the
 * server's refusals.
 */
package com.m404.app

import android.app.Application
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.m404.app.ui.admin.AdminCategoriesViewModel
import com.m404.app.ui.admin.AdminCategoryFormViewModel
import com.m404.stubs.AndroidKeyStoreStandIn
import com.m404.stubs.StandIns
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdminCategoriesTest {
    // The drawer navigates, then closes in a coroutine: see RoleHomeTest.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(effectContext = StandardTestDispatcher())
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val password = "correct horse battery"

    companion object {
        @JvmStatic @BeforeClass fun standIns() {
            AndroidKeyStoreStandIn.install()
            StandIns.startMarket()
        }
    }

    @After fun stopTor() = TorManager.getInstance(app).stop()

    /** Starts the app, makes an admin "root" with the category "Books" (order 5) and a client "carl", and logs root in. */
    private fun startAsAdmin(body: (ServerSession) -> Unit) {
        // The reset leaves Books as the only category, so it is first in the admin list later on.
        StandIns.call("POST", "/__reset")
        StandIns.installTor(app)
        ActivityScenario.launch(MainActivity::class.java).use {
            StandIns.runStartedServices(app)
            compose.skipToLogin(app)
            Accounts.register("root", password)
            Accounts.register("carl", password)
            StandIns.call("POST", "/__role", """{"username": "root", "role": "admin"}""")
            val root = ServerSession("root", password)
            // Books gets order 5, so a new category with order 0 sorts before it.
            root.call("POST", "/api/v1/admin/categories", JSONObject().put("name", "Books").put("sort_order", 5))
            compose.logIn(app, "root", password)
            compose.waitForText(app.getString(R.string.admin_dashboard_active_users_24h), 20_000)
            // The body runs inside use, so the activity stays open while it runs and is closed
            // when it returns or throws.
            body(root)
        }
    }

    private fun click(text: String) = compose.onNode(hasText(text) and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)

    /**
     * Finds a text field by its label's text, given as a string resource id.
     */
    private fun field(label: Int) = compose.onNode(hasSetTextAction() and hasText(app.getString(label)))

    /**
     * The top edge in root coordinates, used to compare the order of two rows on screen.
     */
    private fun topOf(text: String) = compose.onNode(hasText(text)).fetchSemanticsNode().boundsInRoot.top

    /**
     * The client carl's category names, in the order the server returns them.
     */
    private fun buyersCategories(): List<String> = ServerSession("carl", password).call("GET", "/api/v1/categories")
        .getJSONArray("categories").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("name") } }

    @Test
    fun `an admin creates a category, an empty name is refused, then moves it after another, and buyers see that order`() = startAsAdmin { root ->
        compose.openFromDrawer("Categories")
        compose.waitForOnly("Books")
        compose.onNode(hasContentDescription("Добавить категорию") and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForOnly(app.getString(R.string.admin_category_form_create))
        click(app.getString(R.string.admin_category_form_create))
        compose.waitForText("Name is required.")
        // Still only Books: the empty name was refused without creating anything.
        assertEquals(1, root.call("GET", "/api/v1/admin/categories").getJSONArray("categories").length())

        field(R.string.admin_category_form_name).performTextInput("Garden")
        click(app.getString(R.string.admin_category_form_create))
        compose.waitForOnly("Garden")
        assertTrue(topOf("Garden") < topOf("Books")) // order 0 before 5
        assertEquals(listOf("Garden", "Books"), buyersCategories())

        // The first Edit button belongs to Garden, the top row since order 0; it is tapped until
        // the edit form's title appears.
        compose.clickUntilShown(app.getString(R.string.admin_category_form_edit_title)) {
            compose.onAllNodes(hasText(app.getString(R.string.edit)) and hasClickAction())[0].performSemanticsAction(SemanticsActions.OnClick)
        }
        compose.waitForOnly(app.getString(R.string.save))
        // Order 9 comes after Books' 5, so Garden moves below it.
        field(R.string.admin_category_form_sort_order).performTextReplacement("9")
        click(app.getString(R.string.save))
        // The count line with 2 marks the list reloaded after saving.
        compose.waitForOnly(app.getString(R.string.admin_categories_count, 2))
        assertTrue(topOf("Books") < topOf("Garden"))
        assertEquals(listOf("Books", "Garden"), buyersCategories())
    }

    @Test
    fun `a negative order and a taken slug are refused, a category with products is not deleted`() = startAsAdmin { root ->
        val form = AdminCategoryFormViewModel()
        form.loadForCreate()
        // Waits for loadForCreate to reach the Form state before any update.
        awaitMain { form.state.value is AdminCategoryFormViewModel.UiState.Form }
        form.updateName("Novels")
        form.updateSortOrder("-1")
        form.submit()
        // The -1 order is refused without a request: the error is there right after submit, with
        // no wait.
        assertEquals("Order must be a positive integer.", (form.state.value as AdminCategoryFormViewModel.UiState.Form).errors["sort_order"])
        form.updateSortOrder("1")
        // The slug books clashes with the existing Books category, so this time the server refuses
        // and its message arrives as serverError.
        form.updateSlug("books")
        form.submit()
        awaitMain { (form.state.value as AdminCategoryFormViewModel.UiState.Form).serverError != null }
        assertEquals("Ce slug est invalide ou déjà pris.", (form.state.value as AdminCategoryFormViewModel.UiState.Form).serverError)

        // Books is the only category, so it is the first entry of the admin list.
        val books = root.call("GET", "/api/v1/admin/categories").getJSONArray("categories").getJSONObject(0).getInt("id")
        Accounts.register("vera", password, "vendor")
        val vera = ServerSession("vera", password)
        vera.call("POST", "/api/v1/vendor/shop", JSONObject().put("name", "Vera Goods").put("template", "classic"))
        // A vendor's product placed in Books makes the category non-empty.
        vera.postForm("/api/v1/vendor/products", mapOf("title" to "Blue Novel", "category_id" to books,
            "description" to "A novel.", "price" to 12, "stock" to 3))
        val list = AdminCategoriesViewModel()
        val events = mutableListOf<String>()
        // Events are collected in the view model's own scope before the delete, so the message
        // sent on failure is caught.
        list.viewModelScope.launch { list.events.collect { events += it } }
        list.deleteCategory(books)
        awaitMain { events.isNotEmpty() }
        assertEquals(listOf("Cette catégorie contient des produits ou des sous-catégories."), events)
        // The client still sees Books, so the refused delete left it in place.
        assertEquals(listOf("Books"), buyersCategories())
    }
}
