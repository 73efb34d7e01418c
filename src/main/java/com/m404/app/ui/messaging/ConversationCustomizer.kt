package com.m404.app.ui.messaging

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.m404.app.R
import com.m404.app.data.local.ConversationStyle
import com.m404.app.ui.messaging.components.FontSizeOption

private val BUBBLE_COLORS = listOf(Color(0xFF2E7D32), Color(0xFF1565C0), Color(0xFF6A1B9A), Color(0xFFC62828), Color(0xFFEF6C00))

/**
 * The conversation's look, kept on this device only: own bubble colour, font size, background
 * image (picked, then cropped, by the caller) and a reset to the defaults.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ConversationCustomizer(
    show: Boolean,
    style: ConversationStyle?,
    backgroundImagePath: String?,
    onStyleChanged: (ConversationStyle) -> Unit,
    onPickBackgroundImage: () -> Unit,
    onClearBackgroundImage: () -> Unit,
    onReset: () -> Unit,
    onDismiss: () -> Unit,
) {
    if (!show || style == null) return
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
            Text(stringResource(R.string.customizer_title), style = MaterialTheme.typography.titleMedium)
            Text(stringResource(R.string.customizer_not_shared), style = MaterialTheme.typography.bodySmall)
            Text(stringResource(R.string.customizer_own_bubble_color), modifier = Modifier.padding(top = 12.dp))
            Row {
                BUBBLE_COLORS.forEach { color ->
                    val selected = color == style.ownBubbleColor
                    Column(
                        Modifier.padding(4.dp).size(32.dp).background(color, CircleShape)
                            .border(if (selected) 3.dp else 0.dp, MaterialTheme.colorScheme.onSurface, CircleShape)
                            .clickable { onStyleChanged(style.copy(ownBubbleColor = color)) }
                    ) {}
                }
            }
            Text(stringResource(R.string.customizer_font_size), modifier = Modifier.padding(top = 12.dp))
            Row {
                FontSizeOption.entries.forEach { option ->
                    val label = when (option) {
                        FontSizeOption.SMALL -> R.string.customizer_font_small
                        FontSizeOption.NORMAL -> R.string.customizer_font_normal
                        FontSizeOption.LARGE -> R.string.customizer_font_large
                    }
                    FilterChip(
                        selected = option == style.fontSize,
                        onClick = { onStyleChanged(style.copy(fontSize = option)) },
                        label = { Text(stringResource(label)) },
                        modifier = Modifier.padding(end = 8.dp)
                    )
                }
            }
            TextButton(onClick = onPickBackgroundImage) { Text("Image de fond") }
            if (backgroundImagePath != null) {
                TextButton(onClick = onClearBackgroundImage) { Text("Retirer l'image de fond") }
            }
            TextButton(onClick = onReset) { Text(stringResource(R.string.customizer_reset)) }
        }
    }
}
