/*
 * Maps a thread to an encryption badge style made of an icon, a tint colour and an icon alpha.
 * There are three fixed levels, and the companion lookup picks one from the thread's encryption
 * mode string.
 */
package com.m404.app.ui.messaging.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import com.m404.shared.model.ThreadDto

sealed class EncryptionLevel(val icon: ImageVector, val color: Color, val iconAlpha: Float) {
    data object GroupE2E : EncryptionLevel(Icons.Outlined.Shield, Color(0xFF06B6D4), 0.8f)
    data object PrivateE2E : EncryptionLevel(Icons.Filled.Shield, Color(0xFF10B981), 0.8f)
    data object None : EncryptionLevel(Icons.Default.Warning, Color(0xFFF59E0B), 0.7f)

    companion object {
        fun from(thread: ThreadDto): EncryptionLevel? {
            // An unrecognised or missing mode gives null, meaning no badge, except on channels,
            // which fall back to None. For example, mode "x" on a channel yields None.
            return when (thread.encryptionMode) {
                "e2e_group" -> GroupE2E
                "e2e_pfs" -> PrivateE2E
                "none"    -> None
                else      -> if (thread.type == "channel") None else null
            }
        }
    }
}
