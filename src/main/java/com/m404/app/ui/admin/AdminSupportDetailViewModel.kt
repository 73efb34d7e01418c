/*
 * Runs an admin screen for one support conversation whose messages are encrypted. It first decides
 * whether the admin key is already unlocked in memory, must be unlocked with a passphrase, or must
 * be created, and only then fetches and decrypts the messages. It keeps the list current by
 * polling. All screen data goes through one StateFlow of UiState, and each action writes a copied
 * or new variant. load must be called first, because every fetch, send, close and reopen returns
 * early while currentTicketId is null. A successful fetch records the server time cursor and
 * restarts the single polling job, which onCleared cancels.
 */
package com.m404.app.ui.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.m404.app.MarketplaceApp
import com.m404.app.crypto.AdminSupportKeyManager
import com.m404.app.crypto.NaClCrypto
import com.m404.shared.api.AdminSupportApi
import com.m404.shared.model.AddMessageRequest
import com.m404.shared.model.AdminMessageDto
import com.m404.shared.model.TicketDetailDto
import com.m404.shared.network.PlatformHttpClient

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AdminSupportDetailViewModel : ViewModel() {

    /**
     * Built from the application's shared HTTP client; the cast throws ClassCastException when the
     * view model is created if that client is not a PlatformHttpClient.
     */
    val api = AdminSupportApi(
        MarketplaceApp.getInstance().httpClient as PlatformHttpClient
    )

    /**
     * Normal progression is Loading, then NeedSetup or NeedUnlock, then Content; Error appears
     * only when the key lookup fails or the first fetch fails while still Loading.
     */
    sealed class UiState {
        data object Loading : UiState()
        data class NeedSetup(
            val passphrase: String = "",
            val passphraseConfirm: String = "",
            val isProcessing: Boolean = false,
            val error: String? = null
        ) : UiState()
        data class NeedUnlock(
            val passphrase: String = "",
            val isProcessing: Boolean = false,
            val error: String? = null
        ) : UiState()
        data class Content(
            val ticket: TicketDetailDto,
            val messages: List<AdminDecryptedMessage>,
            val userPublicKey: String? = null,
            val newMessage: String = "",
            val isSending: Boolean = false,
            val error: String? = null
        ) : UiState()
        data class Error(val message: String) : UiState()
    }

    private val _state = MutableStateFlow<UiState>(UiState.Loading)
    val state: StateFlow<UiState> = _state

    private var currentTicketId: String? = null
    /**
     * Cursor passed to poll; it is set by each fetch and by each poll that returns messages, and
     * while it is blank the poll loop skips its request.
     */
    private var serverTime: String = ""
    /**
     * Holds at most one polling coroutine; startPolling cancels the previous one before replacing
     * it.
     */
    private var pollJob: Job? = null

    fun load(ticketId: String) {
        currentTicketId = ticketId
        viewModelScope.launch {
            // Set inside the coroutine, so the reset to Loading and the key check run in order on
            // the same coroutine.
            _state.value = UiState.Loading
            checkKeyState()
        }
    }

    private suspend fun checkKeyState() {
        // Check if key is in memory
        if (AdminSupportKeyManager.isUnlocked) {
            // An already unlocked key skips the server lookup entirely and goes straight to
            // Content.
            fetchMessages()
            return
        }

        // Check server to see if admin has a key
        api.getAdminKey().fold(
            onSuccess = { status ->
                if (status.hasKey) {
                    _state.value = UiState.NeedUnlock()
                } else {
                    _state.value = UiState.NeedSetup()
                }
            },
            onFailure = { e ->
                _state.value = UiState.Error(e.message ?: "Erreur inconnue")
            }
        )
    }

    fun setSetupPassphrase(value: String) {
        _state.update { s ->
            if (s is UiState.NeedSetup) s.copy(passphrase = value) else s
        }
    }

    fun setSetupPassphraseConfirm(value: String) {
        _state.update { s ->
            if (s is UiState.NeedSetup) s.copy(passphraseConfirm = value) else s
        }
    }

    fun setupKey() {
        val s = _state.value as? UiState.NeedSetup ?: return
        // Checked in order: for example "abc123" fails on length before the confirmation is
        // compared, and an 8-character passphrase with a different confirmation gets the mismatch
        // message.
        if (s.passphrase.length < 8) {
            _state.value = s.copy(error = "Minimum 8 caracteres")
            return
        }
        if (s.passphrase != s.passphraseConfirm) {
            _state.value = s.copy(error = "Les mots de passe ne correspondent pas")
            return
        }

        viewModelScope.launch {
            _state.value = s.copy(isProcessing = true, error = null)
            // The key work runs on Dispatchers.Default so it stays off the main thread; its Result
            // then decides between loading messages and showing the error.
            withContext(Dispatchers.Default) {
                AdminSupportKeyManager.setupNewKey(s.passphrase, api)
            }.fold(
                onSuccess = { fetchMessages() },
                onFailure = { e ->
                    _state.value = s.copy(isProcessing = false, error = e.message)
                }
            )
        }
    }

    fun setUnlockPassphrase(value: String) {
        _state.update { s ->
            if (s is UiState.NeedUnlock) s.copy(passphrase = value) else s
        }
    }

    fun unlock() {
        val s = _state.value as? UiState.NeedUnlock ?: return
        // A blank passphrase is ignored without any error message.
        if (s.passphrase.isBlank()) return

        viewModelScope.launch {
            _state.value = s.copy(isProcessing = true, error = null)
            withContext(Dispatchers.Default) {
                AdminSupportKeyManager.unlock(s.passphrase, api)
            }.fold(
                onSuccess = { fetchMessages() },
                onFailure = { e ->
                    _state.value = s.copy(isProcessing = false, error = e.message)
                }
            )
        }
    }

    fun setNewMessage(text: String) {
        _state.update { s ->
            if (s is UiState.Content) s.copy(newMessage = text) else s
        }
    }

    fun sendMessage() {
        val s = _state.value as? UiState.Content ?: return
        val ticketId = currentTicketId ?: return
        // Trimming means "  hi  " is sent as "hi", and a draft of only spaces is not sent.
        val text = s.newMessage.trim()
        if (text.isBlank()) return

        val userPubKey = s.userPublicKey
        if (userPubKey == null) {
            _state.value = s.copy(error = "Cle publique utilisateur non disponible")
            return
        }

        viewModelScope.launch {
            _state.value = s.copy(isSending = true, error = null)
            try {
                val userPubKeyBytes = NaClCrypto.fromBase64(userPubKey)
                // Produces one ciphertext, nonce and ephemeral key set for the admin side and one
                // for the user side, so both parties can read the stored message; null means
                // encryption failed.
                val encrypted = AdminSupportKeyManager.encryptForBothPerspectives(text, userPubKeyBytes)
                if (encrypted == null) {
                    _state.value = s.copy(isSending = false, error = "Echec chiffrement")
                    return@launch
                }

                // The six fields are passed positionally, so their order must match the
                // AddMessageRequest constructor.
                api.addMessage(
                    ticketId,
                    AddMessageRequest(
                        encrypted.ciphertextAdmin,
                        encrypted.nonceAdmin,
                        encrypted.ciphertextUser,
                        encrypted.nonceUser,
                        encrypted.ephemeralPublicKeyAdmin,
                        encrypted.ephemeralPublicKeyUser
                    )
                ).fold(
                    onSuccess = {
                        _state.update { content ->
                            if (content is UiState.Content) content.copy(newMessage = "", isSending = false) else content
                        }
                        fetchMessages()
                    },
                    onFailure = { e ->
                        _state.update { content ->
                            if (content is UiState.Content) content.copy(isSending = false, error = e.message) else content
                        }
                    }
                )
            } catch (e: Exception) {
                // Reached when the stored user key is not valid base64 or when encryption throws;
                // the error is written only if the screen is still showing Content.
                _state.update { content ->
                    if (content is UiState.Content) {
                        content.copy(isSending = false, error = "Erreur: ${e.message}")
                    } else {
                        content
                    }
                }
            }
        }
    }

    /**
     * A successful close re-fetches so the ticket shown comes from the server; a failure is shown
     * only on the Content screen.
     */
    fun closeTicket() {
        val ticketId = currentTicketId ?: return
        viewModelScope.launch {
            api.closeTicket(ticketId).fold(
                onSuccess = { fetchMessages() },
                onFailure = { e ->
                    _state.update { s ->
                        if (s is UiState.Content) s.copy(error = e.message) else s
                    }
                }
            )
        }
    }

    /**
     * Mirrors closeTicket: success re-fetches, and failure sets the Content error.
     */
    fun reopenTicket() {
        val ticketId = currentTicketId ?: return
        viewModelScope.launch {
            api.reopenTicket(ticketId).fold(
                onSuccess = { fetchMessages() },
                onFailure = { e ->
                    _state.update { s ->
                        if (s is UiState.Content) s.copy(error = e.message) else s
                    }
                }
            )
        }
    }

    /**
     * Replaces the whole Content state, including any draft or error, with the server's message
     * list decrypted one by one.
     */
    private suspend fun fetchMessages() {
        val ticketId = currentTicketId ?: return
        api.getMessages(ticketId).fold(
            onSuccess = { res ->
                serverTime = res.serverTime
                val decrypted = res.messages.map { decryptAdminMessage(it) }
                _state.value = UiState.Content(
                    ticket = res.ticket ?: TicketDetailDto(ticketId),
                    messages = decrypted,
                    userPublicKey = res.userPublicKey
                )
                startPolling(ticketId)
            },
            onFailure = { e ->
                if (_state.value is UiState.Loading) {
                    _state.value = UiState.Error(e.message ?: "Erreur inconnue")
                }
            }
        )
    }

    /**
     * Decrypts the admin-side ciphertext of a message, falling back to a
     * placeholder text when it is missing or cannot be decrypted.
     */
    private fun decryptAdminMessage(msg: AdminMessageDto): AdminDecryptedMessage {
        val text = try {
            val ciphertext = msg.ciphertext
            val nonce = msg.nonce
            val ephemeralKey = msg.ephemeralPublicKey

            // All three fields are required; a message missing any of them shows the encrypted
            // placeholder rather than trying to decrypt.
            if (ciphertext != null && nonce != null && ephemeralKey != null) {
                val result = AdminSupportKeyManager.decryptMessage(
                    NaClCrypto.fromBase64(ciphertext),
                    NaClCrypto.fromBase64(nonce),
                    NaClCrypto.fromBase64(ephemeralKey)
                )
                // A null result from decryption and any thrown exception both give the same
                // placeholder.
                result ?: "[Dechiffrement impossible]"
            } else {
                "[Message chiffre]"
            }
        } catch (_: Exception) {
            "[Dechiffrement impossible]"
        }
        return AdminDecryptedMessage(
            msg.id,
            text,
            msg.isAdminReply,
            msg.createdAt
        )
    }

    private fun startPolling(ticketId: String) {
        pollJob?.cancel()
        pollJob = viewModelScope.launch {
            while (isActive) {
                // The delay comes before each request, so the first poll happens 10 seconds after
                // a fetch.
                delay(10_000)
                if (serverTime.isBlank()) continue
                api.poll(ticketId, serverTime).fold(
                    onSuccess = { res ->
                        if (res.messages.isNotEmpty()) {
                            // The cursor advances only when messages arrive, so an empty poll asks
                            // again from the same time.
                            serverTime = res.serverTime
                            val newMsgs = res.messages.map { decryptAdminMessage(it) }
                            _state.update { s ->
                                if (s is UiState.Content) {
                                    // Deduplicates by id: with existing ids a and b and a poll
                                    // returning b and c, only c is appended.
                                    val existingIds = s.messages.map { it.id }.toSet()
                                    val uniqueNew = newMsgs.filter { it.id !in existingIds }
                                    s.copy(messages = s.messages + uniqueNew)
                                } else {
                                    s
                                }
                            }
                        }
                    },
                    onFailure = { /* silently ignore poll errors */ }
                )
            }
        }
    }

    /**
     * Stops the poll loop when the view model is cleared, before the base class cleanup runs.
     */
    override fun onCleared() {
        pollJob?.cancel()
        super.onCleared()
    }
}
