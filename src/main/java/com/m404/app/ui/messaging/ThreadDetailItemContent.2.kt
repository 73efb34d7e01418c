package com.m404.app.ui.messaging

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow

import com.m404.app.R
import com.m404.app.ui.theme.Sizes
import com.m404.app.ui.theme.Spacing

/**
 * Draws one entry of items as a card; index must be a valid position in items, or items[index]
 * throws.
 */
private class ThreadDetailItemContent(
    private val items: List<DisplayMessage>,
    private val customBubbleColor: Color?,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val msg = items[index]
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(Sizes.bubbleCornerRadiusSmall),
            color = MaterialTheme.colorScheme.surfaceVariant,
        ) {
            Column(
                modifier = Modifier.padding(Spacing.md),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // An empty sender name is shown as the local user's label instead.
                val sender = msg.senderUsername.ifEmpty { stringResource(R.string.thread_me) }
                // When customBubbleColor is set it replaces the theme primary, but only for the
                // sender name.
                Text(
                    text = sender,
                    color = customBubbleColor ?: MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelSmall,
                )
                Spacer(Modifier.height(Spacing.xs))
                // Null content falls back to a placeholder string; long text is cut at three lines
                // with an ellipsis.
                Text(
                    text = msg.content ?: stringResource(R.string.thread_media_bracket),
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
