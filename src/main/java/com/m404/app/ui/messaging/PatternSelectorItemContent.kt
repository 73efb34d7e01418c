/*
 * Renders one cell of a horizontal pattern picker for the item at a given index. The cell compares
 * that pattern with the current selection and then draws a rounded preview: the background colour
 * with the pattern on top, a border, and a check mark when it is selected. Below the preview sits
 * a one-line label. Tapping anywhere in the cell passes the pattern to onSelected.
 */
package com.m404.app.ui.messaging

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.m404.app.ui.messaging.components.patterns.BackgroundPattern
import com.m404.app.ui.messaging.components.patterns.backgroundPattern
import com.m404.app.ui.theme.Spacing

// ------------------------------------------------------------------------
// Elementi del row di pattern (array items)
// ------------------------------------------------------------------------
internal class PatternSelectorItemContent(
    private val items: List<BackgroundPattern>,
    private val selected: BackgroundPattern,
    private val onSelected: (BackgroundPattern) -> Unit,
    private val bgColor: Color,
    private val patternColor: Color,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside items, so the caller's item count must match this list.
        val pattern = items[index]
        // Selection is decided by equality with selected, so at most the equal pattern shows as
        // chosen.
        val isSelected = pattern == selected
        // Keyed on labelResName, so the resource lookup reruns only when the name changes; a
        // result of 0 means no resource and is handled by the label below.
        val labelResId = remember(pattern.labelResName) { getStringResId(pattern.labelResName) }

        // The 64dp column is wider than the 48dp preview to leave room for the label, and the
        // click sits on the whole column, so the label also triggers onSelected.
        Column(
            modifier =
                Modifier
                    .width(64.dp)
                    .clickable { onSelected(pattern) },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Clip comes before background and backgroundPattern so both stay inside the 8dp
            // rounded corners; the border is applied last with the same shape.
            Box(
                modifier =
                    Modifier
                        .size(48.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(bgColor)
                        .backgroundPattern(pattern, patternColor)
                        .then(
                            if (isSelected) {
                                // A selected cell gets a 2dp border in patternColor, twice the
                                // unselected width.
                                Modifier.border(2.dp, patternColor, RoundedCornerShape(8.dp))
                            } else {
                                // An unselected cell gets a faint 1dp outline at 20% alpha, so the
                                // preview stays visible against the surface.
                                Modifier.border(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.2f), RoundedCornerShape(8.dp))
                            },
                        ),
                contentAlignment = Alignment.Center,
            ) {
                if (isSelected) {
                    // The check is tinted with patternColor and has no content description.
                    Icon(Icons.Default.Check, contentDescription = null, modifier = Modifier.size(16.dp), tint = patternColor)
                }
            }

            Spacer(Modifier.height(Spacing.xs))

            // Falls back to pattern.key when labelResId is 0; a 9sp font on a single line keeps
            // long names inside the 64dp width.
            Text(
                text = if (labelResId != 0) stringResource(labelResId) else pattern.key,
                style = MaterialTheme.typography.labelSmall,
                color = if (isSelected) patternColor else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                fontSize = 9.sp,
                textAlign = TextAlign.Center,
                maxLines = 1,
            )
        }
    }
}
