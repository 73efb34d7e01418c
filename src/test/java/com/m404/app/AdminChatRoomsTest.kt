/*
 * Drives the admin chat-rooms screen against the market that StandIns starts. A group thread is
 * created for carl and vera, then renamed and restricted to admins through the UI.
 * AdminChatRoomsViewModel is then called directly with a blank name. Each check reads the room
 * back through root's admin API, so both the screen and what the server stored are asserted. The
 * thread id returned by the setup block reaches the body as room.
 */
package com.m404.app

import android.app.Application
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.m404.app.ui.admin.AdminChatRoomsViewModel
import com.m404.stubs.AndroidKeyStoreStandIn
import com.m404.stubs.StandIns
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** carl's group conversation with vera, which the admin renames and closes to all but its admins. */
@RunWith(RobolectricTestRunner::class)
class AdminChatRoomsTest {
    /**
     * Composition effects run on a StandardTestDispatcher, so the coroutines they launch progress
     * only as the test clock advances. The rule launches no activity of its own.
     */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(effectContext = StandardTestDispatcher())
    /**
     * A getter, so each use fetches the application context of the running test.
     */
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    companion object {
        // @JvmStatic in the companion gives JUnit 4 the static method that @BeforeClass requires,
        // so the key store and the market are set up once for all tests in the class.
        @JvmStatic @BeforeClass fun standIns() {
            AndroidKeyStoreStandIn.install()
            StandIns.startMarket()
        }
    }

    /**
     * Stops the TorManager instance after every test.
     */
    @After fun stopTor() = TorManager.getInstance(app).stop()

    /**
     * Waits for the text, then fires the click action of the first clickable node bearing it when
     * several match, without going through touch input.
     */
    private fun tap(text: String) {
        compose.waitForText(text)
        compose.onAllNodes(hasText(text) and hasClickAction()).onFirst().performSemanticsAction(SemanticsActions.OnClick)
    }

    @Test
    fun `an admin renames a room and lets only admins write in it, a blank name is refused`() = compose.startAsAdmin(app, {
        Accounts.register("carl", ADMIN_PASSWORD)
        Accounts.register("vera", ADMIN_PASSWORD)
        JSONObject(StandIns.call("POST", "/__group-thread", JSONObject().put("creator", "carl").put("title", "Lamp lovers")
            .put("members", JSONArray().put("vera")).toString())).getString("id")
    }) { root, room ->
        compose.openAdminEntry("Chat rooms")
        // The room's summary line: two members, no messages, created by carl, joined with " · ".
        compose.waitForText(app.getString(R.string.admin_chat_members_count, 2) + " · " +
            app.getString(R.string.admin_chat_messages_count, 0) + " · carl")
        compose.onNode(hasSetTextAction() and hasText("Lamp lovers")).performTextReplacement("Lamp club")
        tap(app.getString(R.string.admin_chat_who_admins))
        tap(app.getString(R.string.save))
        compose.waitForText(app.getString(R.string.admin_chat_badge_admins))
        // Only one room exists, so index 0 is the renamed one.
        val saved = root.call("GET", "/api/v1/admin/chat/rooms").getJSONArray("rooms").getJSONObject(0)
        assertEquals(listOf("Lamp club", "admins"), listOf(saved.getString("name"), saved.getString("who_can_send")))

        val rooms = AdminChatRoomsViewModel()
        rooms.load()
        awaitMain { rooms.state.value is AdminChatRoomsViewModel.UiState.Content }
        // A name made only of spaces, with who_can_send moved back to all.
        rooms.saveRoom(room, "  ", null, "all")
        assertEquals(room, (rooms.state.value as AdminChatRoomsViewModel.UiState.Content).savingRoomId) // sent
        // The save is over once savingRoomId returns to null, whatever the server answered.
        awaitMain { (rooms.state.value as? AdminChatRoomsViewModel.UiState.Content)?.savingRoomId == null }
        // Both fields still hold the earlier values, so the whole save was refused, not only the
        // name.
        val kept = root.call("GET", "/api/v1/admin/chat/rooms").getJSONArray("rooms").getJSONObject(0)
        assertEquals(listOf("Lamp club", "admins"), listOf(kept.getString("name"), kept.getString("who_can_send")))
    }
}
