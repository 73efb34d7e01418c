/*
 * Toggles an emoji reaction on the message with the given id.
 */
package com.m404.app.ui.messaging

class ReactionHandler(
    private val viewModel: ThreadDetailViewModel,
) : (String, String) -> Unit {
    override fun invoke(messageId: String, emoji: String) { viewModel.toggleReaction(messageId, emoji) }
}
