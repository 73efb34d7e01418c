/*
 * Checks the admin audit log after root makes 22 logged changes through the API: 21 FAQ items and
 * one settings update. A refused FAQ post adds nothing. The test starts the app, logs root in and
 * opens Logs. It pages from the first 20 entries to the last two, then filters by target type
 * through a filter panel whose toggle has no label. The checks are the total count line, the
 * pagination of page 2 and the filtered total.
 */
package com.m404.app

import android.app.Application
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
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
class AdminLogsTest {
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

    private fun click(text: String) = compose.onNode(hasText(text) and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)

    @Test
    fun `the admins' changes show in the log, 20 a page with more on demand, and a target type filter narrows them`() {
        StandIns.call("POST", "/__reset")
        StandIns.installTor(app)
        ActivityScenario.launch(MainActivity::class.java).use {
            StandIns.runStartedServices(app)
            compose.skipToLogin(app)
            Accounts.register("root", password)
            StandIns.call("POST", "/__role", """{"username": "root", "role": "admin"}""")
            val root = ServerSession("root", password)
            // The 21 items fill one page of 20 and push one entry onto the second page.
            repeat(21) {
                root.call("POST", "/api/v1/admin/faq", JSONObject().put("category", "Orders").put("question", "Q$it").put("answer", "A$it"))
            }
            // Every settings field is sent. This call adds the single settings_update entry.
            root.call("PUT", "/api/v1/admin/settings", JSONObject().put("site_name", "M404").put("commission_rate", 0.1)
                .put("escrow_auto_release_days", 7).put("maintenance_mode", false).put("maintenance_message", ""))
            root.call("POST", "/api/v1/admin/faq", JSONObject().put("category", "")) // refused: not logged
            compose.logIn(app, "root", password)
            compose.waitForText(app.getString(R.string.admin_dashboard_active_users_24h), 20_000)

            compose.openAdminEntry("Logs")
            // The 21 FAQ creations plus the settings update.
            compose.waitForText(app.getString(R.string.admin_logs_total_count, 22))
            // The settings update shows on the first page, although it was the last change made.
            compose.waitForText("settings_update")
            val list = compose.onNode(hasScrollToIndexAction())
            list.performScrollToIndex(21) // the 20th entry, then the footer
            compose.waitForText("Load more")
            click("Load more")
            // The footer turns to a spinner at once; the 22nd entry is there only once the last page is in.
            compose.advanceUntil("the second page did not come") { runCatching { list.performScrollToIndex(22) }.isSuccess }
            // The server's second page agrees on the total.
            assertEquals(22, root.call("GET", "/api/v1/admin/logs?page=2").getJSONObject("pagination").getInt("total"))

            // Back to the first item before the filter toggle is looked for.
            list.performScrollToIndex(0)
            // The filter toggle has no label: it is the top bar's rightmost button.
            val toggle = compose.onAllNodes(hasClickAction()).fetchSemanticsNodes()
                .filter { it.boundsInRoot.bottom < compose.onNode(hasScrollToIndexAction()).fetchSemanticsNode().boundsInRoot.top }
                .maxBy { it.boundsInRoot.left }
            // A node found by position cannot be passed to onNode, so it is matched again by its
            // semantics id.
            compose.onNode(androidx.compose.ui.test.SemanticsMatcher("toggle") { it.id == toggle.id }).performSemanticsAction(SemanticsActions.OnClick)
            compose.waitForText(app.getString(R.string.admin_logs_filter_target_type))
            // A target type of settings keeps only the settings_update entry.
            compose.onNode(hasSetTextAction() and hasText(app.getString(R.string.admin_logs_filter_target_type))).performTextInput("settings")
            click(app.getString(R.string.admin_logs_filter_apply))
            compose.waitForText(app.getString(R.string.admin_logs_total_count, 1))
        }
    }
}
