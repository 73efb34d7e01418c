/*
 * Drives one conversation screen through a single StateFlow of UiState. load fetches the thread
 * and the first page, turns each wire message into a DisplayMessage by decrypting it, and starts a
 * poller whose updates go through merge. Every text, embed and media send takes the same path:
 * refresh the group key epoch when needed, build an encrypted payload for the thread's mode, post
 * it, then reread the messages. Most other actions copy the Content state with one field changed
 * and do nothing while the state is Loading or Error. The internal fields are there so extension
 * functions in other files can handle media, typing and search.
 */
package com.m404.app.ui.messaging

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.m404.app.MarketplaceApp
import com.m404.app.R
import com.m404.app.audio.RecordingResult
import com.m404.app.crypto.GroupKeyManager
import com.m404.app.crypto.MessageCrypto
import com.m404.app.crypto.NaClCrypto
import com.m404.app.data.api.MediaApi
import com.m404.app.data.api.ThreadApi
import com.m404.app.data.polling.ThreadPoller
import com.m404.app.media.MediaHandler
import com.m404.shared.model.EditMessagePayload
import com.m404.shared.model.EmbedData
import com.m404.shared.model.LinkPreviewResponse
import com.m404.shared.model.SendMessagePayload
import com.m404.shared.model.ThreadDto
import com.m404.shared.model.UnifiedMessageDto
import com.m404.shared.model.UnifiedPollResponse
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

/**
 * One conversation: loads the thread and its messages, decrypts them with the user's E2E key,
 * encrypts what the user sends for the thread's encryption mode, and keeps the list current with
 * [ThreadPoller].
 */
class ThreadDetailViewModel : ViewModel() {
    /**
     * Loading lasts until load succeeds. Error follows a failed thread or message fetch. Content
     * holds everything the screen draws, and its searchIndex is -1 while no search result is
     * selected.
     */
    sealed class UiState {
        data object Loading : UiState()
        data class Error(val message: String) : UiState()
        data class Content(
            val thread: ThreadDto,
            val messages: List<DisplayMessage>,
            val currentUserId: String,
            val participants: List<Participant> = emptyList(),
            val otherParticipant: Participant? = null,
            val deleted: Boolean = false,
            val errorMessage: String? = null,
            val replyingTo: DisplayMessage? = null,
            val editingMessage: DisplayMessage? = null,
            val isSelectionMode: Boolean = false,
            val selectedMessageIds: Set<String> = emptySet(),
            val forwardThreads: List<ThreadDto>? = null,
            val notice: String? = null,
            val isSearchVisible: Boolean = false,
            val searchQuery: String = "",
            val searchResults: List<String> = emptyList(),
            val searchIndex: Int = -1,
            val pinnedMessages: List<DisplayMessage>? = null,
            val linkPreviews: Map<String, LinkPreviewResponse> = emptyMap(),
            val typingUsers: List<String> = emptyList(),
            val isOnline: Boolean = false,
            val lastSeenAt: String? = null,
        ) : UiState()
    }

    data class Participant(val id: String, val username: String, val displayName: String? = null)

    /**
     * A video ready for sendVideoMessage; a null durationSeconds is uploaded as 0.
     */
    data class PreparedVideo(
        val bytes: ByteArray,
        val thumbnail: ByteArray?,
        val durationSeconds: Int?,
        val width: Int,
        val height: Int,
        val mimeType: String,
    )

    private val app = MarketplaceApp.instance
    internal val api = ThreadApi(app.httpClient, app.apiCacheManager)
    internal val keyManager = app.e2eKeyManager
    internal val mediaHandler = MediaHandler(MediaApi(app.httpClient))
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Empty until load runs; the API calls and the group key lookups all use it, so every action
     * needs load first.
     */
    internal var threadId = ""
    /**
     * URLs already requested for a link preview; load clears it, so a reopened thread asks again.
     */
    private val requestedPreviews = mutableSetOf<String>()
    /**
     * The running poll; load, leaveThread and onCleared cancel it, so only one poller feeds merge.
     */
    private var pollJob: Job? = null
    /**
     * Time in milliseconds of the last typing signal, read and updated by the throttle in
     * onTyping.
     */
    internal var lastTypingSentAt = 0L

    internal val _state = MutableStateFlow<UiState>(UiState.Loading)
    val state: StateFlow<UiState> = _state
    internal val _isCompressingVideo = MutableStateFlow(false)
    val isCompressingVideo: StateFlow<Boolean> = _isCompressingVideo
    internal val _videoCompressionProgress = MutableStateFlow(0)
    val videoCompressionProgress: StateFlow<Int> = _videoCompressionProgress
    /**
     * Upload percentage for sendMediaMessage. It is set to 1 before the first callback and reset
     * to 0 once the upload returns, whether or not the upload succeeded.
     */
    private val _uploadProgress = MutableStateFlow(0)
    val uploadProgress: StateFlow<Int> = _uploadProgress
    /**
     * Download progress keyed by media id, filled by the progress callback in getMediaBytes.
     */
    internal val _downloadProgress = MutableStateFlow<Map<String, Int>>(emptyMap())
    val downloadProgress: StateFlow<Map<String, Int>> = _downloadProgress
    private val _batchUploadState = MutableStateFlow<BatchUploadState?>(null)
    val batchUploadState: StateFlow<BatchUploadState?> = _batchUploadState
    /**
     * Decrypted media and thumbnail bytes keyed by media id, filled by requestMediaBytes and
     * requestThumbnailBytes, which skip ids that are already present.
     */
    internal val _mediaBytesCache = MutableStateFlow<Map<String, ByteArray>>(emptyMap())
    val mediaBytesCache: StateFlow<Map<String, ByteArray>> = _mediaBytesCache
    internal val _thumbnailBytesCache = MutableStateFlow<Map<String, ByteArray>>(emptyMap())
    val thumbnailBytesCache: StateFlow<Map<String, ByteArray>> = _thumbnailBytesCache

    /**
     * Clearing the preview requests and cancelling the old poll first keeps a view model reused
     * for another thread from mixing the two.
     */
    fun load(threadId: String) {
        this.threadId = threadId
        requestedPreviews.clear()
        pollJob?.cancel()
        viewModelScope.launch {
            // For an e2e_group thread, currentEpochId is replaced by the value initGroupE2E
            // returns before the thread is stored, so the first sends and decryptions use that
            // epoch.
            val thread = api.getThread(threadId).getOrElse {
                _state.value = UiState.Error(it.message ?: "Erreur de chargement")
                return@launch
            }.thread.let { t -> if (t.encryptionMode == "e2e_group") t.copy(currentEpochId = initGroupE2E(t)) else t }
            // A failure here also ends in Error, even though the thread itself loaded.
            val page = api.getMessages(threadId).getOrElse {
                _state.value = UiState.Error(it.message ?: "Erreur de chargement")
                return@launch
            }
            // The id is empty when the UI config has no user.
            val userId = app.uiConfigManager.config.value?.user?.id.orEmpty()
            val other = thread.otherParticipant?.let { Participant(it.id, it.username) }
            // participants holds only the other participant, or nothing when the thread has none.
            _state.value = UiState.Content(
                thread = thread,
                messages = quoted(page.messages.map { display(it) }),
                currentUserId = userId,
                participants = listOfNotNull(other),
                otherParticipant = other,
                isOnline = thread.otherParticipant?.isOnline == true,
                lastSeenAt = thread.otherParticipant?.lastSeenAt,
            )
            // The thread is marked read only after Content is set. Polling then starts from this
            // page's serverTime.
            markThreadRead()
            pollJob = ThreadPoller(api).pollSingle(threadId, page.serverTime, viewModelScope, ::merge) {}
        }
    }

    /** New messages are appended; edited ones (text, reactions, deletion) replace their copy. */
    private fun merge(response: UnifiedPollResponse, keysLoaded: Boolean = false) {
        // Typing names update on every poll, including polls with no messages, because this runs
        // before the empty check.
        showTyping(response)
        val current = _state.value as? UiState.Content ?: return
        // New and edited messages are keyed by id. If an id appears in both lists, the edited copy
        // wins, because associateBy keeps the last entry.
        val updates = (response.messages + response.editedMessages).associateBy { it.id }
        if (updates.isEmpty()) return
        // A message sealed with a group key epoch this device does not hold yet (after a rotation): load the keys first.
        if (!keysLoaded && current.thread.encryptionMode == "e2e_group" &&
            updates.values.any { m -> m.keyEpochId?.let { GroupKeyManager.getEpochKey(threadId, it) == null } == true }) {
            // The retry passes keysLoaded = true, so it goes straight to merging even if a key is
            // still missing and cannot loop.
            viewModelScope.launch { updateEpochIfChanged(current); merge(response, keysLoaded = true) }
            return
        }
        // An edited message replaces its copy in place and keeps its position. An edit for a
        // message that is not in the list is dropped, since only response.messages can be
        // appended.
        val kept = current.messages.map { m -> updates[m.id]?.let { display(it) } ?: m }
        val known = kept.map { it.id }.toSet()
        // New messages are appended after the existing ones, in the order the server sent them.
        // Ids already shown are skipped, so a repeated poll adds no duplicates.
        val added = response.messages.filter { it.id !in known }.map { display(it) }
        // quoted runs over the whole list again, so a new reply can quote an older message and an
        // edit reaches every reply that quotes it.
        _state.value = current.copy(messages = quoted(kept + added))
    }

    /**
     * Decryption uses the user's id, the private key, the thread id and the message's key epoch;
     * any result kind not listed here gives null content.
     */
    private fun display(m: UnifiedMessageDto): DisplayMessage {
        val userId = app.uiConfigManager.config.value?.user?.id.orEmpty()
        val text = when (val r = MessageCrypto.decrypt(m, userId, keyManager.getPrivateKey(), threadId, m.keyEpochId)) {
            is MessageCrypto.DecryptionResult.Success -> r.plaintext
            is MessageCrypto.DecryptionResult.ServerContent -> r.content
            is MessageCrypto.DecryptionResult.GroupE2E -> r.text
            is MessageCrypto.DecryptionResult.LegacyV1 -> r.label
            is MessageCrypto.DecryptionResult.Deleted -> app.getString(R.string.thread_message_deleted)
            else -> null
        }
        // An embed's decrypted text is EmbedData JSON, and its title becomes the content. For
        // example, an embed titled "Lamp" shows "Lamp". JSON that does not parse leaves embedData
        // null and shows the raw text.
        val embed = if (m.messageType == "embed" && text != null) {
            runCatching { json.decodeFromString(EmbedData.serializer(), text) }.getOrNull()
        } else null
        return DisplayMessage(
            id = m.id, senderId = m.senderId, senderUsername = m.senderUsername,
            content = embed?.title ?: text, messageType = m.messageType, mediaId = m.mediaId, media = m.media,
            readAt = m.readAt, createdAt = m.createdAt, isDeleted = m.isDeleted, mentions = m.mentions,
            replyToId = m.replyToId, replyToUsername = m.replyTo?.senderUsername, replyToContent = m.replyTo?.content,
            forwardedFromUsername = m.forwardedFromUsername, isEdited = m.isEdited, isPinned = m.isPinned,
            deliveredAt = m.deliveredAt, reactions = m.reactions, embedData = embed,
        )
    }

    /** A reply quotes its original as this device decrypted it (the server holds only ciphertext). */
    private fun quoted(list: List<DisplayMessage>): List<DisplayMessage> {
        // Only originals in the same list are used. A reply whose original is not loaded keeps the
        // replyTo fields the server sent.
        val byId = list.associateBy { it.id }
        return list.map { m ->
            val original = m.replyToId?.let { byId[it] } ?: return@map m
            m.copy(replyToUsername = original.senderUsername, replyToContent = original.content)
        }
    }

    /** The payload for [text] in the thread's encryption mode; throws when a key is missing. */
    private suspend fun encrypt(text: String, thread: ThreadDto, mediaId: String? = null, messageType: String? = null): SendMessagePayload =
        when (thread.encryptionMode) {
            "e2e_pfs" -> {
                // For e2e_pfs, the recipient's key comes from the thread when present and is
                // fetched otherwise. A missing participant, missing key or failed fetch throws,
                // and send turns that into errorMessage.
                val other = thread.otherParticipant ?: throw Exception("Destinataire inconnu")
                val recipientKey = other.publicKey ?: api.getUserPublicKey(other.id).getOrThrow().publicKey
                    ?: throw Exception("Clé du destinataire indisponible")
                val myKey = keyManager.getPrivateKey() ?: throw Exception("Clé privée indisponible")
                MessageCrypto.encryptForRecipient(text, NaClCrypto.fromBase64(recipientKey), myKey, mediaId, messageType)
            }
            "e2e_group" -> {
                // For e2e_group, both currentEpochId and that epoch's key from GroupKeyManager are
                // required. mediaId and messageType are set on the payload after encryption.
                val epochId = thread.currentEpochId ?: throw Exception("Epoch de groupe indisponible")
                val key = GroupKeyManager.getEpochKey(thread.id, epochId) ?: throw Exception("Clé de groupe indisponible")
                MessageCrypto.encryptForGroup(text, key, epochId).copy(mediaId = mediaId, messageType = messageType)
            }
            else -> MessageCrypto.prepareServerMessage(text, mediaId, messageType)
        }

    /**
     * The state is read once before launching; if it is not Content, nothing is sent.
     */
    private fun send(build: suspend (ThreadDto) -> SendMessagePayload) {
        val current = _state.value as? UiState.Content ?: return
        viewModelScope.launch {
            // A group sends under the latest key epoch (a rotation may have come since the thread was opened).
            if (current.thread.encryptionMode == "e2e_group") updateEpochIfChanged(current)
            // The thread is read again after the epoch update, falling back to the copy taken at
            // launch if the state is no longer Content.
            val thread = (_state.value as? UiState.Content)?.thread ?: current.thread
            // Anything build throws (a missing key or a failed upload) and any send failure become
            // errorMessage. Success rereads the messages.
            runCatching { api.sendMessage(threadId, build(thread)).getOrThrow() }
                .onSuccess { refresh() }
                .onFailure { e -> (_state.value as? UiState.Content)?.let { _state.value = it.copy(errorMessage = e.message) } }
        }
    }

    /** Reads the thread's messages again (after the user's own change), keeping the poller running. */
    private suspend fun refresh() {
        // A failed fetch leaves the list and any errorMessage as they were; only a successful
        // fetch clears errorMessage.
        val page = api.getMessages(threadId).getOrNull() ?: return
        val current = _state.value as? UiState.Content ?: return
        _state.value = current.copy(messages = quoted(page.messages.map { display(it) }), errorMessage = null)
    }

    /** Sends [text]: as a reply while one is set, as the new text of the message being edited while editing. */
    fun sendMessage(text: String) {
        // The reply and edit targets are cleared before sending, so the input bar resets even if
        // the send fails later.
        val current = _state.value as? UiState.Content ?: return
        val editing = current.editingMessage
        _state.value = current.copy(replyingTo = null, editingMessage = null)
        // While editing, the text replaces the edited message and any reply target is ignored.
        if (editing != null) return editMessage(editing.id, text)
        // replyTo is taken from current, the state before the clearing copy, which is why the
        // reply target survives.
        val replyTo = current.replyingTo?.id
        send { encrypt(text, it).copy(replyToId = replyTo) }
    }

    /**
     * Reply and edit are exclusive: setting one clears the other, here and in setEditing.
     */
    fun setReplyingTo(message: DisplayMessage?) {
        (_state.value as? UiState.Content)?.let { _state.value = it.copy(replyingTo = message, editingMessage = null) }
    }

    fun setEditing(message: DisplayMessage?) {
        (_state.value as? UiState.Content)?.let { _state.value = it.copy(editingMessage = message, replyingTo = null) }
    }

    /** The edit is encrypted as a new message would be; the server keeps the message's id and marks it edited. */
    fun editMessage(messageId: String, text: String) {
        // Uses current.thread as it was at call time; no epoch update runs before encrypting.
        val current = _state.value as? UiState.Content ?: return
        viewModelScope.launch {
            runCatching {
                val p = encrypt(text, current.thread)
                // Only the encryption fields and plain content go into EditMessagePayload; the
                // payload's replyToId, mediaId and type are left out.
                api.editMessage(threadId, messageId, EditMessagePayload(
                    p.ciphertext, p.nonce, p.ephemeralPublicKey, p.senderCiphertext, p.senderNonce, p.keyEpochId, p.content,
                )).getOrThrow()
            }.onSuccess { refresh() }
                .onFailure { e -> (_state.value as? UiState.Content)?.let { _state.value = it.copy(errorMessage = e.message) } }
        }
    }

    /**
     * The EmbedData JSON is encrypted as the text, and both type and messageType are set to embed
     * so that display parses it back.
     */
    fun sendEmbed(embed: EmbedData) =
        send { encrypt(Json.encodeToString(EmbedData.serializer(), embed), it).copy(type = "embed", messageType = "embed") }

    fun sendMediaMessage(bytes: ByteArray, fileName: String, mediaType: String, mimeType: String, thumbnail: ByteArray? = null, caption: String? = null) = send { thread ->
        val other = thread.otherParticipant?.publicKey?.let { NaClCrypto.fromBase64(it) }
        // Only e2e_pfs uploads media end to end; e2e_group and every other mode upload in server
        // mode.
        val mode = if (thread.encryptionMode == "e2e_pfs") "e2e" else "server"
        _uploadProgress.value = 1
        val uploaded = mediaHandler.upload(bytes, fileName, mediaType, mimeType, mode, other, keyManager.getPrivateKey()) {
            _uploadProgress.value = it
        }
        _uploadProgress.value = 0
        // The caption, or empty text, is encrypted together with the new media id. getOrThrow
        // turns a failed upload into send's errorMessage.
        encrypt(caption.orEmpty(), thread, uploaded.getOrThrow().mediaId, mediaType)
    }

    fun toggleReaction(messageId: String, emoji: String) {
        // Reaction, delete, pin and unpin reread the messages only on success; a failure sets no
        // notice or error.
        viewModelScope.launch { api.toggleReaction(threadId, messageId, emoji).onSuccess { refresh() } }
    }

    fun deleteMessage(messageId: String) {
        viewModelScope.launch { api.deleteMessage(threadId, messageId).onSuccess { refresh() } }
    }

    fun pinMessage(messageId: String) {
        viewModelScope.launch { api.pinMessage(threadId, messageId).onSuccess { refresh() } }
    }

    fun unpinMessage(messageId: String) {
        viewModelScope.launch { api.unpinMessage(threadId, messageId).onSuccess { refresh() } }
    }

    /** The conversation's pinned messages, as this device decrypts them; a failure is the user's notice. */
    fun loadPinnedMessages() {
        (_state.value as? UiState.Content)?.let { _state.value = it.copy(pinnedMessages = null) }
        viewModelScope.launch {
            val pinned = api.getPinnedMessages(threadId, forceRefresh = true)
            (_state.value as? UiState.Content)?.let {
                // pinnedMessages stays null while loading. A failure gives an empty list and sets
                // notice to the error message, keeping the old notice when the error has none.
                _state.value = it.copy(
                    pinnedMessages = pinned.getOrNull()?.messages.orEmpty().map { m -> display(m) },
                    notice = pinned.exceptionOrNull()?.message ?: it.notice
                )
            }
        }
    }

    /** Bookmarks the message; the user reads the notice, the conversations list shows the bookmark. */
    fun addBookmark(messageId: String) {
        viewModelScope.launch {
            val done = api.addBookmark(threadId, messageId)
            (_state.value as? UiState.Content)?.let {
                // On failure, the notice is the exception's message, which may be null and then
                // shows nothing.
                _state.value = it.copy(notice = if (done.isSuccess) app.getString(R.string.thread_bookmark_added) else done.exceptionOrNull()?.message)
            }
        }
    }

    /** Asks the server once for [url]'s preview; a link it has none for shows no card. */
    fun fetchLinkPreview(url: String) {
        // add returns false for a URL already requested, so each URL is fetched at most once per
        // load, even if the first fetch failed.
        if (!requestedPreviews.add(url)) return
        viewModelScope.launch {
            // A preview with a null or blank title is dropped, so that link gets no card.
            val preview = api.getLinkPreview(url).getOrNull()?.takeIf { !it.title.isNullOrBlank() } ?: return@launch
            (_state.value as? UiState.Content)?.let { _state.value = it.copy(linkPreviews = it.linkPreviews + (url to preview)) }
        }
    }

    fun clearNotice() {
        (_state.value as? UiState.Content)?.let { _state.value = it.copy(notice = null) }
    }

    fun enterSelectionMode(messageId: String) {
        (_state.value as? UiState.Content)?.let { _state.value = it.copy(isSelectionMode = true, selectedMessageIds = setOf(messageId)) }
    }

    /** A tap in selection mode adds or removes the message; the last one removed ends selection mode. */
    fun toggleMessageSelection(messageId: String) {
        val current = _state.value as? UiState.Content ?: return
        // For example, with {a, b} selected, tapping b leaves {a}; tapping a then leaves {}, which
        // ends selection mode.
        val ids = if (messageId in current.selectedMessageIds) current.selectedMessageIds - messageId else current.selectedMessageIds + messageId
        _state.value = current.copy(selectedMessageIds = ids, isSelectionMode = ids.isNotEmpty())
    }

    fun exitSelectionMode() {
        (_state.value as? UiState.Content)?.let { _state.value = it.copy(isSelectionMode = false, selectedMessageIds = emptySet()) }
    }

    /** The user's other conversations, for forwarding a message. */
    fun loadForwardThreads() {
        viewModelScope.launch {
            // Lists every conversation of the user except this one, requested with forceRefresh.
            val threads = api.getThreads(forceRefresh = true).getOrNull()?.threads.orEmpty().filter { it.id != threadId }
            (_state.value as? UiState.Content)?.let { _state.value = it.copy(forwardThreads = threads) }
        }
    }

    /** Sends [message]'s text into [target], encrypted for that conversation. */
    fun forwardMessage(message: DisplayMessage, target: ThreadDto) {
        // A message with null content is not forwarded. Only its text is sent, without a media id.
        val text = message.content ?: return
        viewModelScope.launch {
            val done = runCatching {
                // The target thread is fetched first, so its own encryption mode and keys apply.
                // Either failure ends in a notice with the error; success closes the forward list
                // with a confirmation.
                val thread = api.getThread(target.id).getOrThrow().thread
                api.sendMessage(target.id, encrypt(text, thread)).getOrThrow()
            }
            (_state.value as? UiState.Content)?.let {
                _state.value = it.copy(forwardThreads = null, notice = if (done.isSuccess) app.getString(R.string.thread_forwarded) else done.exceptionOrNull()?.message)
            }
        }
    }

    /** Mutes or unmutes the conversation's notifications for this user; the menu then shows the other choice. */
    fun toggleMute() {
        val current = _state.value as? UiState.Content ?: return
        viewModelScope.launch {
            // After muting or unmuting, the thread is fetched again so isMuted comes from the
            // server. A failure of either call becomes the notice, and the thread is left
            // unchanged.
            val done = if (current.thread.isMuted) api.unmuteThread(threadId) else api.muteThread(threadId)
            val thread = done.mapCatching { api.getThread(threadId).getOrThrow().thread }
            (_state.value as? UiState.Content)?.let { now ->
                _state.value = thread.fold({ now.copy(thread = it) }, { now.copy(notice = it.message) })
            }
        }
    }

    fun openSearch() {
        (_state.value as? UiState.Content)?.let { _state.value = it.copy(isSearchVisible = true) }
    }

    /**
     * Searches the conversation on this device (the server holds only ciphertext): the ids of the
     * messages whose decrypted text holds [query], ignoring case; the newest one is selected first.
     */
    fun performSearch(query: String) {
        val current = _state.value as? UiState.Content ?: return
        // For example, the query " lamp " is trimmed to "lamp"; three matches give searchIndex 2,
        // the last in list order. A blank query gives no results and index -1.
        val results = if (query.isBlank()) emptyList() else current.messages
            .filter { !it.isDeleted && it.content?.contains(query.trim(), ignoreCase = true) == true }
            .map { it.id }
        _state.value = current.copy(searchQuery = query, searchResults = results, searchIndex = results.size - 1)
    }

    /** Steps to the older result (wrapping around to the newest). */
    fun searchPrev() {
        val current = _state.value as? UiState.Content ?: return
        if (current.searchResults.isEmpty()) return
        val size = current.searchResults.size
        // Adding size before the modulo keeps the index from going negative: from 0 with 3
        // results, (0 - 1 + 3) % 3 = 2.
        _state.value = current.copy(searchIndex = (current.searchIndex - 1 + size) % size)
    }

    /** Steps to the newer result (wrapping around to the oldest). */
    fun searchNext() {
        val current = _state.value as? UiState.Content ?: return
        if (current.searchResults.isEmpty()) return
        // From the last result it wraps to the first: from 2 with 3 results, (2 + 1) % 3 = 0.
        _state.value = current.copy(searchIndex = (current.searchIndex + 1) % current.searchResults.size)
    }

    fun clearSearch() {
        (_state.value as? UiState.Content)?.let {
            // Resets the index to -1, the same value performSearch sets for an empty result.
            _state.value = it.copy(isSearchVisible = false, searchQuery = "", searchResults = emptyList(), searchIndex = -1)
        }
    }

    fun leaveThread() {
        viewModelScope.launch {
            // Polling stops and deleted is set only when the server deletes the thread; a failure
            // changes nothing on screen.
            api.deleteThread(threadId).onSuccess {
                pollJob?.cancel()
                (_state.value as? UiState.Content)?.let { _state.value = it.copy(deleted = true) }
            }
        }
    }

    /** Blocking a one-to-one conversation mutes it for good and archives it. */
    fun blockUser() {
        viewModelScope.launch {
            // The mute result is not checked; leaveThread runs only after a successful archive.
            api.muteThread(threadId)
            api.archiveThread(threadId).onSuccess { leaveThread() }
        }
    }

    override fun onCleared() {
        // Stops the poller when the view model is cleared.
        pollJob?.cancel()
    }

    /** Sends a recorded voice message through the voice upload, with its length and format, encrypted as the thread's other media. */
    fun sendVoiceMessage(recording: RecordingResult) = send { thread ->
        val other = thread.otherParticipant?.publicKey?.let { NaClCrypto.fromBase64(it) }
        // Uses the same mode rule as sendMediaMessage. The voice message carries empty text with
        // messageType audio, and uploadProgress is not updated.
        val mode = if (thread.encryptionMode == "e2e_pfs") "e2e" else "server"
        val uploaded = mediaHandler.uploadVoice(
            recording.audioBytes, recording.durationSeconds, mode, other, keyManager.getPrivateKey(), recording.mimeType,
        )
        encrypt("", thread, uploaded.getOrThrow().mediaId, "audio")
    }

    /** Sends a staged video through the video upload, with its thumbnail, length and size. */
    fun sendVideoMessage(video: PreparedVideo) = send { thread ->
        val other = thread.otherParticipant?.publicKey?.let { NaClCrypto.fromBase64(it) }
        // The video message likewise carries empty text, here with messageType video; a missing
        // duration is uploaded as 0.
        val mode = if (thread.encryptionMode == "e2e_pfs") "e2e" else "server"
        val uploaded = mediaHandler.uploadVideo(
            video.bytes, video.thumbnail, video.durationSeconds ?: 0, video.width, video.height, video.mimeType,
            mode, other, keyManager.getPrivateKey(),
        )
        encrypt("", thread, uploaded.getOrThrow().mediaId, "video")
    }
}
