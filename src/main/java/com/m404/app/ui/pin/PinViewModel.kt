/*
 * Runs the six-digit PIN unlock screen. Digits collect in enteredPin, and the sixth digit starts
 * validation off the main dispatcher. Each outcome becomes a UiState that the screen observes
 * through state. A valid PIN then decrypts stored credentials and signs in automatically: users go
 * through AuthApi, with an optional second-factor step finished by verify2fa, and couriers go
 * through LivreurApi. Both paths wait for Tor circuits first and report problems as
 * AutoLoginFailed, which retryAutoLogin can replay. Duress and wipe results are only signalled;
 * the screen must call activateDuress or wipeAll to act on them.
 */
package com.m404.app.ui.pin

import android.content.Context
import android.webkit.CookieManager
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.m404.app.MarketplaceApp
import com.m404.app.TorManager
import com.m404.app.data.api.LivreurApi
import com.m404.app.data.api.ThreadApi
import com.m404.app.security.PinManager
import com.m404.shared.api.AuthApi
import com.m404.shared.api.AuthException
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class PinViewModel : ViewModel() {

    /**
     * One state is current at a time. Validating and AutoLoggingIn also lock the keypad, because
     * onDigitEntered and onBackspace return early while either is set.
     */
    sealed class UiState {
        data object Idle : UiState()
        data object Validating : UiState()

        /** PIN valid — auto-login starting */
        data object AutoLoggingIn : UiState()

        /** PIN valid and auto-login succeeded — navigate to home */
        data class Success(val accountType: PinManager.AccountType) : UiState()

        /** Auto-login failed — navigate to login screen */
        data class AutoLoginFailed(val message: String) : UiState()

        /** Server requires 2FA */
        data class Requires2fa(
            val isVerifying: Boolean = false,
            val error: String? = null,
        ) : UiState()

        /**
         * remainingAttempts is copied unchanged from PinManager's Failed result. The entered PIN
         * has already been cleared when this state is emitted.
         */
        data class Error(
            val message: String,
            val remainingAttempts: Int,
        ) : UiState()
        /**
         * Nothing is erased when this state is set; erasing happens only when the screen calls
         * wipeAll.
         */
        data object WipeRequired : UiState()
        /**
         * validatePin always emits this with null credentials. Credentials produced later by
         * activateDuress reach the screen through its callback, not through this state.
         */
        data class DuressActivated(val credentials: PinManager.AutoLoginCredentials?) : UiState()
    }

    internal val pinManager = MarketplaceApp.instance.pinManager
    private val httpClient = MarketplaceApp.instance.httpClient
    /**
     * All three API clients are built on the one app-wide httpClient instance.
     */
    private val authApi = AuthApi(httpClient)
    private val threadApi = ThreadApi(httpClient, MarketplaceApp.instance.apiCacheManager)
    private val livreurApi = LivreurApi(httpClient)
    private val keyManager = MarketplaceApp.instance.e2eKeyManager
    private val uiConfigManager = MarketplaceApp.instance.uiConfigManager
    private val sessionRecoveryManager = MarketplaceApp.instance.sessionRecoveryManager

    private val _state = MutableStateFlow<UiState>(UiState.Idle)
    val state: StateFlow<UiState> = _state

    /**
     * Never longer than six characters, because onDigitEntered refuses input past that length. The
     * characters themselves are not checked here.
     */
    private val _enteredPin = MutableStateFlow("")
    val enteredPin: StateFlow<String> = _enteredPin

    /**
     * Set to true only for the 300 ms error flash in validatePin. Any keypad press clears it at
     * once.
     */
    private val _isError = MutableStateFlow(false)
    val isError: StateFlow<Boolean> = _isError

    /**
     * Set only when validation reports duress. activateDuress reads it and then clears it.
     */
    private var pendingDuressCode: String? = null

    /** Stored PIN + type for retry after Tor failure */
    private var lastValidatedPin: String? = null
    /**
     * Saved only after a successful validation, so retryAutoLogin can sign in again without asking
     * for the PIN. onCleared drops both values.
     */
    private var lastAccountType: PinManager.AccountType? = null

    // 2FA pending state
    private var pendingUsername: String? = null
    private var pendingPassword: String? = null
    /**
     * These values survive between a login that answers requires2fa and the later verify2fa call.
     * They are cleared by completeUserLogin, by the fallback branch of retryAutoLogin and by
     * onCleared.
     */
    private var pendingHasE2eKeys: Boolean = false

    /**
     * Example: with "12345" entered, digit "6" makes "123456" and starts validatePin. After that,
     * more digits are dropped by the length check until the field is cleared.
     */
    fun onDigitEntered(digit: String) {
        val current = _state.value
        if (current is UiState.Validating || current is UiState.AutoLoggingIn) return
        if (_enteredPin.value.length >= 6) return

        _isError.value = false
        _enteredPin.value = _enteredPin.value + digit

        // The check is for exactly six, so each complete entry starts validation once.
        if (_enteredPin.value.length == 6) {
            validatePin()
        }
    }

    fun onBackspace() {
        val current = _state.value
        if (current is UiState.Validating || current is UiState.AutoLoggingIn) return
        if (_enteredPin.value.isEmpty()) return

        _isError.value = false
        _enteredPin.value = _enteredPin.value.dropLast(1)
    }

    /**
     * Only the entry and the error flash are reset; state keeps its current value.
     */
    fun clearPin() {
        _enteredPin.value = ""
        _isError.value = false
    }

    /**
     * Launched in viewModelScope, so the work is cancelled together with the view model.
     */
    private fun validatePin() {
        viewModelScope.launch {
            _state.value = UiState.Validating
            // The PIN is read after the state becomes Validating, and from that point keypad edits
            // are refused.
            val pin = _enteredPin.value

            // Keep PIN validation off the main dispatcher.
            val result = withContext(Dispatchers.Default) {
                pinManager.validatePin(pin)
            }

            when (result) {
                is PinManager.ValidationResult.Success -> {
                    // The account type is read only after a successful validation. It is stored
                    // with the PIN so a retry can choose the same login path.
                    val accountType = pinManager.getAccountType()
                    lastValidatedPin = pin
                    lastAccountType = accountType
                    performAutoLogin(pin, accountType)
                }
                is PinManager.ValidationResult.DuressTriggered -> {
                    // Nothing else runs until the screen calls activateDuress, which consumes this
                    // PIN.
                    pendingDuressCode = pin
                    _state.value = UiState.DuressActivated(null)
                }
                is PinManager.ValidationResult.Failed -> {
                    // A wrong PIN clears the entry, shows the remaining attempts and flashes
                    // isError for 300 ms. The state stays Error after the flash ends.
                    _isError.value = true
                    _enteredPin.value = ""
                    _state.value = UiState.Error(
                        message = "Code PIN incorrect",
                        remainingAttempts = result.remainingAttempts,
                    )
                    delay(300)
                    _isError.value = false
                }
                is PinManager.ValidationResult.WipeRequired -> {
                    _state.value = UiState.WipeRequired
                }
            }
        }
    }

    /**
     * AutoLoggingIn locks the keypad for the whole sign-in. The user path ends in Success,
     * AutoLoginFailed or Requires2fa; the courier path ends in Success or AutoLoginFailed.
     */
    private suspend fun performAutoLogin(pin: String, accountType: PinManager.AccountType) {
        _state.value = UiState.AutoLoggingIn

        when (accountType) {
            PinManager.AccountType.USER -> performUserAutoLogin(pin)
            PinManager.AccountType.LIVREUR -> performLivreurAutoLogin(pin)
        }
    }

    private suspend fun performUserAutoLogin(pin: String) {
        // A null result means no usable stored credentials, and the method stops before any
        // network call.
        val credentials = pinManager.decryptCredentials(pin)
        if (credentials == null) {
            _state.value = UiState.AutoLoginFailed("Impossible de déchiffrer les identifiants.")
            return
        }

        val (username, password) = credentials

        // Clear stale cookies before login to ensure a clean session.
        clearStaleCookies()

        // Wait for Tor circuits to be ready before hitting the network.
        val torManager = TorManager.getInstance(MarketplaceApp.instance)
        // If this returns false, the method stops before any request is sent.
        val torReady = torManager.waitForCircuitsReady()
        if (!torReady) {
            _state.value = UiState.AutoLoginFailed(
                "Impossible de joindre le serveur. Le réseau Tor n'est pas encore prêt."
            )
            return
        }

        // 1. Fetch CSRF
        val csrfResult = authApi.fetchCsrfToken()
        // If the CSRF fetch fails, the method stops before the credentials are sent.
        if (csrfResult.isFailure) {
            _state.value = UiState.AutoLoginFailed("Impossible de joindre le serveur.")
            return
        }

        // 2. Login
        val loginResult = authApi.login(username, password)

        if (loginResult.isSuccess) {
            val auth = loginResult.getOrThrow()
            // The credentials and the E2E flag are kept so verify2fa can finish the sign-in
            // through completeUserLogin.
            if (auth.requires2fa) {
                pendingUsername = username
                pendingPassword = password
                pendingHasE2eKeys = auth.hasE2eKeys
                _state.value = UiState.Requires2fa()
                return
            }
            completeUserLogin(username, password, auth.hasE2eKeys)
            return
        }

        // If the error is an AuthException, its errorMessage is shown; otherwise a generic message
        // is used.
        loginResult.exceptionOrNull()?.let { error ->
            _state.value = UiState.AutoLoginFailed(
                (error as? AuthException)?.errorMessage ?: "Connexion échouée."
            )
        }
    }

    /**
     * This is the shared last step for a direct login, a verified second factor and the 401
     * recovery in verify2fa. It caches the credentials, derives keys, flushes cookies, starts the
     * UI configuration and push notifications, and then emits Success.
     */
    private suspend fun completeUserLogin(username: String, password: String, hasE2eKeys: Boolean) {
        sessionRecoveryManager.cacheCredentials(username, password)

        // Derive and store E2E keys — retry up to 3 times with backoff.
        if (hasE2eKeys) {
            withContext(Dispatchers.Default) {
                var lastError: Exception? = null
                for (attempt in 1..3) {
                    try {
                        keyManager.deriveAndStoreKeys(username, password, threadApi)
                        lastError = null
                        break
                    } catch (e: Exception) {
                        lastError = e
                        android.util.Log.w("PinViewModel", "E2E key derivation attempt $attempt/3 failed", e)
                        if (attempt < 3) kotlinx.coroutines.delay(attempt * 2000L)
                    }
                }
                if (lastError != null) {
                    android.util.Log.w("PinViewModel", "E2E key derivation failed after 3 attempts")
                }
            }
        }

        // Persist cookies on the main thread.
        withContext(Dispatchers.Main) {
            // Cookies are flushed on the main dispatcher after key derivation, so they are written
            // before the UI configuration starts.
            CookieManager.getInstance().flush()
        }
        uiConfigManager.markAuthenticated()
        uiConfigManager.initialize()
        uiConfigManager.startPeriodicRefresh()
        MarketplaceApp.instance.pushNotificationManager.initialize()

        // Clear pending 2FA state
        pendingUsername = null
        pendingPassword = null
        pendingHasE2eKeys = false

        _state.value = UiState.Success(PinManager.AccountType.USER)
    }

    /**
     * Decrypts a shop slug, username and password with the PIN. A null result fails before any
     * network call.
     */
    private suspend fun performLivreurAutoLogin(pin: String) {
        val credentials = pinManager.decryptLivreurCredentials(pin)
        if (credentials == null) {
            _state.value = UiState.AutoLoginFailed("Impossible de déchiffrer les identifiants.")
            return
        }

        // A courier signs in with the shop's slug and no second factor, so this path never enters
        // Requires2fa.
        val (shopSlug, username, password) = credentials
        // Wait for Tor circuits before logging in.
        val torManager = TorManager.getInstance(MarketplaceApp.instance)
        val torReady = torManager.waitForCircuitsReady()
        if (!torReady) {
            _state.value = UiState.AutoLoginFailed(
                "Impossible de joindre le serveur. Le réseau Tor n'est pas encore prêt."
            )
            return
        }
        val result = livreurApi.login(shopSlug, username, password)

        if (result.isSuccess) {
            val auth = result.getOrThrow()
            val token = auth.token
            // Success needs both the success flag and a non-null token. The token goes into the
            // private "livreur" preferences (mode 0) through apply(), which writes asynchronously.
            if (auth.success && token != null) {
                MarketplaceApp.instance
                    .getSharedPreferences("livreur", 0)
                    .edit()
                    .putString("token", token)
                    .apply()
                _state.value = UiState.Success(PinManager.AccountType.LIVREUR)
                return
            }
            // Shows the server's error text if there is one, otherwise a generic message.
            _state.value = UiState.AutoLoginFailed(auth.error ?: "Connexion échouée.")
            return
        }

        // A failed Result always carries an exception, so a network failure always sets
        // AutoLoginFailed.
        result.exceptionOrNull()?.let { error ->
            _state.value = UiState.AutoLoginFailed(error.message ?: "Connexion échouée.")
        }
    }

    /**
     * Sets isVerifying while the code is checked. If the check succeeds, the sign-in completes
     * with the credentials kept from the first login.
     */
    fun verify2fa(code: String) {
        viewModelScope.launch {
            _state.value = UiState.Requires2fa(isVerifying = true)

            val result = authApi.verify2fa(code)
            if (result.isSuccess) {
                val username = pendingUsername
                val password = pendingPassword
                val hasE2eKeys = pendingHasE2eKeys
                if (username != null && password != null) {
                    completeUserLogin(username, password, hasE2eKeys)
                } else {
                    _state.value = UiState.AutoLoginFailed("Identifiants perdus.")
                }
                return@launch
            }

            // Auto-recover on 401 by logging in again
            val error = result.exceptionOrNull()
            if (error is AuthException && error.code == 401) {
                val username = pendingUsername
                val password = pendingPassword
                if (username == null || password == null) {
                    _state.value = UiState.AutoLoginFailed("Session expirée.")
                    return@launch
                }
                val csrfResult = authApi.fetchCsrfToken()
                if (csrfResult.isFailure) {
                    // A CSRF failure here keeps the user on the 2FA screen with an error instead
                    // of failing the sign-in.
                    _state.value = UiState.Requires2fa(error = "Session expirée. Veuillez réessayer.")
                    return@launch
                }
                val retryResult = authApi.login(username, password)
                if (retryResult.isSuccess) {
                    val retryAuth = retryResult.getOrThrow()
                    if (retryAuth.requires2fa) {
                        pendingHasE2eKeys = retryAuth.hasE2eKeys
                        _state.value = UiState.Requires2fa(
                            error = "Code expiré. Veuillez réessayer.",
                        )
                    } else {
                        completeUserLogin(username, password, retryAuth.hasE2eKeys)
                    }
                    return@launch
                }
                // A failed retry always has an exception, so every failed retry ends here. The
                // shared error message below is therefore reached only for errors other than 401.
                if (retryResult.exceptionOrNull() != null) {
                    _state.value = UiState.AutoLoginFailed("Session expirée.")
                    return@launch
                }
            }

            // Shows the AuthException's own message if there is one, otherwise a generic
            // invalid-code message.
            val message = if (error is AuthException) {
                error.errorMessage
            } else {
                "Code invalide."
            }
            _state.value = UiState.Requires2fa(error = message)
        }
    }

    /**
     * Acts only when an error is showing. It also resets isVerifying to false.
     */
    fun clear2faError() {
        val current = _state.value
        if (current is UiState.Requires2fa && current.error != null) {
            _state.value = UiState.Requires2fa(isVerifying = false, error = null)
        }
    }

    /**
     * With saved values, this reconnects Tor and replays performAutoLogin without validating the
     * PIN again. Without them, it returns to Idle and drops the kept 2FA credentials.
     */
    fun retryAutoLogin() {
        val pin = lastValidatedPin
        val accountType = lastAccountType
        if (pin != null && accountType != null) {
            viewModelScope.launch {
                // Re-establish Tor circuits, then retry auto-login.
                val torManager = TorManager.getInstance(MarketplaceApp.instance)
                torManager.ensureConnected()
                performAutoLogin(pin, accountType)
            }
        } else {
            // If we don't have stored credentials, reset to idle
            _state.value = UiState.Idle
            _enteredPin.value = ""
            _isError.value = false
            pendingUsername = null
            pendingPassword = null
            pendingHasE2eKeys = false
        }
    }

    /**
     * Passes the stored duress PIN to PinManager, clears it, and then hands whatever PinManager
     * returns to onComplete inside viewModelScope.
     */
    fun activateDuress(context: Context, onComplete: (PinManager.AutoLoginCredentials?) -> Unit) {
        viewModelScope.launch {
            val pin = pendingDuressCode ?: ""
            val creds = pinManager.activateDuress(context, pin)
            pendingDuressCode = null
            onComplete(creds)
        }
    }

    /**
     * onComplete runs only after PinManager.wipeAll returns.
     */
    fun wipeAll(context: Context, onComplete: () -> Unit) {
        viewModelScope.launch {
            pinManager.wipeAll(context)
            onComplete()
        }
    }

    /**
     * The kept 2FA credentials and the last validated PIN are left as they are here.
     */
    fun resetState() {
        _state.value = UiState.Idle
        _enteredPin.value = ""
        _isError.value = false
    }

    /**
     * Runs when the view model is destroyed, which also cancels any coroutine still running in
     * viewModelScope.
     */
    override fun onCleared() {
        // Drop references to plaintext credentials.
        pendingUsername = null
        pendingPassword = null
        lastValidatedPin = null
        lastAccountType = null
        super.onCleared()
    }

    /**
     * removeAllCookies reports completion through a callback. suspendCoroutine waits for that
     * callback, so flush runs only after removal finishes. Both calls run on the main dispatcher.
     */
    private suspend fun clearStaleCookies() {
        val manager = CookieManager.getInstance()
        withContext(Dispatchers.Main) {
            suspendCoroutine { cont ->
                manager.removeAllCookies { cont.resume(Unit) }
            }
            manager.flush()
        }
    }

    companion object {
        private const val TAG = "PinViewModel"
    }
}
