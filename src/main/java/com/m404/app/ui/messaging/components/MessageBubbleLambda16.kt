/*
 * Holds every argument of a message bubble so it can be invoked later as a (Composer, Int)
 * function. Each call forwards the captured values to messageBubbleContent unchanged, with the
 * caller's composer and force value appended last.
 */
package com.m404.app.ui.messaging.components

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.m404.app.data.local.ConversationStyle
import com.m404.app.ui.messaging.AudioPlaybackManager
import com.m404.app.ui.messaging.DisplayMessage

/**
 * The fields are captured once at construction and never change, so every invoke call renders with
 * the same message, callbacks, maps and change masks. The order of the constructor parameters
 * matches the argument order of the forwarded call.
 */
class MessageBubbleLambda16(
	private val message: DisplayMessage,
	private val showSender: Boolean,
	private val showTimestamp: Boolean,
	private val onReply: (DisplayMessage) -> Unit,
	private val onCopy: (DisplayMessage) -> Unit,
	private val onEdit: (DisplayMessage) -> Unit,
	private val onDelete: (DisplayMessage) -> Unit,
	private val onForward: (DisplayMessage) -> Unit,
	private val onReport: (DisplayMessage) -> Unit,
	private val isEditable: Boolean,
	private val isDeletable: Boolean,
	private val isGrouped: Boolean,
	private val conversationStyle: ConversationStyle,
	private val audioPlaybackManager: AudioPlaybackManager?,
	private val attachmentUrls: Map<String, String?>,
	private val thumbnailUrls: Map<String, String?>,
	private val transcripts: Map<String, String>,
	private val onReactionClick: (DisplayMessage) -> Unit,
	private val onLinkClick: (DisplayMessage) -> Unit,
	private val reactionCounts: Map<String, Int>,
	private val onMediaClick: (Int) -> Unit,
	private val modifier: Modifier,
	private val changed: Int,
	private val changed1: Int,
	private val changed2: Int,
	private val changed3: Int
) : Function2<Composer?, Int?, Unit>  {

	/**
	 * Both parameters may be null and are passed through as they are, without any checks.
	 */
	override fun invoke(composer: Composer?, force: Int?) {
		messageBubbleContent(
			message,
			showSender,
			showTimestamp,
			onReply,
			onCopy,
			onEdit,
			onDelete,
			onForward,
			onReport,
			isEditable,
			isDeletable,
			isGrouped,
			conversationStyle,
			audioPlaybackManager,
			attachmentUrls,
			thumbnailUrls,
			transcripts,
			onReactionClick,
			onLinkClick,
			reactionCounts,
			onMediaClick,
			modifier,
			changed,
			changed1,
			changed2,
			changed3,
			composer,
			force
		)
	}
}
