/*
 * Shows a bottom sheet that edits a `ConversationStyle` and reports each change at once through
 * `onStyleChanged`. Themes and font size build the new style by copying `style`. Colour and
 * pattern picks write a local state first, and then a full style is rebuilt from all eight local
 * states. Those states are keyed on `style`, so whenever the caller passes a new style they are
 * rebuilt from it. The background image and the reset are only passed on to the caller's
 * callbacks.
 */
package com.m404.app.ui.messaging

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.isSpecified
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.m404.app.R
import com.m404.app.data.local.CHAT_THEME_PRESETS
import com.m404.app.data.local.ChatThemePreset
import com.m404.app.data.local.ConversationStyle
import com.m404.app.ui.messaging.components.BubbleShape
import com.m404.app.ui.messaging.components.FontSizeOption
import com.m404.app.ui.messaging.components.patterns.BackgroundPattern

/**
 * Swatches are compared by exact equality, so a stored colour that is not in these lists gets no
 * ring in its row.
 */
private val BUBBLE_COLORS = listOf(Color(0xFF2E7D32), Color(0xFF1565C0), Color(0xFF6A1B9A), Color(0xFFC62828), Color(0xFFEF6C00))
private val BACKGROUND_COLORS = listOf(Color(0xFF0A0A0A), Color(0xFF1A1A2E), Color(0xFFF5F5F5), Color(0xFFFFF3E0), Color(0xFFE8F5E9))

/**
 * These three setters only write the state; no style is reported until something emits it.
 */
internal fun setOwnBubbleColor(state: MutableState<Color>, color: Color) { state.value = color }

internal fun setReceivedBubbleColor(state: MutableState<Color>, color: Color) { state.value = color }

internal fun setBackgroundColor(state: MutableState<Color>, color: Color) { state.value = color }

/** The style the customizer's values make, a value just picked taking the place of its state's; an unset received colour is the theme's own. */
internal fun emitStyle(
    onStyleChanged: (ConversationStyle) -> Unit, ownBubble: MutableState<Color>, receivedBubble: MutableState<Color>,
    bgColor: MutableState<Color>, bubbleShape: MutableState<BubbleShape>, fontSize: MutableState<FontSizeOption>,
    bgPattern: MutableState<BackgroundPattern>, imageOpacity: MutableFloatState, isPatternAnimated: MutableState<Boolean>,
    ownBubbleValue: Color = ownBubble.value, receivedBubbleValue: Color = receivedBubble.value, bgColorValue: Color = bgColor.value,
) = onStyleChanged(
    ConversationStyle(
        ownBubbleValue, receivedBubbleValue.takeIf { it.isSpecified }, bgColorValue, bubbleShape.value, fontSize.value,
        bgPattern.value, imageOpacity.floatValue, isPatternAnimated.value,
    )
)

/** The id of the string named [name], 0 when R lists none. */
internal fun getStringResId(name: String): Int = runCatching { R.string::class.java.getField(name).getInt(null) }.getOrDefault(0)

/** A theme's background with its two bubbles, and its name. */
@Composable
internal fun ThemeCard(preset: ChatThemePreset, onClick: () -> Unit) {
    // Keyed on the preset's name, so the reflective lookup runs again only when the name changes.
    val labelResId = remember(preset.name) { getStringResId(preset.name) }
    Column(modifier = Modifier.padding(end = 8.dp).width(72.dp).clickable(onClick = onClick)) {
        Column(Modifier.size(72.dp, 48.dp).background(preset.backgroundColor, RoundedCornerShape(8.dp)).padding(6.dp)) {
            // A theme with no received colour is previewed with gray. The own bubble gets a 28dp
            // start offset so the two previews sit on opposite sides.
            Box(Modifier.size(28.dp, 10.dp).background(preset.receivedBubbleColor ?: Color.Gray, RoundedCornerShape(4.dp)))
            Box(Modifier.padding(start = 28.dp, top = 6.dp).size(28.dp, 10.dp).background(preset.ownBubbleColor, RoundedCornerShape(4.dp)))
        }
        // When the lookup gives 0, the raw preset id is shown instead of a translated name.
        Text(if (labelResId != 0) stringResource(labelResId) else preset.id, style = MaterialTheme.typography.labelSmall, maxLines = 1)
    }
}

/** A row of colour swatches, [selected] ringed; a tap hands the colour to [onPick]. */
@Composable
private fun ColorRow(colors: List<Color>, selected: Color, onPick: (Color) -> Unit) {
    // Each swatch is an empty Column with a circular fill. The selected one gets a 3dp ring, the
    // others a 0dp border.
    Row {
        colors.forEach { color ->
            Column(
                Modifier.padding(4.dp).size(32.dp).background(color, CircleShape)
                    .border(if (color == selected) 3.dp else 0.dp, MaterialTheme.colorScheme.onSurface, CircleShape)
                    .clickable { onPick(color) }
            ) {}
        }
    }
}

/**
 * The conversation's look, kept on this device only: a theme, the bubbles' and background's
 * colours, the background's pattern, font size, background image (picked, then cropped, by the
 * caller) and a reset to the defaults.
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
    // This return comes before every `remember`, so while the sheet is hidden its local states are
    // dropped. They are recreated from `style` the next time it is shown.
    if (!show || style == null) return
    // `remember` compares keys by equality, so any changed style resets all eight states together.
    // Example: after a colour pick, the caller passes back the updated style and every state is
    // rebuilt from it.
    val ownBubble = remember(style) { mutableStateOf(style.ownBubbleColor) }
    // A `MutableState<Color>` cannot hold null, so "use the theme's colour" is stored as
    // `Color.Unspecified`. `emitStyle` turns it back into null.
    val receivedBubble = remember(style) { mutableStateOf(style.receivedBubbleColor ?: Color.Unspecified) }
    val bgColor = remember(style) { mutableStateOf(style.backgroundColor) }
    val bubbleShape = remember(style) { mutableStateOf(style.bubbleShape) }
    val fontSize = remember(style) { mutableStateOf(style.fontSize) }
    val bgPattern = remember(style) { mutableStateOf(style.backgroundPattern) }
    val imageOpacity = remember(style) { mutableFloatStateOf(style.backgroundImageOpacity) }
    val isPatternAnimated = remember(style) { mutableStateOf(style.isPatternAnimated) }
    // A theme replaces seven fields of the current style. `copy` keeps every other field,
    // including `backgroundImageOpacity`.
    val onThemeSelected: (ChatThemePreset) -> Unit = { preset ->
        onStyleChanged(
            style.copy(
                ownBubbleColor = preset.ownBubbleColor, receivedBubbleColor = preset.receivedBubbleColor,
                backgroundColor = preset.backgroundColor, bubbleShape = preset.bubbleShape, fontSize = preset.fontSize,
                backgroundPattern = preset.backgroundPattern, isPatternAnimated = preset.isPatternAnimated,
            )
        )
    }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp).verticalScroll(rememberScrollState())) {
            Text(stringResource(R.string.customizer_title), style = MaterialTheme.typography.titleMedium)
            Text(stringResource(R.string.customizer_not_shared), style = MaterialTheme.typography.bodySmall)
            Text(stringResource(R.string.customizer_themes), modifier = Modifier.padding(top = 12.dp))
            // The row's size comes from `CHAT_THEME_PRESETS`, its key selector reads each preset's
            // `id`, and each item's content gets `onThemeSelected`.
            LazyRow {
                items(
                    CHAT_THEME_PRESETS.size,
                    ThemesRowKeyLookup({ it.id }, CHAT_THEME_PRESETS),
                    ThemesRowContentTypeLookup(ThemesRowNoContentType, CHAT_THEME_PRESETS),
                ) { ThemesRowItemContent(CHAT_THEME_PRESETS, onThemeSelected)(this, it) }
            }
            Text(stringResource(R.string.customizer_own_bubble_color), modifier = Modifier.padding(top = 12.dp))
            // The ring follows the local state. The handler receives `onStyleChanged` and the same
            // state holders that `emitStyle` takes.
            ColorRow(BUBBLE_COLORS, ownBubble.value,
                OwnBubbleColorChanged(ownBubble, onStyleChanged, receivedBubble, bgColor, bubbleShape, fontSize, bgPattern, imageOpacity, isPatternAnimated))
            Text(stringResource(R.string.customizer_received_bubble_color), modifier = Modifier.padding(top = 12.dp))
            // While the received colour is unspecified, no swatch equals it, so none is ringed.
            ColorRow(BUBBLE_COLORS, receivedBubble.value,
                ReceivedBubbleColorChanged(receivedBubble, onStyleChanged, ownBubble, bgColor, bubbleShape, fontSize, bgPattern, imageOpacity, isPatternAnimated))
            Text(stringResource(R.string.customizer_background_color), modifier = Modifier.padding(top = 12.dp))
            ColorRow(BACKGROUND_COLORS, bgColor.value,
                BackgroundColorChanged(bgColor, onStyleChanged, ownBubble, receivedBubble, bubbleShape, fontSize, bgPattern, imageOpacity, isPatternAnimated))
            Text(stringResource(R.string.customizer_background_pattern), modifier = Modifier.padding(top = 12.dp))
            val patterns = BackgroundPattern.entries
            // The state is written before `emitStyle`, which reads `bgPattern.value`; in the other
            // order the previous pattern would be reported.
            val onPatternSelected: (BackgroundPattern) -> Unit = { pattern ->
                bgPattern.value = pattern
                emitStyle(onStyleChanged, ownBubble, receivedBubble, bgColor, bubbleShape, fontSize, bgPattern, imageOpacity, isPatternAnimated)
            }
            LazyRow {
                // Pattern previews receive the current background and own-bubble colours, so they
                // change when those are picked.
                items(patterns.size, PatternSelectorKey({ it.key }, patterns), PatternSelectorContentType(PatternSelectorNullContentType, patterns)) {
                    PatternSelectorItemContent(patterns, bgPattern.value, onPatternSelected, bgColor.value, ownBubble.value)(this, it)
                }
            }
            Text(stringResource(R.string.customizer_font_size), modifier = Modifier.padding(top = 12.dp))
            Row {
                // The `when` must cover every `FontSizeOption`, so adding an entry will not
                // compile until it has a label. The chip's selection compares against
                // `style.fontSize`, not the local `fontSize` state.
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
            // The clear button appears only while a background image path exists.
            if (backgroundImagePath != null) {
                TextButton(onClick = onClearBackgroundImage) { Text("Retirer l'image de fond") }
            }
            // The reset is handed to the caller; this sheet resets none of its own state.
            TextButton(onClick = onReset) { Text(stringResource(R.string.customizer_reset)) }
        }
    }
}
