package com.m404.app.ui.messaging.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.m404.app.ui.messaging.REACTION_EMOJIS

/**
 * One reaction under a bubble: its emoji and count. A reaction the user made is filled with [customBubbleColor]
 * (the theme's primary without one) and outlined; a tap goes to [onClick].
 */
@Composable
internal fun ReactionChip(
    emoji: String,
    count: Int,
    hasReacted: Boolean,
    customBubbleColor: Color?,
    onClick: () -> Unit,
) {
    val accent = customBubbleColor ?: MaterialTheme.colorScheme.primary
    Surface(
        onClick = onClick,
        shape = RoundedCornerShape(12.dp),
        color = if (hasReacted) accent.copy(alpha = 0.3f) else MaterialTheme.colorScheme.surface.copy(alpha = 0.6f),
        border = if (hasReacted) BorderStroke(1.dp, MaterialTheme.colorScheme.primary) else null,
    ) {
        // The server names an emoji by its token ("heart"); the chip shows its picture.
        Text(
            text = "${REACTION_EMOJIS.toMap()[emoji] ?: emoji} $count",
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
            style = MaterialTheme.typography.labelMedium,
        )
    }
}
