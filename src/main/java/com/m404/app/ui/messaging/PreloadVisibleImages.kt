/*
 * Downloads media bytes for the given messages concurrently and adds each result to the shared
 * media cache, keyed by media id.
 */
package com.m404.app.ui.messaging

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope

fun ThreadDetailViewModel.preloadVisibleImages(imagesToPreload: List<DisplayMessage>) {
    viewModelScope.launch {
        // A failed download must not cancel the others
        supervisorScope {
            val jobs = imagesToPreload.map { msg ->
                async {
                    val bytes = getMediaBytes(msg)
                    // Nothing is cached unless both the bytes and a media id are present.
                    if (bytes != null && msg.mediaId != null) {
                        _mediaBytesCache.value = _mediaBytesCache.value + (msg.mediaId to bytes)
                    }
                }
            }
            // Holds the launched job open until every download finishes.
            jobs.awaitAll()
        }
    }
}
