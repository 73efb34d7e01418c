package com.m404.app.ui.messaging

import android.util.Base64
import androidx.lifecycle.viewModelScope
import com.m404.app.MarketplaceApp
import com.m404.app.crypto.NaClCrypto
import com.m404.app.data.api.MediaApi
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

/**
 * Puts the thumbnail of the medium [mediaId] into thumbnailBytesCache, unless it is there already:
 * an end-to-end thumbnail is decrypted with the user's key, as MediaGalleryViewModel.loadThumbnail does.
 */
fun ThreadDetailViewModel.requestThumbnailBytes(mediaId: String) {
    if (mediaId in _thumbnailBytesCache.value) return
    val media = (state.value as? ThreadDetailViewModel.UiState.Content)?.messages?.find { it.mediaId == mediaId }?.media
    viewModelScope.launch {
        val raw = MediaApi(MarketplaceApp.instance.httpClient).downloadThumbnail(mediaId).getOrNull() ?: return@launch
        val nonce = media?.encryptionMetadata?.thumbnailNonce
        val ephemeral = media?.encryptionMetadata?.thumbnailEphemeralPublicKey
        val privateKey = keyManager.getPrivateKey()
        val bytes = if (media?.encryptionMode == "e2e" && nonce != null && ephemeral != null && privateKey != null) {
            NaClCrypto.decryptBytesEphemeral(raw, Base64.decode(nonce, Base64.DEFAULT), Base64.decode(ephemeral, Base64.DEFAULT), privateKey) ?: raw
        } else raw
        _thumbnailBytesCache.value = _thumbnailBytesCache.value + (mediaId to bytes)
    }
}
