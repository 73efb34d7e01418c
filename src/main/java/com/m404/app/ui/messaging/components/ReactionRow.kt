/*
 * Adds one reaction chip per reaction group of a message to the surrounding flow row, passing each
 * chip its emoji, count and hasReacted state.
 */
package com.m404.app.ui.messaging.components

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.m404.app.ui.messaging.DisplayMessage
import com.m404.shared.model.ReactionGroupDto

@Composable
internal fun FlowRowScope.ReactionRow(
	message: DisplayMessage,
	customBubbleColor: Color?,
	onReactionClick: ((String) -> Unit)?
) {
	// A null reaction list is treated as empty, so no chips are added.
	val reactionIterator: Iterator<ReactionGroupDto> = message.reactions.orEmpty().iterator()
	while (reactionIterator.hasNext()) {
		val reaction: ReactionGroupDto = reactionIterator.next()
		val emoji: String = reaction.emoji
		val count: Int = reaction.count
		val hasReacted: Boolean = reaction.hasReacted
		// Each lambda captures its own reaction and reports that emoji. It does nothing if
		// onReactionClick is null.
		val click: () -> Unit = {
			onReactionClick?.invoke(reaction.emoji)
		}
		ReactionChip(
			emoji = emoji,
			count = count,
			hasReacted = hasReacted,
			customBubbleColor = customBubbleColor,
			onClick = click
		)
	}
}
