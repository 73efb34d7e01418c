/*
 * Runs a support-request form. load fetches the support public key, then moves state from
 * LoadingKey to either Form or Error. The setters change fields only while in Form. submit
 * encrypts the message twice with ephemeral keys, once for the support key and once for the user's
 * own key, and sends both ciphertexts with the subject in one request. The result is Success, or
 * Form again with an error. load must run first, because edits and submit do nothing outside Form.
 */
package com.m404.app.ui.support

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.m404.app.MarketplaceApp
import com.m404.app.crypto.NaClCrypto
import com.m404.shared.api.SupportApi
import com.m404.shared.model.CreateTicketRequest

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SupportCreateViewModel : ViewModel() {

    private val api = SupportApi(MarketplaceApp.instance.httpClient,
        MarketplaceApp.instance.apiCacheManager)
    private val keyManager = MarketplaceApp.instance.e2eKeyManager

    /**
     * LoadingKey is the start state and also shows while load runs; Form holds the inputs plus the
     * fetched key; Success carries the new ticket id.
     */
    sealed class UiState {
        object LoadingKey : UiState()
        data class Form(
            val subject: String = "",
            val message: String = "",
            val supportPublicKey: String = "",
            val isSubmitting: Boolean = false,
            val error: String? = null,
        ) : UiState()
        data class Success(val ticketId: String) : UiState()
        data class Error(val message: String) : UiState()
    }

    private val _state = MutableStateFlow<UiState>(UiState.LoadingKey)
    val state: StateFlow<UiState> = _state

    fun load(initialSubject: String = "") {
        viewModelScope.launch {
            _state.value = UiState.LoadingKey
            api.getPublicKey()
                .onSuccess { keyResp ->
                    val publicKey = keyResp.publicKey
                    // Form needs both hasKey true and a non-null key; if either is missing, the
                    // state becomes Error.
                    if (keyResp.hasKey && publicKey != null) {
                        _state.value = UiState.Form(
                            subject = initialSubject,
                            supportPublicKey = publicKey,
                        )
                    } else {
                        _state.value = UiState.Error("Le support n'est pas encore configure.")
                    }
                }
                .onFailure { e -> _state.value = UiState.Error(e.message ?: "Erreur inconnue") }
        }
    }

    /**
     * update changes state atomically; any state other than Form is returned unchanged, so typing
     * before the key loads is dropped.
     */
    fun setSubject(subject: String) = _state.update { if (it is UiState.Form) it.copy(subject = subject) else it }
    fun setMessage(message: String) = _state.update { if (it is UiState.Form) it.copy(message = message) else it }

    fun submit() {
        // This snapshot is taken before the coroutine starts, so edits made during submission are
        // overwritten when the state is reset from it.
        val form = _state.value as? UiState.Form ?: return
        // A subject or message that is empty or only whitespace makes submit return silently, with
        // no error shown.
        if (form.subject.isBlank() || form.message.isBlank()) return
        viewModelScope.launch {
            _state.value = form.copy(isSubmitting = true, error = null)
            try {
                // A missing user key is thrown here so it reaches the catch below.
                val userPublicKey = keyManager.getPublicKey()
                    ?: throw Exception("Cles E2E non disponibles")
                NaClCrypto.toBase64(userPublicKey)
                val supportPublicKeyBytes = NaClCrypto.fromBase64(form.supportPublicKey)

                // Support message (encrypted for support)
                val (suppEnc, suppNonce, suppEphemeralKey) =
                    NaClCrypto.encryptMessageEphemeral(form.message, supportPublicKeyBytes)
                // User copy (encrypted for user)
                val (userEnc, userNonce, userEphemeralKey) =
                    NaClCrypto.encryptMessageEphemeral(form.message, userPublicKey)

                // The arguments are positional, so their order must match CreateTicketRequest's
                // constructor.
                val request = CreateTicketRequest(
                    form.subject,
                    NaClCrypto.toBase64(suppEnc),
                    NaClCrypto.toBase64(suppNonce),
                    NaClCrypto.toBase64(userEnc),
                    NaClCrypto.toBase64(userNonce),
                    NaClCrypto.toBase64(suppEphemeralKey),
                    NaClCrypto.toBase64(userEphemeralKey),
                )
                api.createTicket(request)
                    .onSuccess { resp ->
                        val ticket = resp.ticket
                        // A success flag without a ticket still counts as an error.
                        if (resp.success && ticket != null) {
                            _state.value = UiState.Success(ticket.id)
                        } else {
                            _state.value = form.copy(isSubmitting = false, error = "Erreur lors de la creation")
                        }
                    }
                    .onFailure { e -> _state.value = form.copy(isSubmitting = false, error = e.message) }
            } catch (e: Exception) {
                // Exceptions from key lookup, base64 decoding and encryption end here;
                // createTicket failures arrive through its result instead.
                _state.value = form.copy(isSubmitting = false, error = "Erreur de chiffrement: ${e.message}")
            }
        }
    }
}
