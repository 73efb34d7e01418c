package com.m404.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Centered icon, headline, optional body text and optional action for an empty list.
 *
 * The body is whichever of subtitle, description or message is given; with no title, message
 * becomes the headline. actionText and onClickAction are other names for actionLabel and
 * onAction. The action is drawn only when both a label and a callback are set; the secondary
 * label runs the same callback.
 */
@Composable
fun EmptyStateView(
    icon: ImageVector,
    title: String? = null,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    description: String? = null,
    message: String? = null,
    actionLabel: String? = null,
    actionText: String? = null,
    onAction: (() -> Unit)? = null,
    onClickAction: (() -> Unit)? = null,
    secondaryActionLabel: String? = null,
) {
    val headline = title ?: message
    val body = subtitle ?: description ?: message.takeIf { title != null }
    val label = actionLabel ?: actionText
    val action = onAction ?: onClickAction

    Box(
        modifier = modifier.fillMaxWidth().padding(32.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(56.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f),
            )
            if (headline != null) {
                Spacer(Modifier.height(16.dp))
                Text(
                    text = headline,
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                )
            }
            if (body != null) {
                Spacer(Modifier.height(8.dp))
                Text(
                    text = body,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                )
            }
            if (label != null && action != null) {
                Spacer(Modifier.height(20.dp))
                Button(onClick = action) { Text(label) }
            }
            if (secondaryActionLabel != null && action != null) {
                Spacer(Modifier.height(4.dp))
                TextButton(onClick = action) { Text(secondaryActionLabel) }
            }
        }
    }
}
