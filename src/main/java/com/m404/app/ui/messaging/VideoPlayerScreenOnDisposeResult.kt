/*
 * Runs when the effect leaves composition. It releases the held player, if there is one, then
 * deletes each cache-directory file whose name starts with "video_play_".
 */
package com.m404.app.ui.messaging

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer

internal class VideoPlayerScreenOnDisposeResult(
    private val context: Context,
    private val playerState: MutableState<ExoPlayer?>,
) : DisposableEffectResult {
    override fun dispose() {
        playerState.value?.release()
        // listFiles returns null when the directory cannot be listed, and in that case nothing is
        // deleted.
        context.cacheDir.listFiles()
            ?.filter { it.name.startsWith("video_play_") }
            ?.forEach { it.delete() }
    }
}
