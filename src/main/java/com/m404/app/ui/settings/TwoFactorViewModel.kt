/*
 * Drives the two-factor settings screen through one StateFlow. load fetches the status into a
 * Content state, and startSetup moves it to the SETUP step with the secret and QR data. enable,
 * disable and regenerateBackupCodes then send the six-digit code that setCode stores as the user
 * types. While the state is Loading or Error, the Content-only actions leave it unchanged. Each
 * request sets isSubmitting first and clears it with the result, and backToStatus returns to the
 * STATUS step.
 */
package com.m404.app.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.m404.app.MarketplaceApp
import com.m404.shared.api.TwoFactorApi
import com.m404.shared.network.PlatformHttpClient
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * ViewModel pour la gestion 2FA.
 *
 * État contenant le statut courant + l'étape de setup si active.
 */
class TwoFactorViewModel : ViewModel() {
    /**
     * The shared HTTP client from the application instance is cast to PlatformHttpClient; if it is
     * another type, the cast throws while this ViewModel is being built.
     */
    private val api = TwoFactorApi(MarketplaceApp.instance.httpClient as PlatformHttpClient)

    /**
     * Loading and Error replace the whole screen state; Content carries the status plus every
     * field the setup and code-entry steps need, so a step change is just a copy with other
     * fields.
     */
    sealed class UiState {
        data object Loading : UiState()
        data class Error(val message: String) : UiState()
        data class Content(
            val enabled: Boolean = false,
            val remainingBackupCodes: Int = 0,
            val step: Step = Step.STATUS,
            val secret: String = "",
            val qrCode: String = "",
            val otpauthUrl: String = "",
            val code: String = "",
            val isSubmitting: Boolean = false,
            val error: String? = null,
            val backupCodes: List<String> = emptyList(),
            val successMessage: String? = null,
        ) : UiState()
    }

    /**
     * SETUP is the step in which Content holds the secret and QR data, and BACKUP_CODES the step
     * in which it holds codes returned by enable or regenerateBackupCodes.
     */
    enum class Step { STATUS, SETUP, BACKUP_CODES }

    private val _state = MutableStateFlow<UiState>(UiState.Loading)
    val state: StateFlow<UiState> = _state

    fun load() {
        viewModelScope.launch {
            // Resets to Loading first, so a reload discards any step, code or message in progress;
            // success builds a fresh Content whose step defaults to STATUS.
            _state.value = UiState.Loading
            api.getStatus()
                .onSuccess { response ->
                    _state.value = UiState.Content(
                        enabled = response.enabled,
                        remainingBackupCodes = response.remainingBackupCodes,
                    )
                }
                .onFailure { error ->
                    _state.value = UiState.Error(error.message ?: "Erreur inconnue")
                }
        }
    }

    /** Lance la procédure d'activation — récupère secret + QR code. */
    fun startSetup() {
        viewModelScope.launch {
            // Uses update so only a Content state is marked as submitting; from Loading or Error
            // the request is still sent, but the same Content checks drop its result.
            _state.update { if (it is UiState.Content) it.copy(isSubmitting = true, error = null) else it }
            api.setup()
                .onSuccess { response ->
                    if (response.error != null) {
                        // A response can arrive successfully yet carry an error text; that case
                        // stays on the current step with the error set.
                        _state.update {
                            if (it is UiState.Content) it.copy(isSubmitting = false, error = response.error)
                            else it
                        }
                    } else {
                        _state.update {
                            if (it is UiState.Content) {
                                it.copy(
                                    step = Step.SETUP,
                                    secret = response.secret,
                                    qrCode = response.qrCode,
                                    otpauthUrl = response.otpauthUrl,
                                    isSubmitting = false,
                                )
                            } else it
                        }
                    }
                }
                .onFailure { error ->
                    _state.update {
                        // A thrown failure uses the exception message directly, so an exception
                        // without a message leaves error null.
                        if (it is UiState.Content) it.copy(isSubmitting = false, error = error.message)
                        else it
                    }
                }
        }
    }

    fun setCode(code: String) {
        // Stores the raw input without filtering; the length check happens in enable, disable and
        // regenerateBackupCodes.
        _state.update { if (it is UiState.Content) it.copy(code = code) else it }
    }

    /** Active la 2FA avec le code TOTP entré. */
    fun enable() {
        // Every later write copies this snapshot, so the result replaces the state as it was at
        // call time.
        val current = _state.value as? UiState.Content ?: return
        // Exactly six characters are required; for example "12345" or "1234567" returns with no
        // request and no error message.
        if (current.code.length != 6) return
        viewModelScope.launch {
            _state.value = current.copy(isSubmitting = true, error = null)
            api.enable(current.code)
                .onSuccess { response ->
                    if (response.success) {
                        // Success sets enabled, moves to BACKUP_CODES with the server's codes and
                        // clears the entered code.
                        _state.value = current.copy(
                            enabled = true,
                            step = Step.BACKUP_CODES,
                            backupCodes = response.backupCodes,
                            code = "",
                            isSubmitting = false,
                            successMessage = response.message,
                        )
                    } else {
                        // A rejected code keeps the setup data so the user can retry; a missing
                        // server error falls back to "Erreur".
                        _state.value = current.copy(
                            error = response.error ?: "Erreur",
                            isSubmitting = false,
                        )
                    }
                }
                .onFailure { error ->
                    _state.value = current.copy(isSubmitting = false, error = error.message)
                }
        }
    }

    fun disable() {
        val current = _state.value as? UiState.Content ?: return
        if (current.code.length != 6) return
        viewModelScope.launch {
            _state.value = current.copy(isSubmitting = true, error = null)
            api.disable(current.code)
                .onSuccess { response ->
                    if (response.success) {
                        // Success builds a new Content instead of copying, so secret, QR data,
                        // code and backup codes return to their defaults and remainingBackupCodes
                        // becomes 0.
                        _state.value = UiState.Content(
                            enabled = false,
                            step = Step.STATUS,
                            successMessage = response.message,
                        )
                    } else {
                        _state.value = current.copy(
                            error = response.error ?: "Erreur",
                            isSubmitting = false,
                        )
                    }
                }
                .onFailure { error ->
                    _state.value = current.copy(isSubmitting = false, error = error.message)
                }
        }
    }

    /**
     * Same six-digit gate and snapshot rule as enable; success moves to BACKUP_CODES with the new
     * codes without touching enabled or successMessage.
     */
    fun regenerateBackupCodes() {
        val current = _state.value as? UiState.Content ?: return
        if (current.code.length != 6) return
        viewModelScope.launch {
            _state.value = current.copy(isSubmitting = true, error = null)
            api.regenerateBackupCodes(current.code)
                .onSuccess { response ->
                    if (response.success) {
                        _state.value = current.copy(
                            step = Step.BACKUP_CODES,
                            backupCodes = response.backupCodes,
                            code = "",
                            isSubmitting = false,
                        )
                    } else {
                        _state.value = current.copy(
                            error = response.error ?: "Erreur",
                            isSubmitting = false,
                        )
                    }
                }
                .onFailure { error ->
                    _state.value = current.copy(isSubmitting = false, error = error.message)
                }
        }
    }

    fun backToStatus() {
        // Clears the per-step input and messages but keeps secret, qrCode and otpauthUrl, which
        // the next successful startSetup overwrites.
        _state.update {
            if (it is UiState.Content) {
                it.copy(
                    step = Step.STATUS,
                    code = "",
                    error = null,
                    backupCodes = emptyList(),
                    successMessage = null,
                )
            } else it
        }
    }
}
