/*
 * Holds one message's bubble arguments (message, index, shape, color, lookup maps and callbacks)
 * so the composer can run that frame again. invoke hands them, with the given Composer and flags
 * value, to mediaClusterBubbleFrame.
 */
package com.m404.app.ui.messaging.components

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

import com.m404.app.ui.messaging.DisplayMessage

import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function2

class MediaClusterBubbleLambda5(
    val message: DisplayMessage,
    val index: Int,
    val shape: RoundedCornerShape,
    val senders: Map<Any, Any>,
    val readStatus: Map<Any, Any>,
    val reactionsByKey: Map<Any, Any>,
    val color: Color,
    val onAction: Function2<Any, Any, Any?>,
    val onItemClick: Function1<Any, Any>?,
    val onLongPress: Function1<Any, Any?>,
    val onMediaTap: Function1<Any, Any?>,
    val modifier: Modifier?,
    val changedFlags: Int,
    val changedFlags1: Int,
    val changedFlags2: Int
) : Function2<Composer, Any?, Any> {
    /**
     * Arguments go out in the order the constructor declares them, with the Composer and the cast
     * Int last. A second argument that is not an Int throws ClassCastException.
     */
    public override fun invoke(composer: Composer, int: Any?): Any {
        return mediaClusterBubbleFrame(
            message,
            index,
            shape,
            senders,
            readStatus,
            reactionsByKey,
            color,
            onAction,
            onItemClick,
            onLongPress,
            onMediaTap,
            modifier,
            changedFlags,
            changedFlags1,
            changedFlags2,
            composer,
            int as Int
        );
    }
}
