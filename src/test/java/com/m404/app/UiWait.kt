package com.m404.app

import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onAllNodesWithText
import android.app.Application
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement

/**
 * The app's screens animate without end (splash, particles, the game), so the tests drive the
 * Compose clock by hand (autoAdvance off) while the stand-ins answer on real threads.
 */
fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 60_000) {
    mainClock.autoAdvance = false
    val end = System.currentTimeMillis() + timeoutMs
    while (onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()) {
        if (System.currentTimeMillis() > end) throw AssertionError("\"$text\" did not show in $timeoutMs ms; shown: " +
            onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { texts(it) })
        nextFrame()
        Thread.sleep(10)
    }
}

/**
 * Applies the writes made outside a composition, then advances the clock by a few frames. Under Robolectric, after a
 * JVM's first test, Compose no longer applies such writes (a view-model's answer collected into state) by itself, and
 * an answer that comes once the screen has settled would never show.
 */
private fun ComposeTestRule.nextFrame() {
    Snapshot.sendApplyNotifications()
    mainClock.advanceTimeBy(50)
}

fun ComposeTestRule.shows(text: String) = onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

private fun texts(node: SemanticsNode): List<String> =
    (node.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) + node.children.flatMap(::texts)

/** Skips the first-launch onboarding and waits for the login form. */
fun ComposeTestRule.skipToLogin(app: Application) {
    // Tor's bootstrap sets its state from a background thread, and the screen recomposes there: the test reads the
    // screen once Tor is connected, so that no recomposition runs beside its own.
    val end = System.currentTimeMillis() + 30_000
    while (TorManager.getInstance(app).state.value != TorManager.TorState.Connected && System.currentTimeMillis() < end) Thread.sleep(20)
    waitForText(app.getString(R.string.onboarding_skip))
    onNodeWithText(app.getString(R.string.onboarding_skip)).performClick()
    waitForText(app.getString(R.string.login_button))
}

/** Logs in with the login form and declines the PIN offer that follows. */
fun ComposeTestRule.logIn(app: Application, username: String, password: String) {
    onNode(hasSetTextAction() and hasText(app.getString(R.string.login_username))).performTextInput(username)
    onNode(hasSetTextAction() and hasText(app.getString(R.string.login_password))).performTextInput(password)
    onNode(hasText(app.getString(R.string.login_button)) and hasClickAction()).performClick()
    waitForText(app.getString(R.string.pin_invitation_title))
    onNodeWithText(app.getString(R.string.pin_invitation_later)).performClick()
}

/** Logs out from the drawer and waits for the login form. */
fun ComposeTestRule.logOut(app: Application) {
    onNode(hasText("Menu") and hasClickAction()).performClick()
    mainClock.advanceTimeBy(1_000) // the drawer slides open
    // Through the click action: the entry can stand below the screen's edge in a long sidebar.
    onNode(hasText(app.getString(R.string.sidebar_logout)) and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
    // The drawer and the signed-out redirect both open login.
    waitForOnly(app.getString(R.string.login_username))
}

/** Waits until [text] shows on one node only, for [settleMs] in a row (a screen that is navigated to twice). */
fun ComposeTestRule.waitForOnly(text: String, settleMs: Long = 2_000) {
    waitForText(text)
    var since = System.currentTimeMillis()
    val end = since + 60_000
    while (System.currentTimeMillis() - since < settleMs) {
        if (onAllNodesWithText(text).fetchSemanticsNodes().size != 1) since = System.currentTimeMillis()
        if (System.currentTimeMillis() > end) throw AssertionError("\"$text\" still shows more than once")
        nextFrame()
        Thread.sleep(10)
    }
}

/** Runs the main looper until [done] holds (a view-model's work started outside Compose). */
fun awaitMain(timeoutMs: Long = 30_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** Opens the drawer and follows its entry [label] (the sidebar of the server's UI config). */
fun ComposeTestRule.openFromDrawer(label: String) {
    onNode(hasText("Menu") and hasClickAction()).performClick()
    mainClock.advanceTimeBy(1_000) // the drawer slides open
    onAllNodes(hasText(label) and hasClickAction()).onLast().performClick()
    mainClock.advanceTimeBy(1_000) // and slides shut, or its scrim takes the next click
}

/** Clicks until [text] shows: a list row's first tap can be lost while the list settles. */
fun ComposeTestRule.clickUntilShown(text: String, click: () -> Unit) {
    repeat(5) {
        click()
        val end = mainClock.currentTime + 3_000
        while (mainClock.currentTime < end) {
            if (shows(text)) return
            nextFrame()
            Thread.sleep(10)
        }
    }
    waitForText(text)
}

/** Like [openFromDrawer], through the entry's click action: the admin's long sidebar puts late entries below the screen's edge. */
fun ComposeTestRule.openAdminEntry(label: String) {
    onNode(hasText("Menu") and hasClickAction()).performClick()
    mainClock.advanceTimeBy(1_000)
    onAllNodes(hasText(label) and hasClickAction()).onLast().performSemanticsAction(SemanticsActions.OnClick)
    mainClock.advanceTimeBy(1_000)
}

/** Replaces the text of the field labelled [label], then lets the screen take it. */
fun ComposeTestRule.typeIn(label: String, text: String) {
    onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)
    mainClock.advanceTimeBy(500)
}

/** Advances the clock until [check] holds; fails with [what] after 30 s. */
fun ComposeTestRule.advanceUntil(what: String, check: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    while (!check()) {
        if (System.currentTimeMillis() > end) throw AssertionError(what)
        nextFrame()
        Thread.sleep(20)
    }
}
