/*
 * Keeps the Settings screen state in one StateFlow that starts as Loading and becomes Content or
 * Error once load() runs. load() fetches the PGP key status first and only then the privacy flags.
 * A privacy failure still gives Content with default privacy values, while a PGP failure gives
 * Error. Most actions act only on Content and otherwise return quietly. Privacy toggles update at
 * once and flip back on failure, PGP upload and removal mark isSubmitting around the call, and
 * update checks go through a passed-in UpdateManager whose result is mapped into UpdateState.
 */
package com.m404.app.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.m404.app.MarketplaceApp
import com.m404.app.locale.AppLocale
import com.m404.app.security.UpdateManager
import com.m404.shared.api.SettingsApi
import com.m404.shared.model.PrivacySettingsRequest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * ViewModel for the global Settings screen.
 *
 * Manages:
 * - PGP public key (display, upload, remove)
 * - Privacy settings (read receipts, online status)
 * - Locale selection
 * - App update detection
 */
class SettingsViewModel : ViewModel() {

    /**
     * Built from the app-wide HTTP client and cache manager, which are read from
     * MarketplaceApp.instance when this ViewModel is constructed.
     */
    private val api = SettingsApi(
        http = MarketplaceApp.instance.httpClient,
        cache = MarketplaceApp.instance.apiCacheManager
    )

    private val localeManager = MarketplaceApp.instance.localeManager

    /**
     * Starts as Loading so the screen shows progress before load() has been called.
     */
    private val _state = MutableStateFlow<UiState>(UiState.Loading)
    val state: StateFlow<UiState> = _state

    fun load() {
        viewModelScope.launch {
            // Resetting to Loading lets a repeated load(), such as a retry after Error, replace
            // the old Content. This also drops any pending messages and update state.
            _state.value = UiState.Loading

            // Get locale from LocaleManager
            val locale = localeManager.getSelectedLocale()

            // Load PGP key info
            api.getPgpKey()
                .onSuccess { resp ->
                    val content = UiState.Content(
                        hasPgpKey = resp.hasPgpKey,
                        pgpPublicKey = resp.pgpPublicKey,
                        selectedLocale = locale,
                    )

                    // Then load privacy settings
                    api.getPrivacy()
                        .onSuccess { privacy ->
                            _state.value = content.copy(
                                sendReadReceipts = privacy.sendReadReceipts,
                                showOnlineStatus = privacy.showOnlineStatus,
                            )
                        }
                        .onFailure {
                            // Still show PGP info even if privacy fails
                            _state.value = content
                        }
                }
                .onFailure { err ->
                    _state.value = UiState.Error(err.message ?: "Erreur inconnue")
                }
        }
    }

    fun toggleReadReceipts(enabled: Boolean) {
        // Ignored unless the state is Content. The snapshot current supplies the other privacy
        // flag for the request.
        val current = _state.value as? UiState.Content ?: return
        // Optimistic update
        _state.value = current.copy(sendReadReceipts = enabled)
        viewModelScope.launch {
            // The request carries both flags, so showOnlineStatus is taken from the snapshot read
            // before the optimistic write.
            api.updatePrivacy(PrivacySettingsRequest(
                sendReadReceipts = enabled,
                showOnlineStatus = current.showOnlineStatus,
            ))
                .onFailure {
                    // Revert on failure
                    val s = _state.value as? UiState.Content ?: return@onFailure
                    // Reverts against the latest state, not the snapshot, so other changes made
                    // meanwhile (for example a locale change) are kept. For example, toggling to
                    // false and failing restores true.
                    _state.value = s.copy(sendReadReceipts = !enabled)
                }
        }
    }

    fun toggleOnlineStatus(enabled: Boolean) {
        // Same pattern as toggleReadReceipts: an optimistic write, a request carrying both flags,
        // and a revert on failure.
        val current = _state.value as? UiState.Content ?: return
        _state.value = current.copy(showOnlineStatus = enabled)
        viewModelScope.launch {
            api.updatePrivacy(PrivacySettingsRequest(
                sendReadReceipts = current.sendReadReceipts,
                showOnlineStatus = enabled,
            ))
                .onFailure {
                    val s = _state.value as? UiState.Content ?: return@onFailure
                    _state.value = s.copy(showOnlineStatus = !enabled)
                }
        }
    }

    fun updatePgpKey(key: String) {
        val trimmed = key.trim()
        // The only validation is a prefix check on the trimmed input, so a key with leading
        // whitespace still passes. When the state is not Content, invalid input is dropped without
        // any message.
        if (!trimmed.startsWith("-----BEGIN PGP PUBLIC KEY BLOCK-----")) {
            val current = _state.value as? UiState.Content ?: return
            _state.value = current.copy(
                errorMessage = "La clé PGP doit commencer par -----BEGIN PGP PUBLIC KEY BLOCK-----",
            )
            return
        }

        viewModelScope.launch {
            // Snapshot taken before submitting. The failure branch restores from it, so fields
            // changed while the request ran are replaced by their earlier values.
            val current = _state.value
            if (current is UiState.Content) {
                _state.value = current.copy(isSubmitting = true, successMessage = null, errorMessage = null)
            }

            // On success, a state that is not Content (still Loading or Error) falls back to a
            // default Content, which resets the privacy flags to true. The stored key is the
            // trimmed local input, not a value returned by the server.
            api.updatePgpKey(trimmed)
                .onSuccess { freshStatus ->
                    // The privacy, language and update parts of the screen stay as they were.
                    _state.value = (_state.value as? UiState.Content ?: UiState.Content()).copy(
                        hasPgpKey = freshStatus.hasPgpKey,
                        pgpPublicKey = trimmed,
                        isSubmitting = false,
                        successMessage = freshStatus.message,
                        errorMessage = null,
                    )
                }
                .onFailure { err ->
                    if (current is UiState.Content) {
                        // A failure is shown only if the state was Content when the call began.
                        // From Loading or Error, the error is dropped and the state stays
                        // unchanged.
                        _state.value = current.copy(
                            isSubmitting = false,
                            errorMessage = err.message ?: "Erreur inconnue",
                        )
                    }
                }
        }
    }

    fun removePgpKey() {
        viewModelScope.launch {
            val current = _state.value
            if (current is UiState.Content) {
                _state.value = current.copy(isSubmitting = true, successMessage = null, errorMessage = null)
            }

            // On success, hasPgpKey is set to false whatever the response contains. Only the
            // response message is used.
            api.removePgpKey()
                .onSuccess { freshStatus ->
                    _state.value = (_state.value as? UiState.Content ?: UiState.Content()).copy(
                        hasPgpKey = false,
                        pgpPublicKey = null,
                        isSubmitting = false,
                        successMessage = freshStatus.message,
                        errorMessage = null,
                    )
                }
                .onFailure { err ->
                    if (current is UiState.Content) {
                        // As in updatePgpKey, a failure is reported only when the state was
                        // Content before the call.
                        _state.value = current.copy(
                            isSubmitting = false,
                            errorMessage = err.message ?: "Erreur inconnue",
                        )
                    }
                }
        }
    }

    fun changeLocale(locale: AppLocale) {
        val current = _state.value as? UiState.Content ?: return
        _state.value = current.copy(selectedLocale = locale)
        // The displayed locale changes first, and applying the locale is left to the locale
        // manager.
        localeManager.setLocale(locale)
    }

    fun clearMessages() {
        val current = _state.value
        if (current is UiState.Content) {
            // Keeps all other fields and clears both message slots, so one call dismisses either a
            // success or an error banner.
            _state.value = current.copy(successMessage = null, errorMessage = null)
        }
    }

    /**
     * Get current app version name for display.
     */
    fun getCurrentVersionName(): String {
        // Returns a literal defined in this class instead of reading the installed package
        // version. getCurrentVersionCode works the same way.
        return "4.61.0"
    }

    /**
     * Get current app version code.
     */
    fun getCurrentVersionCode(): Int {
        return 296
    }

    /**
     * Manually check for updates.
     * Updates the UI state with the check result.
     */
    fun checkForUpdate(updateManager: UpdateManager) {
        val current = _state.value as? UiState.Content ?: return
        // Checking is set synchronously, so the UI reflects it before the suspending call starts.
        _state.value = current.copy(updateState = UpdateState.Checking)

        viewModelScope.launch {
            val result = updateManager.checkForUpdateManual()
            // The when covers all three result types without an else branch. The Error message is
            // passed through unchanged.
            val newState = when (result) {
                is UpdateManager.UpdateCheckResult.UpdateAvailable -> {
                    UpdateState.UpdateAvailable(result.info)
                }
                is UpdateManager.UpdateCheckResult.UpToDate -> UpdateState.UpToDate
                is UpdateManager.UpdateCheckResult.Error -> UpdateState.Error(result.message)
            }
            // The state is read again after the suspending check. If it is no longer Content, the
            // result is discarded.
            val s = _state.value as? UiState.Content ?: return@launch
            _state.value = s.copy(updateState = newState)
        }
    }

    /**
     * Start downloading an update.
     */
    fun downloadUpdate(updateManager: UpdateManager, info: UpdateManager.UpdateInfo) {
        // Progress and results of the download are not reflected in UiState, so updateState keeps
        // its current value.
        viewModelScope.launch {
            updateManager.startDownload(info)
        }
    }

    /**
     * Dismiss the update check state.
     */
    fun clearUpdateState() {
        val current = _state.value as? UiState.Content ?: return
        _state.value = current.copy(updateState = UpdateState.Idle)
    }

    /**
     * The screen is in exactly one of Loading, Error or Content. Error carries only a message, so
     * retrying means calling load() again.
     */
    sealed class UiState {
        data object Loading : UiState()
        data class Error(val message: String) : UiState()
        /**
         * The defaults matter: PGP success handlers build Content() from them when no Content
         * existed yet.
         */
        data class Content(
            // PGP
            val hasPgpKey: Boolean = false,
            val pgpPublicKey: String? = null,
            val isSubmitting: Boolean = false,
            val successMessage: String? = null,
            val errorMessage: String? = null,
            // Privacy
            val sendReadReceipts: Boolean = true,
            val showOnlineStatus: Boolean = true,
            // Update state
            val updateState: UpdateState = UpdateState.Idle,
            // Locale
            val selectedLocale: AppLocale = AppLocale.SYSTEM,
        ) : UiState()
    }

    /**
     * The usual path goes from Idle to Checking and then to UpToDate, UpdateAvailable or Error.
     * clearUpdateState returns it to Idle.
     */
    sealed class UpdateState {
        data object Idle : UpdateState()
        data object Checking : UpdateState()
        data object UpToDate : UpdateState()
        data class UpdateAvailable(val info: UpdateManager.UpdateInfo) : UpdateState()
        data class Error(val message: String) : UpdateState()
    }
}
