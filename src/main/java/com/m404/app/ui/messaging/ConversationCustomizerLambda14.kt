/*
 * Packs a set of captured arguments into a composable (Composer, Int) -> Unit lambda, so the
 * customizer body can be invoked later with a composer.
 */
package com.m404.app.ui.messaging

import androidx.compose.runtime.Composer
import com.m404.app.data.local.ConversationStyle

/** Composable lambda that forwards its captured arguments to the customizer body. */
class ConversationCustomizerLambda14(
    private val flag: Boolean, private val style: ConversationStyle, private val text: String, private val onChange: (String) -> Unit, private val onFirst: () -> Unit, private val onSecond: () -> Unit, private val onThird: () -> Unit, private val onFourth: () -> Unit, private val changedBits: Int,
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        // The captured changedBits goes before the composer, and the per-call changed value goes
        // after it.
        conversationCustomizerBody(flag, style, text, onChange, onFirst, onSecond, onThird, onFourth, changedBits, composer, changed)
    }
}
