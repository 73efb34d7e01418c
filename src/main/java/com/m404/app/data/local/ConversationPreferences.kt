/*
 * Stores each conversation's look in one private SharedPreferences file, with one key per setting
 * and the threadId appended to every key, plus an optional background image copied into app
 * storage. getStyle rebuilds a ConversationStyle from those keys, setStyle writes them all back,
 * and getOrCreateStyle falls back to a preset picked from the thread id when nothing usable is
 * stored. The clear methods remove one thread's keys and image file, or the whole file and image
 * folder.
 */
package com.m404.app.data.local

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import androidx.compose.ui.graphics.Color
import com.m404.app.ui.messaging.components.BubbleShape
import com.m404.app.ui.messaging.components.FontSizeOption
import com.m404.app.ui.messaging.components.patterns.BackgroundPattern
import java.io.File
import java.io.FileOutputStream
import kotlin.io.copyTo

/**
 * Local storage for per-conversation settings:
 * - Colors (custom and presets)
 * - Bubble shape
 * - Font size
 * - Background pattern
 * - Background image
 *
 * All settings stored locally, NOT synced to sender.
 */
class ConversationPreferences(private val context: Context) {

    /**
     * Every per-thread key lives in this one file, so clearAllConversations can wipe all threads
     * with a single clear().
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(
        "conversation_colors",
        Context.MODE_PRIVATE
    )

    /**
     * Get the complete conversation style for a thread
     */
    fun getStyle(threadId: String): ConversationStyle? {
        // The own-bubble color is read from the current key, then the legacy "bubble_" key; if
        // neither exists, or the background color is missing, no style is returned.
        val ownBubbleHex = prefs.getString("own_bubble_$threadId", null)
            ?: prefs.getString("bubble_$threadId", null) // Fallback to old key
            ?: return null
        val bgHex = prefs.getString("bg_$threadId", null) ?: return null

        // parseColor throws on a malformed hex string; the catch turns the whole style into null,
        // which makes getOrCreateStyle replace it with a preset.
        return try {
            ConversationStyle(
                ownBubbleColor = Color(android.graphics.Color.parseColor(ownBubbleHex)),
                receivedBubbleColor = prefs.getString("received_bubble_$threadId", null)?.let {
                    // The received color is optional and stays null when its key is absent.
                    Color(android.graphics.Color.parseColor(it))
                },
                backgroundColor = Color(android.graphics.Color.parseColor(bgHex)),
                bubbleShape = BubbleShape.fromKey(
                    prefs.getString("bubble_shape_$threadId", null) ?: "rounded"
                ),
                fontSize = FontSizeOption.fromKey(
                    prefs.getString("font_size_$threadId", null) ?: "normal"
                ),
                backgroundPattern = BackgroundPattern.fromKey(
                    prefs.getString("bg_pattern_$threadId", null) ?: "none"
                ),
                backgroundImageOpacity = prefs.getFloat(
                    "bg_image_opacity_$threadId",
                    0.3f
                ),
                isPatternAnimated = prefs.getBoolean(
                    "bg_pattern_animated_$threadId",
                    false
                )
            )
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Save or update the complete conversation style
     */
    fun setStyle(threadId: String, style: ConversationStyle) {
        prefs.edit()
            .putString("own_bubble_$threadId", style.ownBubbleColor.toHex())
            .putString("bg_$threadId", style.backgroundColor.toHex())
            .putString("bubble_shape_$threadId", style.bubbleShape.key)
            .putString("font_size_$threadId", style.fontSize.key)
            .putString("bg_pattern_$threadId", style.backgroundPattern.key)
            .putFloat("bg_image_opacity_$threadId", style.backgroundImageOpacity)
            .putBoolean("bg_pattern_animated_$threadId", style.isPatternAnimated)
            .apply {
                // A null received color removes the key rather than storing anything, so getStyle
                // reads it back as null.
                if (style.receivedBubbleColor != null) {
                    putString("received_bubble_$threadId", style.receivedBubbleColor.toHex())
                } else {
                    remove("received_bubble_$threadId")
                }
            }
            .apply()
        // Remove old "bubble" key if migrating
        if (prefs.contains("bubble_$threadId")) {
            // The legacy key is dropped only after own_bubble_ has been written, so getStyle never
            // loses its source color.
            prefs.edit().remove("bubble_$threadId").apply()
        }
    }

    /**
     * Get the style for a thread, or create a default one based on threadId hash
     */
    fun getOrCreateStyle(threadId: String): ConversationStyle {
        val saved = getStyle(threadId)
        if (saved != null) return saved

        // Generate a default style based on threadId hash
        val hash = threadId.hashCode() and 0x7FFFFFFF
        // Masking the sign bit keeps the index non-negative; for a hashCode of -5 the mask gives
        // 2147483643, and % 10 yields index 3, the "cyberpunk" preset.
        val preset = CHAT_THEME_PRESETS[hash % CHAT_THEME_PRESETS.size]

        // backgroundImageOpacity is not taken from the preset, so it gets the constructor default
        // of 0.3f.
        val defaultStyle = ConversationStyle(
            ownBubbleColor = preset.ownBubbleColor,
            receivedBubbleColor = preset.receivedBubbleColor,
            backgroundColor = preset.backgroundColor,
            bubbleShape = preset.bubbleShape,
            fontSize = preset.fontSize,
            backgroundPattern = preset.backgroundPattern,
            isPatternAnimated = preset.isPatternAnimated
        )
        // The generated style is saved, so later calls return it from getStyle instead of
        // recomputing it.
        setStyle(threadId, defaultStyle)
        return defaultStyle
    }

    // Legacy methods for backwards compatibility
    @Deprecated("Use getStyle() instead", ReplaceWith("getStyle(threadId)"))
    fun getColors(threadId: String): ConversationStyle? = getStyle(threadId)

    @Deprecated("Use setStyle() instead", ReplaceWith("setStyle(threadId, style)"))
    fun setColors(threadId: String, style: ConversationStyle) = setStyle(threadId, style)

    /**
     * Removes both the current and legacy color keys but not bg_image_, so the image path and file
     * survive; clearAll handles both.
     */
    fun clearColors(threadId: String) {
        prefs.edit()
            .remove("own_bubble_$threadId")
            .remove("bubble_$threadId")
            .remove("received_bubble_$threadId")
            .remove("bg_$threadId")
            .remove("bubble_shape_$threadId")
            .remove("font_size_$threadId")
            .remove("bg_pattern_$threadId")
            .remove("bg_image_opacity_$threadId")
            .remove("bg_pattern_animated_$threadId")
            .apply()
    }

    /**
     * Get background image path for a thread
     */
    fun getBackgroundImagePath(threadId: String): String? {
        val path = prefs.getString("bg_image_$threadId", null)
        // A stored path whose file is gone is reported as null, but the preference itself is left
        // in place.
        return path?.takeIf { File(it).exists() }
    }

    /**
     * Set background image for a thread by copying to local storage
     */
    fun setBackgroundImage(threadId: String, uri: Uri): String? {
        return try {
            // Each thread maps to one fixed file name, so setting a new image overwrites the
            // previous one.
            val bgDir = File(context.filesDir, "chat_backgrounds").apply { if (!exists()) mkdirs() }
            val destFile = File(bgDir, "bg_$threadId.jpg")

            context.contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(destFile).use { output -> input.copyTo(output) }
            }

            // The path is stored only after the copy finishes; any exception skips this and
            // returns null, leaving the old preference untouched.
            prefs.edit().putString("bg_image_$threadId", destFile.absolutePath).apply()
            destFile.absolutePath
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Clear background image for a thread
     */
    fun clearBackgroundImage(threadId: String) {
        val path = prefs.getString("bg_image_$threadId", null)
        if (path != null) {
            // A failed delete is ignored, and the preference is removed either way.
            try { File(path).delete() } catch (_: Exception) {}
        }
        prefs.edit().remove("bg_image_$threadId").apply()
    }

    /**
     * Clear all data for a thread
     */
    fun clearAll(threadId: String) {
        clearColors(threadId)
        clearBackgroundImage(threadId)
    }

    /**
     * Clear all conversation preferences
     */
    fun clearAllConversations() {
        try {
            val bgDir = File(context.filesDir, "chat_backgrounds")
            if (bgDir.exists()) {
                // listFiles returns null when the folder cannot be listed; only direct children
                // are deleted before the folder itself.
                bgDir.listFiles()?.forEach { it.delete() }
                bgDir.delete()
            }
        } catch (_: Exception) {}
        prefs.edit().clear().apply()
    }
}

/**
 * Produces #AARRGGBB, the layout getStyle's parseColor reads back; channels truncate, so
 * Color(0xFF00FFFF) gives "#FF00FFFF" and a 0.5 alpha gives 127, "7F".
 */
private fun Color.toHex(): String {
    return String.format(
        "#%02X%02X%02X%02X",
        (alpha * 255).toInt(),
        (red * 255).toInt(),
        (green * 255).toInt(),
        (blue * 255).toInt()
    )
}
