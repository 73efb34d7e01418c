package com.m404.app

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onAllNodesWithText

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
        mainClock.advanceTimeBy(50)
        Thread.sleep(10)
    }
}

fun ComposeTestRule.shows(text: String) = onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

private fun texts(node: SemanticsNode): List<String> =
    (node.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) + node.children.flatMap(::texts)
