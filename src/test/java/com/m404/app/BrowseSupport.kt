package com.m404.app

import android.app.Application
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import com.m404.stubs.StandIns

/** The browse tests' buyer: bella, who signs up through the app. */
const val BUYER = "bella"
const val BUYER_PASSWORD = "correct horse battery"

/**
 * Makes the catalogue with [setUp], starts the app, registers the buyer, runs [beforeLogIn] (the app connected,
 * nothing of the buyer's loaded yet), logs the buyer in, waits for [landing] of the conversations screen (by
 * default its empty state) and opens [item] of the drawer.
 */
fun ComposeTestRule.browseAs(
    app: Application, item: String, setUp: (Catalog) -> Unit,
    beforeLogIn: () -> Unit = {}, landing: String = app.getString(R.string.messaging_no_conversations), test: () -> Unit,
) {
    setUp(Catalog())
    StandIns.installTor(app)
    ActivityScenario.launch(MainActivity::class.java).use {
        StandIns.runStartedServices(app)
        skipToLogin(app)
        Accounts.register(BUYER, BUYER_PASSWORD)
        beforeLogIn()
        logIn(app, BUYER, BUYER_PASSWORD)
        waitForText(landing, 20_000)
        onNode(hasText("Menu") and hasClickAction()).performClick()
        mainClock.advanceTimeBy(1_000) // the drawer slides open
        // The drawer's entry, not the bottom bar's tab of the same name.
        onNode(hasText(item) and hasClickAction() and !SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))
            .performSemanticsAction(SemanticsActions.OnClick)
        mainClock.advanceTimeBy(1_000) // the drawer slides shut
        test()
    }
}

/** Waits for [text] and taps the first clickable node that shows it. */
fun ComposeTestRule.tapText(text: String, timeoutMs: Long = 20_000) {
    waitForText(text, timeoutMs)
    onAllNodes(hasText(text) and hasClickAction()).onFirst().performSemanticsAction(SemanticsActions.OnClick)
}

/** The texts shown on screen now that match [pattern]. */
fun ComposeTestRule.textsMatching(pattern: Regex): Set<String> =
    onAllNodes(SemanticsMatcher("has text") { it.config.getOrNull(SemanticsProperties.Text) != null }).fetchSemanticsNodes()
        .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
        .filter { pattern.matches(it) }.toSet()

/**
 * Scrolls the lazy list that [list] finds one item further at a time (waiting while the next item is not
 * there yet, as a page loads), gathering the texts matching [pattern] until [done] holds for them.
 */
fun ComposeTestRule.scrollGathering(list: SemanticsMatcher, pattern: Regex, timeoutMs: Long = 30_000, done: (Set<String>) -> Boolean): Set<String> {
    val seen = mutableSetOf<String>()
    val end = System.currentTimeMillis() + timeoutMs
    var index = 0
    while (true) {
        seen += textsMatching(pattern)
        if (done(seen)) return seen
        if (System.currentTimeMillis() > end) throw AssertionError("only $seen showed")
        if (runCatching { onNode(list).performScrollToIndex(index) }.isSuccess) index++
        mainClock.advanceTimeBy(100)
        Thread.sleep(10)
    }
}
