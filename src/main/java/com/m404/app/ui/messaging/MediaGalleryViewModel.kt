/*
 * Drives a thread's media gallery screen. initialize fetches the media counts and the first
 * gallery page together and publishes a UiState through a StateFlow. switchFilter, loadMore and
 * loadThumbnail each read the current Content, fetch from the API and publish an updated copy. All
 * three return early unless the state is Content, so they do nothing until initialize has
 * succeeded. Thumbnails are decrypted for e2e media and kept in the state's thumbnailCache, and a
 * guarded set stops duplicate downloads of one thumbnail.
 */
package com.m404.app.ui.messaging

import android.util.Base64
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.m404.app.MarketplaceApp
import com.m404.app.crypto.NaClCrypto
import com.m404.app.data.api.MediaApi
import com.m404.app.media.MediaHandler
import com.m404.app.data.api.ThreadApi
import com.m404.shared.model.MediaCountsResponse
import com.m404.shared.model.MediaGalleryItemDto
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class MediaGalleryViewModel : ViewModel() {

    private val app = MarketplaceApp.getInstance()
    private val api = ThreadApi(app.httpClient, app.apiCacheManager)
    private val mediaApi = MediaApi(app.httpClient)
    private val mediaHandler = MediaHandler(mediaApi)

    sealed class UiState {
        object Loading : UiState()
        // page is the last page already loaded, and hasMore says whether the server reported pages
        // after it.
        data class Content(
            val items: List<GalleryItem> = emptyList(),
            val counts: MediaCountsResponse = MediaCountsResponse(),
            val filter: String? = null, // null = all
            val page: Int = 1,
            val hasMore: Boolean = false,
            val isLoadingMore: Boolean = false,
            val thumbnailCache: Map<String, ByteArray> = emptyMap()
        ) : UiState()
        data class Error(val message: String) : UiState()
    }

    private val _state = MutableStateFlow<UiState>(UiState.Loading)
    val state: StateFlow<UiState> = _state

    /**
     * Stays empty until initialize runs; every later request reuses it.
     */
    private var threadId: String = ""
    /**
     * Holds the ids of thumbnails whose downloads are in flight; it is only touched inside
     * synchronized blocks.
     */
    private val thumbnailLoadingSet = mutableSetOf<String>()

    fun initialize(threadId: String) {
        this.threadId = threadId
        viewModelScope.launch {
            _state.value = UiState.Loading

            // Load counts + first page in parallel
            val countsDeferred = async { api.getMediaCounts(threadId) }
            // A null type asks for every media type, which matches Content's default null filter.
            val mediaDeferred = async { api.getMediaGallery(threadId, type = null, page = 1) }

            // Both requests are already running, so awaiting counts first does not delay the
            // gallery result.
            val countsResult = countsDeferred.await()
            val mediaResult = mediaDeferred.await()

            // A failed gallery request produces Error. A failed counts request falls back to
            // defaults.
            mediaResult.exceptionOrNull()?.let {
                _state.value = UiState.Error(it.message ?: "Failed to load media")
                return@launch
            }
            val counts = countsResult.getOrNull() ?: MediaCountsResponse()
            val items = mediaResult.getOrNull()?.media?.map { it.toGalleryItem() } ?: emptyList()
            // With currentPage 1 and lastPage 3, hasMore is true; missing pagination gives 1 < 1,
            // which is false.
            val hasMore = mediaResult.getOrNull()?.let {
                val page = it.pagination?.currentPage ?: 1
                val lastPage = it.pagination?.lastPage ?: 1
                page < lastPage
            } ?: false

            _state.value = UiState.Content(
                items = items,
                counts = counts,
                hasMore = hasMore
            )
        }
    }

    fun switchFilter(type: String?) {
        val current = _state.value as? UiState.Content ?: return
        viewModelScope.launch {
            // `current` was captured before this, so counts and thumbnailCache carry over. While
            // Loading is shown, loadMore and loadThumbnail return early.
            _state.value = UiState.Loading
            api.getMediaGallery(threadId, type = type, page = 1)
                .onSuccess { response ->
                    _state.value = current.copy(
                        items = response.media.map { it.toGalleryItem() },
                        filter = type,
                        page = 1,
                        hasMore = response.pagination?.let {
                            (it.currentPage) < it.lastPage
                        } ?: false,
                        isLoadingMore = false
                    )
                }
                .onFailure {
                    // A failed reload still switches to the chosen filter, showing an empty list
                    // rather than an Error state.
                    _state.value = current.copy(filter = type, items = emptyList(), page = 1, hasMore = false, isLoadingMore = false)
                }
        }
    }

    fun loadMore() {
        val current = _state.value as? UiState.Content ?: return
        // Skips the call when no pages remain or a page load is already marked as running.
        if (!current.hasMore || current.isLoadingMore) return

        // After page 2 has loaded, this requests page 3.
        val nextPage = current.page + 1
        viewModelScope.launch {
            _state.value = current.copy(isLoadingMore = true)
            api.getMediaGallery(threadId, type = current.filter, page = nextPage)
                .onSuccess { response ->
                    val updated = _state.value as? UiState.Content ?: return@onSuccess
                    // Drops the response if a filter switch or another page load changed the state
                    // meanwhile. For example, a page fetched for the old filter is never appended
                    // under the new one.
                    if (updated.filter != current.filter || updated.page != current.page) return@onSuccess
                    _state.value = updated.copy(
                        items = updated.items + response.media.map { it.toGalleryItem() },
                        page = nextPage,
                        hasMore = response.pagination?.let {
                            (it.currentPage) < it.lastPage
                        } ?: false,
                        isLoadingMore = false
                    )
                }
                .onFailure {
                    // Keeps the items and hasMore and only clears the flag, so a later loadMore
                    // can retry the same page.
                    val updated = _state.value as? UiState.Content ?: return@onFailure
                    _state.value = updated.copy(isLoadingMore = false)
                }
        }
    }

    fun loadThumbnail(mediaId: String) {
        val current = _state.value as? UiState.Content ?: return
        // An already cached thumbnail is never fetched again.
        if (current.thumbnailCache.containsKey(mediaId)) return

        synchronized(thumbnailLoadingSet) {
            // add returns false when a download for this id is already in flight.
            if (!thumbnailLoadingSet.add(mediaId)) return
        }

        // Looked up from the snapshot; if no item matches, the downloaded bytes are stored without
        // decryption.
        val item = current.items.find { it.media?.id == mediaId }

        viewModelScope.launch {
            mediaApi.downloadThumbnail(mediaId)
                .onSuccess { rawBytes ->
                    val meta = item?.media?.encryptionMetadata
                    // Decryption needs the thumbnail nonce, the thumbnail ephemeral key and the
                    // local private key. If any is missing, or decryption returns null, the raw
                    // bytes are cached as they are.
                    val data = if (item?.media?.encryptionMode == "e2e") {
                        val thumbNonce = meta?.thumbnailNonce
                        val thumbEph = meta?.thumbnailEphemeralPublicKey
                        val privateKey = app.e2eKeyManager.getPrivateKey()
                        if (thumbNonce != null && thumbEph != null && privateKey != null) {
                            NaClCrypto.decryptBytesEphemeral(
                                rawBytes,
                                Base64.decode(thumbNonce, Base64.DEFAULT),
                                Base64.decode(thumbEph, Base64.DEFAULT),
                                privateKey
                            ) ?: rawBytes
                        } else rawBytes
                    } else rawBytes

                    // Reads the state again so that thumbnails stored by concurrent loads are
                    // kept. If the state is no longer Content, this thumbnail is discarded.
                    val updated = _state.value as? UiState.Content ?: return@onSuccess
                    _state.value = updated.copy(
                        thumbnailCache = updated.thumbnailCache + (mediaId to data)
                    )
                }
            // Runs after both success and failure, so a failed or discarded thumbnail can be
            // requested again.
            synchronized(thumbnailLoadingSet) {
                thumbnailLoadingSet.remove(mediaId)
            }
        }
    }

    /** The full bytes of [item]'s media, decrypted with the user's key as its sender or recipient (then kept by the app's MediaCacheManager). */
    suspend fun mediaBytes(item: GalleryItem): ByteArray? {
        val media = item.media ?: return null
        // A cache hit returns without any download.
        app.mediaCacheManager.get(media.id)?.let { return it }
        val isSender = item.senderUsername == app.uiConfigManager.config.value?.user?.username
        // A null result is not cached, so a later call tries the download again.
        return mediaHandler.download(media.id, media.encryptionMode, media.encryptionMetadata, app.e2eKeyManager.getPrivateKey(), isSender)
            ?.also { app.mediaCacheManager.put(media.id, it) }
    }

    /**
     * Copies the message id, sender, media and creation time from the DTO.
     */
    private fun MediaGalleryItemDto.toGalleryItem(): GalleryItem {
        return GalleryItem(
            messageId = messageId,
            senderUsername = senderUsername,
            media = media,
            createdAt = createdAt
        )
    }
}
