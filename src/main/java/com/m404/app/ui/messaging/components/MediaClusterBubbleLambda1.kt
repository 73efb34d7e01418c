/*
 * Packs a fixed set of bubble arguments into an object the composer can call later. invoke
 * receives the Composer and a changed-flags value and forwards every stored field, in constructor
 * order, to mediaClusterBubbleContent.
 */
package com.m404.app.ui.messaging.components

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

import com.m404.app.data.local.ConversationStyle

import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function2

class MediaClusterBubbleLambda1(
    val list: List<Any>,
    val isOutgoing: Boolean,
    val isGrouped: Boolean,
    val style: ConversationStyle,
    val reactionsByKey: Map<Any, Any>,
    val senders: Map<Any, Any>,
    val readStatus: Map<Any, Any>,
    val isSelected: Boolean,
    val onAction: Function2<Any, Any, Any?>,
    val onItemClick: Function1<Any, Any>?,
    val onLongPress: Function2<Any, Any, Any?>,
    val onMediaTap: Function1<Any, Any?>,
    val onReply: Function1<Any, Any?>?,
    val modifier: Modifier?,
    val changedFlags: Int,
    val changedFlags1: Int,
    val changedFlags2: Int
) : Function2<Composer, Any?, Any> {
    /**
     * The second argument must be a boxed Int, since any other value makes the cast throw
     * ClassCastException before mediaClusterBubbleContent runs. The three stored flag fields pass
     * through unchanged alongside it.
     */
    public override fun invoke(composer: Composer, int: Any?): Any {
        return mediaClusterBubbleContent(
            list,
            isOutgoing,
            isGrouped,
            style,
            reactionsByKey,
            senders,
            readStatus,
            isSelected,
            onAction,
            onItemClick,
            onLongPress,
            onMediaTap,
            onReply,
            modifier,
            changedFlags,
            changedFlags1,
            changedFlags2,
            composer,
            int as Int
        );
    }
}
