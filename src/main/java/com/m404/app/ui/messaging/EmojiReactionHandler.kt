/*
 * Toggles the given emoji's reaction on the one message fixed at construction.
 */
package com.m404.app.ui.messaging

class EmojiReactionHandler(
    private val viewModel: ThreadDetailViewModel,
    private val message: DisplayMessage,
) : (String) -> Unit {
    override fun invoke(emoji: String) { viewModel.toggleReaction(message.id, emoji) }
}
