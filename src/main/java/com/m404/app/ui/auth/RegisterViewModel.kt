/*
 * Drives account registration: register launches a coroutine that checks the server with a CSRF
 * fetch, builds key material off the main thread, Base64-encodes it and sends it with the form
 * fields through AuthApi. Progress and outcome go out on one state flow that moves from Idle to
 * GeneratingKeys, then Submitting, then Success or Error, and resetState puts it back to Idle. The
 * private key is sealed with a key derived from username, password and a random salt, and only the
 * sealed bytes, nonce, salt and public key are passed to the request.
 */
package com.m404.app.ui.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.m404.app.MarketplaceApp
import com.m404.app.crypto.NaClCrypto
import com.m404.shared.api.AuthApi
import com.m404.shared.api.AuthException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class RegisterViewModel : ViewModel() {

    /**
     * The screen renders from these states; Success carries the PIN returned by the server, and
     * Error carries a message that is shown as is.
     */
    sealed class UiState {
        data object Idle           : UiState()
        data object GeneratingKeys : UiState()
        data object Submitting     : UiState()
        data class  Success(
            val pin:      String,
            val username: String,
            val role:     String
        ) : UiState()
        data class Error(val message: String) : UiState()
    }

    private val httpClient = MarketplaceApp.instance.httpClient
    private val authApi    = AuthApi(httpClient)

    /**
     * Only this class writes the state; observers get the read-only view below.
     */
    private val _state = MutableStateFlow<UiState>(UiState.Idle)
    val state: StateFlow<UiState> = _state

    fun register(
        username:             String,
        password:             String,
        passwordConfirmation: String,
        role:                 String,
        referralCode:         String? = null
    ) {
        // Each call starts its own coroutine in viewModelScope, which is cancelled when the
        // ViewModel is cleared, and every run writes to the same state.
        viewModelScope.launch {
            _state.value = UiState.GeneratingKeys

            // Step 0 — Obtain a CSRF token before the registration request.
            val csrfResult = authApi.fetchCsrfToken()
            // Only success or failure is checked here; the token value is not read in this method.
            if (csrfResult.isFailure) {
                _state.value = UiState.Error("Impossible de joindre le serveur")
                return@launch
            }

            // ── Step 1: Generate key material on the Default dispatcher ─────
            // Crypto operations run off the main thread.
            val keyMaterial = withContext(Dispatchers.Default) {
                // Generate the key pair
                val (publicKey, privateKey) = NaClCrypto.generateKeyPair()

                // Generate a random salt for key derivation
                val salt = NaClCrypto.generateSalt()

                // Derive a secret key from username + password and the salt
                val derivationInput = "$username$password"
                // A null result means derivation failed, so the private key is wiped before
                // leaving the block.
                val derivedKey = NaClCrypto.deriveKey(derivationInput, salt)
                if (derivedKey == null) {
                    NaClCrypto.wipe(privateKey)
                    return@withContext null
                }

                // Encrypt the private key with the derived key (SecretBox)
                val (encryptedKey, nonce) = NaClCrypto.encryptSecretBox(privateKey, derivedKey)

                // Zero out private key and derived key immediately after use
                NaClCrypto.wipe(privateKey)
                // After sealing, only the encrypted form is kept, so both raw keys are zeroed.
                NaClCrypto.wipe(derivedKey)

                KeyGenerationResult(
                    publicKey           = publicKey,
                    salt                = salt,
                    encryptedPrivateKey = encryptedKey,
                    nonce               = nonce
                )
            }

            // Null comes only from the failed derivation path above.
            if (keyMaterial == null) {
                _state.value = UiState.Error("Erreur lors de la génération des clés")
                return@launch
            }

            // ── Step 2: Encode all byte arrays to Base64 strings ────────────
            val publicKeyB64           = NaClCrypto.toBase64(keyMaterial.publicKey)
            // The byte arrays are passed to the request as text fields.
            val encryptedPrivateKeyB64 = NaClCrypto.toBase64(keyMaterial.encryptedPrivateKey)
            val nonceB64               = NaClCrypto.toBase64(keyMaterial.nonce)
            val saltB64                = NaClCrypto.toBase64(keyMaterial.salt)

            // ── Step 3: Send registration request ───────────────────────────
            _state.value = UiState.Submitting

            // Arguments are positional and must follow AuthApi.register's parameter order; a blank
            // referral code is passed as null.
            val result = authApi.register(
                username,
                password,
                passwordConfirmation,
                role,
                publicKeyB64,
                encryptedPrivateKeyB64,
                nonceB64,
                saltB64,
                referralCode?.takeIf { it.isNotBlank() }
            )

            result
                .onSuccess { response ->
                    val pin = response.pin
                    // Success needs both the success flag and a non-null PIN; the username from
                    // the server wins over the one typed.
                    if (response.success && pin != null) {
                        _state.value = UiState.Success(
                            pin      = pin,
                            username = response.user?.username ?: username,
                            role     = role
                        )
                    } else {
                        _state.value = UiState.Error("Erreur inattendue lors de l'inscription")
                    }
                }
                .onFailure { throwable ->
                    val message = when (throwable) {
                        is AuthException -> throwable.errorMessage
                        else -> throwable.message ?: "Erreur serveur"
                    }
                    // AuthException supplies its own errorMessage; other failures use their
                    // message, or a fixed fallback when it is null.
                    _state.value = UiState.Error(message)
                }
        }
    }

    /**
     * Lets the UI clear a shown Success or Error before another attempt.
     */
    fun resetState() { _state.value = UiState.Idle }

    private data class KeyGenerationResult(
        val publicKey:           ByteArray,
        val salt:                ByteArray,
        val encryptedPrivateKey: ByteArray,
        val nonce:               ByteArray
    )
}
