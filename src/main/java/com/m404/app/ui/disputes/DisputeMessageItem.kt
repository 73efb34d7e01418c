/*
 * Draws one dispute message by delegating to DisputeMessageBubble.
 */
package com.m404.app.ui.disputes

import androidx.compose.runtime.Composable
import com.m404.shared.model.DisputeMessageDto

@Composable
internal fun DisputeMessageItem(message: DisputeMessageDto) {
    DisputeMessageBubble(message = message)
}
