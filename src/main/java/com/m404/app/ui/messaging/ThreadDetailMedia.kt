package com.m404.app.ui.messaging

import androidx.lifecycle.viewModelScope
import com.m404.app.MarketplaceApp
import kotlinx.coroutines.launch

/**
 * The thread's media downloads: a message's media bytes, fetched once (then kept by the app's
 * MediaCacheManager) and decrypted with the user's key, as the sender's or the recipient's copy.
 */
suspend fun ThreadDetailViewModel.getMediaBytes(msg: DisplayMessage): ByteArray? {
    val mediaId = msg.mediaId ?: return null
    val cache = MarketplaceApp.instance.mediaCacheManager
    cache.get(mediaId)?.let { return it }
    val media = msg.media
    val isSender = msg.senderId == (state.value as? ThreadDetailViewModel.UiState.Content)?.currentUserId
    val bytes = mediaHandler.download(
        mediaId, media?.encryptionMode ?: "server", media?.encryptionMetadata, keyManager.getPrivateKey(), isSender,
    ) { progress -> _downloadProgress.value = _downloadProgress.value + (mediaId to progress) } ?: return null
    cache.put(mediaId, bytes)
    return bytes
}

/** Puts the media bytes of [msg] into mediaBytesCache, unless they are there already. */
fun ThreadDetailViewModel.requestMediaBytes(msg: DisplayMessage) {
    val mediaId = msg.mediaId ?: return
    if (mediaId in _mediaBytesCache.value) return
    viewModelScope.launch {
        val bytes = getMediaBytes(msg) ?: return@launch
        _mediaBytesCache.value = _mediaBytesCache.value + (mediaId to bytes)
    }
}
