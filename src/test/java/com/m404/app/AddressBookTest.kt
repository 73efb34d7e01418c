/*
 * Drives the address book screen under Robolectric, with users and their links set up on the
 * server through ServerSession before alice logs in. The screen is reached by finding a button by
 * its position in the title row, since it has no label to match on. Each tap in the UI is then
 * checked against the server's contact list: adding, favouriting and removing. A search and an
 * empty-state test complete the checks.
 */
package com.m404.app

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.m404.stubs.StandIns
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The address book, opened from the conversations list's top bar: contacts, partners, online count, favourites, search, removal. */
@RunWith(RobolectricTestRunner::class)
class AddressBookTest : ThreadTestBase() {

    /**
     * Takes the first user that the search returns; fails if the search returns none.
     */
    private fun idOf(session: ServerSession, username: String) =
        session.call("GET", "/api/v1/users/search?q=$username").getJSONArray("users").getJSONObject(0).getString("id")

    /**
     * The caller's contacts as a JSON array; each entry holds other_user and is_favorite.
     */
    private fun contactsOf(session: ServerSession) = session.call("GET", "/api/v1/contacts").getJSONArray("contacts")

    /** Signs alice in and opens the address book: the top bar's last unlabelled button (after settings and bookmarks). */
    private fun openAddressBook(waitFor: String) {
        // waitFor is text that shows only once this account's conversation list has loaded, such
        // as bob's thread or the empty-state prompt.
        compose.logIn(app, "alice", PASSWORD)
        compose.waitForText(waitFor)
        // The buttons in the row of the screen's title, less the labelled ones (back, help).
        val title = compose.onAllNodes(hasText(app.getString(R.string.messaging_title))).fetchSemanticsNodes().minBy { it.boundsInRoot.top }.boundsInRoot
        // Buttons whose centre lies in that row and that have no content description, sorted left
        // to right, so the last one is the address book button.
        val buttons = compose.onAllNodes(hasClickAction()).fetchSemanticsNodes()
            .filter { it.boundsInRoot.center.y in title.top..title.bottom && SemanticsProperties.ContentDescription !in it.config }
            .sortedBy { it.boundsInRoot.left }
        // Calls the click handler directly instead of a touch; action!! throws if the node has no
        // handler.
        buttons.last().config[SemanticsActions.OnClick].action!!.invoke()
        compose.waitForText(app.getString(R.string.address_book_title))
    }

    /**
     * Before login, alice has carol as a contact and bob has opened a private thread with alice,
     * which gives one contact and one conversation partner.
     */
    @Test
    fun `the address book lists contacts, partners and who is online, adds a partner, stars, searches and removes a contact`() {
        StandIns.installTor(app)
        ActivityScenario.launch(MainActivity::class.java).use {
            StandIns.runStartedServices(app)
            compose.skipToLogin(app)
            Accounts.register("alice", PASSWORD)
            Accounts.register("bob", PASSWORD)
            Accounts.register("carol", PASSWORD)
            val alice = ServerSession("alice", PASSWORD)
            alice.call("POST", "/api/v1/contacts", JSONObject().put("contact_user_id", idOf(alice, "carol")))
            val bob = ServerSession("bob", PASSWORD)
            bob.call("POST", "/api/v2/threads/private", JSONObject().put("recipient_id", idOf(bob, "alice")))
            openAddressBook("bob")
            compose.waitForText("My contacts (1)")
            compose.waitForText("Conversation partners (1)")
            // bob is signed in on the stand-in, carol is not.
            compose.waitForText("1 online")
            // Adding bob moves him from partners to contacts, so there are 2 contacts.
            compose.onNode(hasContentDescription("Add to Contacts")).tap()
            compose.waitForText("My contacts (2)")
            // Sorted, because the server's order is not under test.
            assertEquals(listOf("bob", "carol"), (0 until 2).map { contactsOf(alice).getJSONObject(it).getJSONObject("other_user").getString("username") }.sorted())
            // Starring carol moves her to the favourites.
            compose.onAllNodes(hasContentDescription("Toggle Favorite"))[0].tap()
            compose.waitForText(app.getString(R.string.messaging_favorites))
            compose.waitForText("My contacts (1)")
            // Maps each contact's name to its favourite flag as the server stores it.
            val stars = (0 until 2).map { contactsOf(alice).getJSONObject(it) }.associate { it.getJSONObject("other_user").getString("username") to it.getBoolean("is_favorite") }
            assertEquals(mapOf("bob" to false, "carol" to true), stars)
            // Typing bo filters the list: carol must disappear while bob still shows.
            compose.onNode(hasSetTextAction()).performTextInput("bo")
            untilShown("bob alone") { !compose.shows("carol") }
            assertTrue(compose.shows("bob"))
            // Removing bob leaves him a conversation partner only.
            compose.onNode(hasContentDescription("Remove Contact")).tap()
            compose.waitForText("Conversation partners (1)")
            // Only carol is left as a contact, while the partner count of 1 shows bob is still
            // listed there.
            assertEquals(listOf("carol"), contactsOf(alice).let { c -> (0 until c.length()).map { c.getJSONObject(it).getJSONObject("other_user").getString("username") } })
        }
    }

    /**
     * A newly registered alice has neither contacts nor threads, so login waits for the
     * start-new-conversation prompt instead of a name.
     */
    @Test
    fun `an address book with neither contacts nor conversations shows its empty state`() {
        StandIns.installTor(app)
        ActivityScenario.launch(MainActivity::class.java).use {
            StandIns.runStartedServices(app)
            compose.skipToLogin(app)
            Accounts.register("alice", PASSWORD)
            openAddressBook(app.getString(R.string.messaging_start_new_conversation))
            compose.waitForText(app.getString(R.string.address_book_empty_title))
        }
    }
}
