/*
 * Holds the state of the thread list screen and runs the actions on its threads and bookmarks. On
 * creation, load() makes sure end-to-end keys exist, deriving them from the saved username and
 * password when it can. It then shows threads cached in secureStorage, marked as refreshing, and
 * fetches the list from ThreadApi. Each successful fetch is sorted, written back to the cache,
 * used to preload avatars and auto-archive old threads, and then handed to a background job that
 * fills previews. Thread actions call the server first and patch the Content list only on success,
 * and refresh() does nothing until one load has succeeded.
 */
package com.m404.app.ui.messaging

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import coil.Coil
import com.m404.app.MarketplaceApp
import com.m404.app.crypto.MessageCrypto
import com.m404.app.data.api.ThreadApi
import com.m404.app.data.cache.AvatarPreloader
import com.m404.app.data.local.MessagingPreferences
import com.m404.app.data.local.SortOrder
import com.m404.shared.model.BookmarkDto
import com.m404.shared.model.LastMessagePreviewDto
import com.m404.shared.model.ThreadDto
import com.m404.shared.model.ThreadListResponse
import com.m404.shared.model.UnifiedMessageDto
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * Every action is launched in viewModelScope, so work still running is cancelled when the
 * ViewModel is cleared.
 */
class UnifiedListViewModel : ViewModel() {

    companion object {
        private const val TAG = "UnifiedListViewModel"
        /**
         * Key under which the last fetched ThreadListResponse is stored as JSON; load() reads it
         * before calling the network.
         */
        private const val KEY_CACHED_THREADS = "cached_threads"
    }

    /**
     * The screen shows exactly one of these states; Content is changed through copy(), so
     * collectors of state receive a new value each time.
     */
    sealed class UiState {
        data object Loading : UiState()
        /**
         * isUnlocking is true while unlockKeys() derives keys; error carries the message of the
         * last failed unlock.
         */
        data class NoKeys(val isUnlocking: Boolean = false, val error: String? = null) : UiState()
        data class Error(val message: String) : UiState()
        /**
         * isRefreshing is true while cached items are shown and the fetch is still pending.
         * Bookmarks live inside Content, so replacing Content with a fresh instance, as load() and
         * refresh() do, empties them again.
         */
        data class Content(
            val items: List<ThreadDto>,
            val totalUnread: Int,
            val isRefreshing: Boolean = false,
            val bookmarks: List<BookmarkDto> = emptyList(),
            val isLoadingBookmarks: Boolean = false
        ) : UiState()
    }

    private val app = MarketplaceApp.instance
    internal val threadApi = ThreadApi(app.httpClient, app.apiCacheManager)
    internal val keyManager = app.e2eKeyManager
    private val sessionRecoveryManager = app.sessionRecoveryManager
    private val uiConfigManager = app.uiConfigManager
    private val secureStorage = app.secureStorage
    private val messagingPrefs = MessagingPreferences(app)

    /**
     * Reassigned on every sortThreads() call, so this initial read only matters until the first
     * sort.
     */
    private var currentSortOrder = messagingPrefs.getSortOrder()
    /**
     * Set only when load() gets a successful response; until then refresh() returns at once, so
     * after a failed first load only retry() fetches again.
     */
    private var initialLoadDone = false

    /**
     * ignoreUnknownKeys lets cached or server JSON with extra fields decode. coerceInputValues
     * makes nulls for non-null properties that have defaults, and unknown enum values, fall back
     * to those defaults.
     */
    private val threadsJson = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
    }

    private val _state = MutableStateFlow<UiState>(UiState.Loading)
    val state: StateFlow<UiState> = _state

    /**
     * Maps a thread id to its preview text; only the job started by decryptPreviews() writes to
     * it.
     */
    internal val _previews = MutableStateFlow<Map<String, String>>(emptyMap())
    val previews: StateFlow<Map<String, String>> = _previews.asStateFlow()

    /**
     * The running preview job, kept so that a newer thread list can cancel it.
     */
    private var previewJob: Job? = null

    init {
        load()
    }

    private fun load() {
        Log.d(TAG, "load() ENTERED")
        viewModelScope.launch {
            Log.d(TAG, "load() hasKeys=${keyManager.hasKeys()}")

            // Without keys, silent derivation is tried first; if it fails, NoKeys is shown and
            // nothing is fetched.
            if (!keyManager.hasKeys()) {
                val auto = attemptAutoKeyDerivation()
                Log.d(TAG, "load() autoKeyDerivation=$auto")
                if (!auto) {
                    _state.value = UiState.NoKeys()
                    return@launch
                }
            }

            val cached = secureStorage.get(KEY_CACHED_THREADS)
            Log.d(TAG, "cache: ${if (cached != null) "${cached.length} chars" else "null"}")
            // The cache is applied only while the state is still Loading, which is the case on the
            // first run. When load() runs again from Error (retry) or NoKeys (unlockKeys), the
            // cache is skipped and that state stays until the fetch ends. On failure the state
            // then becomes Error, since it is not Content.
            if (cached != null && _state.value is UiState.Loading) {
                try {
                    val cachedResponse = threadsJson.decodeFromString<ThreadListResponse>(cached)
                    val sorted = sortThreads(cachedResponse.threads)
                    val withLm = sorted.count { it.lastMessage != null }
                    Log.d(TAG, "cache parsed: ${sorted.size} threads, $withLm have lastMessage")
                    _state.value = UiState.Content(sorted, cachedResponse.totalUnread, isRefreshing = true)
                } catch (e: Exception) {
                    Log.d(TAG, "cache PARSE ERROR: ${e.message?.take(60)}")
                    Log.w(TAG, "Failed to parse cached threads", e)
                }
            }

            if (_state.value is UiState.Loading) {
                _state.value = UiState.Loading
            }

            Log.d(TAG, "calling threadApi.getThreads()...")
            // Unlike refresh(), no forceRefresh is passed here.
            threadApi.getThreads()
                .onSuccess { response ->
                    val sorted = sortThreads(response.threads)
                    val withLm = sorted.count { it.lastMessage != null }
                    val typeStats = sorted.groupBy { it.type }.mapValues { it.value.size }
                    Log.d(TAG, "API OK: ${sorted.size} threads, $withLm have lastMessage, types=$typeStats")
                    sorted.take(3).forEach { t ->
                        val lm = t.lastMessage
                        Log.d(TAG, "  t[${t.id.take(8)}] type=${t.type} lm=${lm != null}" +
                            " content=${lm?.content?.take(30)}" +
                            " cipher=${lm?.ciphertext?.take(20)}" +
                            " msgType=${lm?.messageType}")
                    }
                    // A fresh Content clears isRefreshing and also any bookmarks that were loaded.
                    _state.value = UiState.Content(
                        items = sorted,
                        totalUnread = response.totalUnread
                    )
                    initialLoadDone = true
                    // Order: cache the raw response, warm avatars, archive stale threads, then
                    // start preview decryption, which runs on in the background after this block
                    // returns.
                    persistThreads(response)
                    preloadAvatars(sorted)
                    autoArchiveIfNeeded(sorted)
                    decryptPreviews(sorted)
                }
                .onFailure { e ->
                    Log.d(TAG, "API FAIL: ${e::class.simpleName}: ${e.message?.take(80)}")
                    val current = _state.value
                    // When cached Content is on screen, a failed fetch keeps it and only clears
                    // the refreshing flag; otherwise the exception message or a fixed fallback
                    // text is shown as Error.
                    if (current !is UiState.Content) {
                        _state.value = UiState.Error(e.message ?: "Erreur de chargement")
                    } else {
                        _state.value = current.copy(isRefreshing = false)
                    }
                }
        }
    }

    fun refresh() {
        Log.d(TAG, "refresh() initialLoadDone=$initialLoadDone")
        if (!initialLoadDone) return
        viewModelScope.launch {
            if (!keyManager.hasKeys()) {
                val autoUnlocked = attemptAutoKeyDerivation()
                if (!autoUnlocked) {
                    _state.value = UiState.NoKeys()
                    return@launch
                }
            }

            // Snapshot taken before the request; on failure it is restored with isRefreshing
            // false.
            val current = _state.value
            if (current is UiState.Content) {
                _state.value = current.copy(isRefreshing = true)
            }

            threadApi.getThreads(forceRefresh = true)
                .onSuccess { response ->
                    val sorted = sortThreads(response.threads)
                    // Same follow-up steps as in load(); initialLoadDone is already true here, so
                    // it is not set again.
                    _state.value = UiState.Content(
                        items = sorted,
                        totalUnread = response.totalUnread
                    )
                    persistThreads(response)
                    preloadAvatars(sorted)
                    autoArchiveIfNeeded(sorted)
                    decryptPreviews(sorted)
                }
                .onFailure { e ->
                    if (current is UiState.Content) {
                        _state.value = current.copy(isRefreshing = false)
                    } else {
                        _state.value = UiState.Error(e.message ?: "Erreur de chargement")
                    }
                }
        }
    }

    // --- Thread action APIs ---

    fun archiveThread(threadId: String) {
        // Pattern shared by the thread actions: server call first, local change only on success. A
        // failure is dropped silently and leaves the list as it was.
        viewModelScope.launch {
            threadApi.archiveThread(threadId).onSuccess {
                updateThreadLocally(threadId) { it.copy(isArchived = true) }
            }
        }
    }

    fun unarchiveThread(threadId: String) {
        viewModelScope.launch {
            threadApi.unarchiveThread(threadId).onSuccess {
                updateThreadLocally(threadId) { it.copy(isArchived = false) }
            }
        }
    }

    /**
     * hours is forwarded as given, null included; locally only isMuted is stored, with no expiry.
     */
    fun muteThread(threadId: String, hours: Int? = null) {
        viewModelScope.launch {
            threadApi.muteThread(threadId, hours).onSuccess {
                updateThreadLocally(threadId) { it.copy(isMuted = true) }
            }
        }
    }

    fun unmuteThread(threadId: String) {
        viewModelScope.launch {
            threadApi.unmuteThread(threadId).onSuccess {
                updateThreadLocally(threadId) { it.copy(isMuted = false) }
            }
        }
    }

    fun pinThread(threadId: String) {
        viewModelScope.launch {
            threadApi.pinThread(threadId).onSuccess {
                // pinnedAt gets the current instant as an ISO-8601 string, which sortThreads
                // compares as a value when ordering pinned threads. resortThreads() then moves the
                // thread into the pinned group.
                updateThreadLocally(threadId) { it.copy(isPinned = true, pinnedAt = Instant.now().toString()) }
                resortThreads()
            }
        }
    }

    fun unpinThread(threadId: String) {
        viewModelScope.launch {
            threadApi.unpinThread(threadId).onSuccess {
                // With isPinned false and pinnedAt cleared, resorting puts the thread back among
                // unpinned threads.
                updateThreadLocally(threadId) { it.copy(isPinned = false, pinnedAt = null) }
                resortThreads()
            }
        }
    }

    fun setLabel(threadId: String, label: String?) {
        viewModelScope.launch {
            threadApi.setLabel(threadId, label).onSuccess {
                // A null label is sent to the server and stored locally as null.
                updateThreadLocally(threadId) { it.copy(label = label) }
            }
        }
    }

    fun deleteThread(threadId: String) {
        viewModelScope.launch {
            threadApi.deleteThread(threadId).onSuccess {
                // Only the item is removed; totalUnread keeps its old value until the next fetch.
                val current = _state.value as? UiState.Content ?: return@launch
                _state.value = current.copy(items = current.items.filter { it.id != threadId })
            }
        }
    }

    fun markAsRead(threadId: String) {
        viewModelScope.launch {
            threadApi.markThreadRead(threadId).onSuccess {
                // Only this thread's unreadCount is zeroed; totalUnread in Content is not lowered.
                updateThreadLocally(threadId) { it.copy(unreadCount = 0) }
            }
        }
    }

    // --- Bookmarks ---

    fun loadBookmarks() {
        // Does nothing unless Content is shown; this snapshot gets the loading flag.
        val current = _state.value as? UiState.Content ?: return
        viewModelScope.launch {
            _state.value = current.copy(isLoadingBookmarks = true)
            threadApi.getBookmarks().onSuccess { response ->
                (_state.value as? UiState.Content)?.let {
                    _state.value = it.copy(
                        bookmarks = response.bookmarks,
                        isLoadingBookmarks = false
                    )
                }
            }.onFailure {
                (_state.value as? UiState.Content)?.let {
                    _state.value = it.copy(isLoadingBookmarks = false)
                }
            }
        }
    }

    fun removeBookmark(bookmarkId: String) {
        viewModelScope.launch {
            threadApi.removeBookmark(bookmarkId).onSuccess {
                val current = _state.value as? UiState.Content ?: return@launch
                // Removes the bookmark locally only after the server accepts the removal.
                _state.value = current.copy(bookmarks = current.bookmarks.filter { it.id != bookmarkId })
            }
        }
    }

    // --- Key management ---

    private suspend fun attemptAutoKeyDerivation(): Boolean {
        // Both the username from the UI config and the saved password are needed; if either is
        // null or blank, the result is false and the key manager is never called.
        val username = uiConfigManager.config.value?.user?.username
        val password = sessionRecoveryManager.getPassword()
        if (username.isNullOrBlank() || password.isNullOrBlank()) return false

        return try {
            // Derivation runs on Dispatchers.Default, off the main thread.
            val result = withContext(Dispatchers.Default) {
                keyManager.deriveAndStoreKeys(username, password, threadApi)
            }
            result.isSuccess
        } catch (e: Exception) {
            Log.w(TAG, "Auto key derivation failed", e)
            false
        }
    }

    /**
     * No-op unless Content is shown; an id not in the list leaves it unchanged. Order is kept, so
     * callers that change sort fields must call resortThreads().
     */
    private fun updateThreadLocally(threadId: String, transform: (ThreadDto) -> ThreadDto) {
        val current = _state.value as? UiState.Content ?: return
        _state.value = current.copy(
            items = current.items.map { if (it.id == threadId) transform(it) else it }
        )
    }

    private fun resortThreads() {
        val current = _state.value as? UiState.Content ?: return
        val sorted = sortThreads(current.items)
        _state.value = current.copy(items = sorted)
    }

    fun unlockKeys(password: String) {
        // Without a username, NoKeys is shown with an error at once and no coroutine is launched.
        val username = app.uiConfigManager.config.value?.user?.username
        if (username.isNullOrBlank()) {
            _state.value = UiState.NoKeys(error = "Session expirée, reconnectez-vous")
            return
        }

        viewModelScope.launch {
            _state.value = UiState.NoKeys(isUnlocking = true)
            val result = withContext(Dispatchers.Default) {
                keyManager.deriveAndStoreKeys(username, password, threadApi)
            }
            // On success the whole load() runs again; it finds the keys and fetches the threads.
            if (result.isSuccess) {
                load()
            } else {
                _state.value = UiState.NoKeys(
                    error = result.exceptionOrNull()?.message ?: "Erreur de déverrouillage"
                )
            }
        }
    }

    fun retry() {
        // Re-runs the full load(), including the key check.
        load()
    }

    // --- Helpers ---

    private fun sortThreads(threads: List<ThreadDto>): List<ThreadDto> {
        // The preference is read again on each call, so a changed sort order applies at the next
        // fetch or resort.
        currentSortOrder = messagingPrefs.getSortOrder()
        val base = compareByDescending<ThreadDto> { it.isPinned }
            .thenByDescending { it.pinnedAt }
        // Pinned threads come first (true sorts above false when descending), then the newest
        // pinnedAt; a null pinnedAt sorts last. For UNREAD_FIRST, unread counts 0, 5, 2 become 5,
        // 2, 0, with ties broken by the newest lastMessageAt.
        return when (currentSortOrder) {
            SortOrder.LAST_MESSAGE -> threads.sortedWith(base.thenByDescending { it.lastMessageAt })
            SortOrder.UNREAD_FIRST -> threads.sortedWith(
                base.thenByDescending { it.unreadCount }.thenByDescending { it.lastMessageAt }
            )
        }
    }

    private fun autoArchiveIfNeeded(threads: List<ThreadDto>) {
        // If auto-archive is turned off, nothing is archived.
        if (!messagingPrefs.isAutoArchiveEnabled()) return
        val cutoffDays = messagingPrefs.getAutoArchiveDays()
        // Example: with 30 days configured, any thread whose last message is older than now minus
        // 30 days qualifies.
        val cutoff = Instant.now().minus(cutoffDays.toLong(), ChronoUnit.DAYS)
        // Archived and pinned threads are never considered, and threads without lastMessageAt are
        // skipped.
        threads.filter { !it.isArchived && !it.isPinned }.forEach { thread ->
            val lastMsg = thread.lastMessageAt ?: return@forEach
            try {
                // Each match fires its own archiveThread() request; a timestamp that does not
                // parse is swallowed, and that thread is left alone.
                if (Instant.parse(lastMsg).isBefore(cutoff)) {
                    archiveThread(thread.id)
                }
            } catch (_: Exception) {}
        }
    }

    private fun persistThreads(response: ThreadListResponse) {
        // Written on the IO dispatcher; a failure is only logged.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                secureStorage.put(
                    KEY_CACHED_THREADS,
                    threadsJson.encodeToString(ThreadListResponse.serializer(), response)
                )
            } catch (e: Exception) {
                Log.w(TAG, "Failed to persist threads", e)
            }
        }
    }

    private fun preloadAvatars(threads: List<ThreadDto>) {
        // Avatars are warmed in Coil's shared image loader within viewModelScope.
        val imageLoader = Coil.imageLoader(app)
        AvatarPreloader.preloadAvatars(app, imageLoader, threads, viewModelScope)
    }

    private fun decryptPreviews(threads: List<ThreadDto>) {
        // Without a user id no job starts, and previews already published remain.
        val currentUserId = app.uiConfigManager.config.value?.user?.id
        if (currentUserId == null) {
            Log.d(TAG, "decryptPreviews: currentUserId is NULL, aborting")
            return
        }
        // May be null; it is passed on unchanged to MessageCrypto.decrypt.
        val myPrivateKey = keyManager.getPrivateKey()
        val withLm = threads.count { it.lastMessage != null }
        Log.d(TAG, "decryptPreviews: userId=${currentUserId.take(8)}, hasPrivateKey=${myPrivateKey != null}, threads=${threads.size}")
        Log.d(TAG, "decryptPreviews: $withLm/${threads.size} threads have lastMessage")

        // Cancels decryption for an older list so that it does not keep running next to the new
        // one.
        previewJob?.cancel()
        previewJob = viewModelScope.launch(Dispatchers.Default) {
            threads.forEach { thread ->
                thread.lastMessage?.let { preview ->
                    val text = decryptSinglePreview(thread, preview, currentUserId, myPrivateKey)
                    // Checked after each decryption and before publishing, so a cancelled job adds
                    // no further previews.
                    ensureActive()
                    if (text != null) {
                        // update() merges atomically; entries for threads not in this list are
                        // kept.
                        _previews.update { it + (thread.id to text) }
                    }
                }
            }
        }
    }

    // Returns the preview text for a thread's last message, or null when nothing should be shown
    internal fun decryptSinglePreview(
        thread: ThreadDto,
        preview: LastMessagePreviewDto,
        currentUserId: String,
        myPrivateKey: ByteArray?
    ): String? {
        // Deleted messages get a fixed text before their type is looked at.
        if (preview.isDeleted) return "Message supprimé"

        // Non-text messages get a fixed label and are never decrypted; system messages get no
        // preview and unknown types a generic one.
        if (preview.messageType != "text") {
            return when (preview.messageType) {
                "system" -> null
                "file" -> "\ud83d\udcc4 Fichier"
                "audio" -> "\ud83c\udf99\ufe0f Audio"
                "image" -> "\ud83d\uddbc\ufe0f Image"
                "video" -> "\ud83c\udfa5 Vidéo"
                else -> "Message"
            }
        }

        // Rebuilds a full message from the preview so MessageCrypto can decrypt it;
        // encryptionVersion falls back to 2 when the preview lacks one.
        val message = UnifiedMessageDto(
            id = "",
            senderId = preview.senderId,
            senderUsername = preview.senderUsername,
            messageType = preview.messageType,
            encryptionVersion = preview.encryptionVersion ?: 2,
            ciphertext = preview.ciphertext,
            nonce = preview.nonce,
            ephemeralPublicKey = preview.ephemeralPublicKey,
            senderCiphertext = preview.senderCiphertext,
            senderNonce = preview.senderNonce,
            content = preview.content,
            isDeleted = false,
            createdAt = preview.createdAt
        )

        val result = try {
            // The thread id and the preview's keyEpochId are passed along with the user's key.
            MessageCrypto.decrypt(message, currentUserId, myPrivateKey, thread.id, preview.keyEpochId)
        } catch (e: Exception) {
            Log.d(TAG, "  decrypt EXCEPTION thread[${thread.id.take(8)}]: ${e.message?.take(60)}")
            return null
        }

        // All texts are cut to 150 characters; any other result is logged and gives no preview.
        return when (result) {
            is MessageCrypto.DecryptionResult.Success -> result.plaintext.take(150)
            is MessageCrypto.DecryptionResult.GroupE2E -> result.text.take(150)
            is MessageCrypto.DecryptionResult.ServerContent -> result.content.take(150)
            is MessageCrypto.DecryptionResult.Deleted -> "Message supprimé"
            else -> {
                Log.d(TAG, "  decrypt result=${result::class.simpleName} thread[${thread.id.take(8)}]")
                null
            }
        }
    }

    // --- Opening a bookmark ---

    /** The bookmark whose conversation the bookmarks list asked to open; the screen opens it and clears this. */
    internal val bookmarkToOpen = MutableStateFlow<BookmarkDto?>(null)

    /**
     * Only stores the bookmark; navigation happens where the screen observes bookmarkToOpen.
     */
    fun openBookmark(bookmark: BookmarkDto) {
        bookmarkToOpen.value = bookmark
    }
}
