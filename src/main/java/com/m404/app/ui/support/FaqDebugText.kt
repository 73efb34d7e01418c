/*
 * Shows a monospace debug text block as a lazy list item, taking the text and a background tint
 * from the support list's content state.
 */
package com.m404.app.ui.support

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class FaqDebugText(
    private val state: SupportListViewModel.UiState,
) : @Composable (LazyItemScope) -> Unit
{
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // Precondition: state must be UiState.Content, otherwise this cast throws
        // ClassCastException during composition.
        val content = state as SupportListViewModel.UiState.Content
        // A null faqDebug shows as empty text; the first padding sits outside the rounded tint as
        // a margin and the second inside it, and the tint is translucent red when faqGroups is
        // empty and translucent green otherwise.
        Text(
            text = content.faqDebug.orEmpty(),
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp)
                .background(
                    if (content.faqGroups.isEmpty()) Color(0x33FF0000) else Color(0x3300FF00),
                    RoundedCornerShape(8.dp)
                )
                .padding(12.dp),
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 12.sp,
            fontFamily = FontFamily.Monospace,
        )
    }
}
