/*
 * Runs the login screen: login and loginForDuress fetch a CSRF token, call the auth API, and
 * publish each step as a UiState through the state flow. The username, password and key flag stay
 * in the pending fields across the 2FA step until proceedAfterAuth runs. proceedAfterAuth derives
 * end-to-end keys when the server reports them, flushes cookies, marks the session authenticated,
 * starts push notifications and registers the account. It then shows the PIN invitation or ends in
 * Success. clearCredentials wipes the pending fields on Success, on back navigation, when a
 * retried 2FA login is abandoned, and when the ViewModel is cleared.
 */
package com.m404.app.ui.auth

import android.webkit.CookieManager
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.m404.app.MarketplaceApp
import com.m404.app.data.api.ThreadApi
import com.m404.app.security.AccountManager
import com.m404.shared.api.AuthApi
import com.m404.shared.api.AuthException
import com.m404.shared.network.PlatformHttpClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class LoginViewModel : ViewModel() {

    /**
     * Requires2fa carries both the in-flight flag and an error, so the 2FA screen can show a
     * spinner or a message without leaving that screen. ShowPinInvitation carries the credentials
     * so PIN setup can use them.
     */
    sealed class UiState {
        data object Idle : UiState()
        data object Submitting : UiState()
        data object DerivingKeys : UiState()
        data class Error(val message: String) : UiState()
        data object Success : UiState()
        data class Requires2fa(val isVerifying: Boolean = false, val error: String? = null) : UiState()
        data class ShowPinInvitation(val username: String, val password: String) : UiState()
    }

    private val httpClient = MarketplaceApp.instance.httpClient
    /**
     * The cast throws at construction if the application's client is not a PlatformHttpClient.
     */
    private val authApi = AuthApi(httpClient as PlatformHttpClient)
    val threadApi = ThreadApi(httpClient, MarketplaceApp.instance.apiCacheManager)
    val keyManager = MarketplaceApp.instance.e2eKeyManager
    private val pinManager = MarketplaceApp.instance.pinManager

    private val _state = MutableStateFlow<UiState>(UiState.Idle)
    val state: StateFlow<UiState> = _state

    // Stored credentials for 2FA flow and key derivation
    private var pendingUsername: String? = null
    private var pendingPassword: String? = null
    /**
     * Decides whether proceedAfterAuth derives keys. It is reset to false by clearCredentials.
     */
    private var pendingHasE2eKeys: Boolean = false

    fun login(username: String, password: String) {
        viewModelScope.launch {
            _state.value = UiState.Submitting
            // A CSRF token is fetched before every login attempt. If that fails, the flow stops
            // with Error and login is never called.
            val csrfResult = authApi.fetchCsrfToken()
            if (csrfResult.isFailure) {
                _state.value = UiState.Error(
                    "Impossible de joindre le serveur"
                )
                return@launch
            }
            val result = authApi.login(username, password)
            result.onSuccess { response ->
                if (response.requires2fa) {
                    // The credentials are kept so verify2fa can later reach proceedAfterAuth with
                    // them, and can log in again by itself on a 401.
                    pendingUsername = username
                    pendingPassword = password
                    pendingHasE2eKeys = response.hasE2eKeys
                    _state.value = UiState.Requires2fa()
                    return@onSuccess
                }
                pendingUsername = username
                pendingPassword = password
                // The same fields are set on the non-2FA path because proceedAfterAuth reads them
                // instead of taking parameters.
                pendingHasE2eKeys = response.hasE2eKeys

                // proceedAfterAuth will handle PIN invitation
                proceedAfterAuth()
            }.onFailure { error ->
                val message = when (error) {
                    is AuthException -> error.errorMessage
                    else -> error.message ?: "Impossible de joindre le serveur"
                }
                _state.value = UiState.Error(message)
            }
        }
    }

    fun verify2fa(code: String) {
        viewModelScope.launch {
            // Building a fresh Requires2fa drops any earlier error while the code is being
            // checked.
            _state.value = UiState.Requires2fa(isVerifying = true)
            val result = authApi.verify2fa(code)
            result.onSuccess {
                proceedAfterAuth()
            }.onFailure { error ->
                val message = when (error) {
                    is AuthException -> error.errorMessage
                    else -> error.message ?: "Erreur de vérification"
                }
                // On a 401, one silent re-login is tried with the saved credentials. If the server
                // asks for 2FA again, the user stays on the 2FA screen with an expiry message. If
                // it does not, the flow continues to proceedAfterAuth. If the re-login fails, the
                // credentials are wiped and Error is shown. Any other error keeps the user on the
                // 2FA screen with the message.
                if (error is AuthException && error.code == 401) {
                    // Code ou session expiré : on re-déclenche automatiquement une login() fraîche
                    val savedUsername = pendingUsername
                    val savedPassword = pendingPassword
                    if (savedUsername != null && savedPassword != null) {
                        // Re-login automatique
                        val csrfResult = authApi.fetchCsrfToken()
                        if (csrfResult.isFailure) {
                            _state.value = UiState.Requires2fa(
                                isVerifying = false,
                                error = "Session expirée. Veuillez réessayer."
                            )
                            return@onFailure
                        }
                        val loginResult = authApi.login(savedUsername, savedPassword)
                        // A failed re-login skips this block and falls through to clearCredentials
                        // and Error below.
                        if (loginResult.isSuccess) {
                            val loginResponse = loginResult.getOrThrow()
                            if (loginResponse.requires2fa) {
                                // Nouveau préauth : l'utilisateur doit entrer le nouveau code
                                pendingHasE2eKeys = loginResponse.hasE2eKeys
                                _state.value = UiState.Requires2fa(
                                    isVerifying = false,
                                    error = "Code expiré. Veuillez réessayer."
                                )
                            } else {
                                // 2FA déjà vérifiée côté serveur
                                proceedAfterAuth()
                            }
                            return@onFailure
                        }
                        // Le re-login a échoué aussi → abandon
                        clearCredentials()
                        _state.value = UiState.Error("Session expirée.")
                    } else {
                        clearCredentials()
                        _state.value = UiState.Error(message)
                    }
                } else {
                    _state.value = UiState.Requires2fa(isVerifying = false, error = message)
                }
            }
        }
    }

    fun clear2faError() {
        val current = _state.value
        // The state is only rewritten when an error is showing, so a clean or in-flight 2FA state
        // is left as it is.
        if (current is UiState.Requires2fa && current.error != null) {
            _state.value = UiState.Requires2fa(isVerifying = false, error = null)
        }
    }

    fun backToLogin() {
        clearCredentials()
        _state.value = UiState.Idle
    }

    /**
     * Keys are derived before the session is marked authenticated. Derivation is skipped when
     * either credential is missing, even if the server reported keys.
     */
    private suspend fun proceedAfterAuth() {
        val u = pendingUsername
        val p = pendingPassword

        // Key derivation
        if (pendingHasE2eKeys && u != null && p != null) {
            _state.value = UiState.DerivingKeys
            // Derivation runs on the Default dispatcher so it stays off the main thread.
            withContext(Dispatchers.Default) {
                keyManager.deriveAndStoreKeys(u, p, threadApi)
            }
        }

        // Flush cookies
        withContext(Dispatchers.Main) {
            // CookieManager is flushed on the main dispatcher so the session cookies are written
            // to storage.
            CookieManager.getInstance().flush()
        }

        // Update UI config manager
        MarketplaceApp.instance.uiConfigManager.markAuthenticated()

        // Initialize push notifications
        MarketplaceApp.instance.pushNotificationManager.initialize()

        // Cache credentials for session recovery and account registry
        if (u != null && p != null) {
            MarketplaceApp.instance.sessionRecoveryManager.cacheCredentials(u, p)
            // The config is read after markAuthenticated. The role falls back to "client" when the
            // config or its user is null.
            val currentConfig = MarketplaceApp.instance.uiConfigManager.config.value
            AccountManager.registerCurrentAccount(
                u,
                p,
                currentConfig?.user?.role ?: "client",
                currentConfig?.user?.profilePictureUrl,
                "user",
                null
            )
        }

        // Reset duress mode on successful login
        if (pinManager.isDuressModeActive()) {
            // A successful normal login always leaves duress mode.
            pinManager.exitDuressMode()
        }

        // Check if PIN invitation should be shown (only if credentials are available)
        if (!pinManager.isPinEnabled() && !pinManager.hasNeverAskFlag()
            && u != null && p != null) {
            _state.value = UiState.ShowPinInvitation(u, p)
        } else {
            clearCredentials()
            _state.value = UiState.Success
        }
    }

    fun onPinSetupLater() {
        // "Later" only records a skipped setup, unlike onPinSetupNeverAsk, which suppresses the
        // invitation check in proceedAfterAuth.
        pinManager.setSkippedSetup(true)
        clearCredentials()
        _state.value = UiState.Success
    }

    fun onPinSetupNeverAsk() {
        pinManager.setNeverAsk(true)
        clearCredentials()
        _state.value = UiState.Success
    }

    fun onPinSetupComplete() {
        clearCredentials()
        _state.value = UiState.Success
    }

    /** Login silencieux pour le Mode Duress — pas de PIN invitation */
    fun loginForDuress(username: String, password: String) {
        // Unlike login, this path does not flush cookies, start push notifications, cache or
        // register credentials, reset duress mode, or offer a PIN. When 2FA is required, it
        // continues through verify2fa and proceedAfterAuth like a normal login.
        viewModelScope.launch {
            _state.value = UiState.Submitting
            val csrfResult = authApi.fetchCsrfToken()
            if (csrfResult.isFailure) {
                _state.value = UiState.Error("Impossible de joindre le serveur")
                return@launch
            }
            authApi.login(username, password).onSuccess { response ->
                if (response.requires2fa) {
                    pendingUsername = username
                    pendingPassword = password
                    _state.value = UiState.Requires2fa()
                    return@onSuccess
                }
                pendingHasE2eKeys = response.hasE2eKeys
                if (pendingHasE2eKeys) {
                    _state.value = UiState.DerivingKeys
                    withContext(Dispatchers.Default) {
                        // The key manager gets the parameters directly instead of the pending
                        // fields.
                        keyManager.deriveAndStoreKeys(username, password, threadApi)
                    }
                }
                MarketplaceApp.instance.uiConfigManager.markAuthenticated()
                _state.value = UiState.Success
            }.onFailure { error ->
                val message = when (error) {
                    is AuthException -> error.errorMessage
                    else -> error.message ?: "Impossible de joindre le serveur"
                }
                _state.value = UiState.Error(message)
            }
        }
    }

    private fun clearCredentials() {
        // Only the references are nulled. Copies already passed to ShowPinInvitation or to other
        // managers are not affected.
        pendingUsername = null
        pendingPassword = null
        pendingHasE2eKeys = false
    }

    override fun onCleared() {
        // Wipes the held credentials when the ViewModel is destroyed, so they do not stay
        // referenced by the scope.
        clearCredentials()
        super.onCleared()
    }
}
