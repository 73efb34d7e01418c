/*
 * Runs a support ticket conversation screen. It loads a ticket's messages, decrypts each one for
 * the current user and publishes the result as a UiState flow. It also sends new messages
 * encrypted twice, once for support and once for the user. load records the ticket id, fetches the
 * full message list and then starts a loop that polls every 10 seconds and appends messages whose
 * ids are not yet shown. currentTicketId, serverTime and pollJob are shared by the load, send and
 * polling paths, and sendMessage only works after a load has produced Content.
 */
package com.m404.app.ui.support

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.m404.app.MarketplaceApp
import com.m404.app.crypto.NaClCrypto
import com.m404.shared.api.SupportApi
import com.m404.shared.cache.CacheManager
import com.m404.shared.model.AddMessageRequest
import com.m404.shared.model.TicketDetailDto
import com.m404.shared.model.TicketMessageDto
import com.m404.shared.network.PlatformHttpClient
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SupportDetailViewModel : ViewModel() {

    private val api = SupportApi(
        http = MarketplaceApp.instance.httpClient as PlatformHttpClient,
        cache = MarketplaceApp.instance.apiCacheManager as CacheManager
    )
    /**
     * Supplies the user's key pair: the public key encrypts the user's own copy on send, and the
     * private key decrypts the user copy of each message.
     */
    private val keyManager = MarketplaceApp.instance.e2eKeyManager

    private val _state = MutableStateFlow<UiState>(UiState.Loading)
    val state: StateFlow<UiState> = _state

    /**
     * Holds at most one polling coroutine; startPolling cancels the previous one before replacing
     * it, and onCleared cancels it.
     */
    private var pollJob: Job? = null
    private var currentTicketId: String? = null
    /**
     * Poll cursor taken from the last getMessages response or non-empty poll response; while it is
     * blank the polling loop skips its request.
     */
    private var serverTime: String = ""

    /**
     * Each call resets the screen to Loading; polling starts only after fetchMessages returns,
     * whether the fetch succeeded or failed.
     */
    fun load(ticketId: String) {
        currentTicketId = ticketId
        viewModelScope.launch {
            _state.value = UiState.Loading
            fetchMessages(ticketId)
            startPolling(ticketId)
        }
    }

    /**
     * Draft edits are dropped unless the screen is showing Content.
     */
    fun setNewMessage(text: String) {
        _state.update { state ->
            if (state is UiState.Content) state.copy(newMessage = text) else state
        }
    }

    fun sendMessage() {
        // Sending needs Content, a loaded ticket and non-blank trimmed text; otherwise it silently
        // does nothing.
        val content = _state.value as? UiState.Content ?: return
        val ticketId = currentTicketId ?: return
        val messageText = content.newMessage.trim()
        if (messageText.isBlank()) return

        viewModelScope.launch {
            // Later failure paths that call content.copy restore from this captured snapshot, not
            // from the live state.
            _state.value = content.copy(isSending = true, error = null)

            try {
                // Récupérer la clé support si pas encore fait
                var supportPk = content.supportPublicKey
                // The key cached in state can be null if fetchMessages could not get it, so it is
                // requested again here.
                if (supportPk == null) {
                    api.getPublicKey()
                        .onSuccess { supportPk = it.publicKey }
                }

                if (supportPk == null) {
                    _state.value = content.copy(isSending = false, error = "Cle support non disponible")
                    return@launch
                }

                // A missing user key throws here and reaches the catch below, which shows it as an
                // "Erreur: ..." message.
                val userPublicKey = keyManager.getPublicKey()
                    ?: throw Exception("Cles E2E non disponibles")

                // Chiffrer pour le support
                val supportKeyBytes = NaClCrypto.fromBase64(supportPk!!)
                // The result is used as a triple: first is the ciphertext, second the nonce and
                // third the ephemeral public key, as mapped into the request below.
                val forSupport = NaClCrypto.encryptMessageEphemeral(messageText, supportKeyBytes)

                // Chiffrer pour l'utilisateur
                val forUser = NaClCrypto.encryptMessageEphemeral(messageText, userPublicKey)

                val request = AddMessageRequest(
                    ciphertextAdmin = NaClCrypto.toBase64(forSupport.first),
                    nonceAdmin = NaClCrypto.toBase64(forSupport.second),
                    ciphertextUser = NaClCrypto.toBase64(forUser.first),
                    nonceUser = NaClCrypto.toBase64(forUser.second),
                    ephemeralPublicKeyAdmin = NaClCrypto.toBase64(forSupport.third),
                    ephemeralPublicKeyUser = NaClCrypto.toBase64(forUser.third),
                )

                // On success the draft is cleared and the full list is reloaded, which builds a
                // fresh Content that replaces the current one.
                api.addMessage(ticketId, request)
                    .onSuccess {
                        _state.update { state ->
                            if (state is UiState.Content) state.copy(newMessage = "", isSending = false)
                            else state
                        }
                        // Recharger les messages
                        fetchMessages(ticketId)
                    }
                    .onFailure { error ->
                        _state.update { state ->
                            if (state is UiState.Content) state.copy(isSending = false, error = error.message)
                            else state
                        }
                    }
            } catch (e: Exception) {
                // Catches errors from Base64 decoding, encryption and the missing user key; the
                // screen stays on Content with the error set.
                _state.update { state ->
                    if (state is UiState.Content) state.copy(isSending = false, error = "Erreur: ${e.message}")
                    else state
                }
            }
        }
    }

    /**
     * Replaces the whole Content on success, which resets the draft and send flag. A failure
     * switches to Error only during the first load; afterwards the shown messages are kept.
     */
    private suspend fun fetchMessages(ticketId: String) {
        // Récupérer la clé support publique
        var supportPublicKey: String? = null
        api.getPublicKey().onSuccess { supportPublicKey = it.publicKey }

        api.getMessages(ticketId)
            .onSuccess { response ->
                serverTime = response.serverTime
                val decrypted = response.messages.map { msg -> decryptMessage(msg) }
                _state.value = UiState.Content(
                    ticket = response.ticket ?: TicketDetailDto(id = ticketId),
                    messages = decrypted,
                    supportPublicKey = supportPublicKey
                )
            }
            .onFailure { error ->
                if (_state.value is UiState.Loading) {
                    _state.value = UiState.Error(error.message ?: "Erreur inconnue")
                }
            }
    }

    /**
     * Never throws. It returns "[Message chiffre]" when the key or any user field is missing, and
     * "[Dechiffrement impossible]" when decryption returns null or throws.
     */
    private fun decryptMessage(msg: TicketMessageDto): DecryptedMessage {
        var content = "[Dechiffrement impossible]"
        try {
            val privateKey = keyManager.getPrivateKey()
            val ciphertext = msg.ciphertextUser
            val nonce = msg.nonceUser
            val ephemeralPk = msg.ephemeralPublicKeyUser

            if (privateKey != null && ciphertext != null && nonce != null && ephemeralPk != null) {
                val decrypted = NaClCrypto.decryptMessageEphemeral(
                    ciphertext = NaClCrypto.fromBase64(ciphertext),
                    nonce = NaClCrypto.fromBase64(nonce),
                    ephemeralPublicKey = NaClCrypto.fromBase64(ephemeralPk),
                    myPrivateKey = privateKey
                )
                if (decrypted != null) content = decrypted
            } else {
                content = "[Message chiffre]"
            }
        } catch (e: Exception) {
            // silently fail
        }
        return DecryptedMessage(
            id = msg.id,
            text = content,
            senderUsername = msg.senderUsername,
            isAdmin = msg.isAdmin,
            createdAt = msg.createdAt
        )
    }

    /**
     * Waits before every request, including the first. Poll failures are ignored, and serverTime
     * advances only when the poll returns messages.
     */
    private fun startPolling(ticketId: String) {
        pollJob?.cancel()
        pollJob = viewModelScope.launch {
            while (isActive) {
                delay(10_000)
                if (serverTime.isBlank()) continue

                api.poll(ticketId, serverTime)
                    .onSuccess { poll ->
                        if (poll.messages.isNotEmpty()) {
                            serverTime = poll.serverTime
                            val newMessages = poll.messages.map { decryptMessage(it) }
                            _state.update { state ->
                                if (state is UiState.Content) {
                                    // Deduplicates by id; for example, with shown ids {a, b} and
                                    // polled messages b and c, only c is appended, keeping server
                                    // order.
                                    val existingIds = state.messages.map { it.id }.toSet()
                                    val unique = newMessages.filter { it.id !in existingIds }
                                    state.copy(messages = state.messages + unique)
                                } else state
                            }
                        }
                    }
            }
        }
    }

    override fun onCleared() {
        pollJob?.cancel()
        super.onCleared()
    }

    /**
     * Loading is the initial state and the state during each load. Error comes only from a failed
     * load, and Content carries the draft, the send flag, the last send error and the cached
     * support key.
     */
    sealed class UiState {
        data object Loading : UiState()
        data class Error(val message: String) : UiState()
        data class Content(
            val ticket: TicketDetailDto,
            val messages: List<DecryptedMessage>,
            val newMessage: String = "",
            val isSending: Boolean = false,
            val error: String? = null,
            val supportPublicKey: String? = null
        ) : UiState()
    }
}
