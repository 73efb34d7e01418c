/*
 * Runs a three-stage account recovery: a username gets a challenge and token from the server, the
 * user's signed copy of that challenge is verified for a reset token, and a new password is sent
 * with that reset token. All data lives in one Form held in a StateFlow that the setters edit
 * field by field. initiate, verify and resetPassword must run in that order, because each sends
 * values stored by the one before. Each action takes a snapshot of the form before launching and
 * writes back copies of it, so any edits made while a request is pending are lost when it
 * completes.
 */
package com.m404.app.ui.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.m404.app.MarketplaceApp
import com.m404.shared.api.RecoveryApi
import com.m404.shared.network.PlatformHttpClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * ViewModel for PGP-based account recovery.
 *
 * 3-step flow:
 * 1. User enters username -> server generates challenge
 * 2. User signs challenge with their PGP key
 * 3. User enters new password -> token-based reset
 */
public class PgpRecoveryViewModel : ViewModel() {

    /**
     * The shared client is cast to PlatformHttpClient, so building this ViewModel throws
     * ClassCastException if the app holds another client type.
     */
    private val api = RecoveryApi(
        MarketplaceApp.instance.httpClient as PlatformHttpClient,
    )

    /**
     * Starts at USERNAME with every field empty and nothing submitting.
     */
    private val _state = MutableStateFlow<UiState>(UiState.Form())
    public val state: StateFlow<UiState> = _state

    /**
     * Steps only move forward: initiate goes to CHALLENGE, verify to RESET, and resetPassword to
     * SUCCESS. No method here moves back.
     */
    public enum class Step {
        USERNAME,
        CHALLENGE,
        RESET,
        SUCCESS,
    }

    /**
     * Form is the only subtype, so the `is UiState.Form` checks and `as?` casts below always
     * succeed.
     */
    public sealed class UiState {
        public data class Form(
            public val step: Step = Step.USERNAME,
            public val username: String = "",
            public val challenge: String = "",
            public val token: String = "",
            public val signedChallenge: String = "",
            public val password: String = "",
            public val passwordConfirmation: String = "",
            public val resetToken: String = "",
            public val isSubmitting: Boolean = false,
            public val error: String? = null,
            public val successMessage: String? = null,
        ) : UiState()
    }

    public fun setUsername(username: String) {
        _state.update { s -> if (s is UiState.Form) s.copy(username = username) else s }
    }

    public fun setSignedChallenge(text: String) {
        _state.update { s -> if (s is UiState.Form) s.copy(signedChallenge = text) else s }
    }

    public fun setPassword(password: String) {
        _state.update { s -> if (s is UiState.Form) s.copy(password = password) else s }
    }

    public fun setPasswordConfirmation(confirmation: String) {
        _state.update { s -> if (s is UiState.Form) s.copy(passwordConfirmation = confirmation) else s }
    }

    public fun initiate() {
        val form = _state.value as? UiState.Form ?: return
        // A blank username returns without a request or an error message, so the UI gets no
        // feedback.
        if (form.username.isBlank()) return

        viewModelScope.launch {
            // Clears any earlier error and marks the form busy before the network call.
            _state.value = form.copy(isSubmitting = true, error = null)
            api.initiatePgp(form.username)
                .onSuccess { result ->
                    val token = result.token
                    val challenge = result.challenge
                    // All three must hold. For example, success=true with a null token takes the
                    // else branch and shows the server error, or "Erreur" if there is none.
                    if (result.success && challenge != null && token != null) {
                        _state.value = form.copy(
                            step = Step.CHALLENGE,
                            challenge = challenge,
                            token = token,
                            isSubmitting = false,
                        )
                    } else {
                        _state.value = form.copy(
                            isSubmitting = false,
                            error = result.error ?: "Erreur",
                        )
                    }
                }
                .onFailure { e ->
                    _state.value = form.copy(isSubmitting = false, error = e.message)
                }
        }
    }

    public fun verify() {
        val form = _state.value as? UiState.Form ?: return
        // A blank signed text is ignored silently, the same way as a blank username.
        if (form.signedChallenge.isBlank()) return

        viewModelScope.launch {
            _state.value = form.copy(isSubmitting = true, error = null)
            // Sends the token and challenge that initiate stored, together with the pasted signed
            // text.
            api.verifyPgp(form.token, form.signedChallenge, form.challenge)
                .onSuccess { result ->
                    val resetToken = result.resetToken
                    // Only a successful result with a non-null reset token advances to RESET.
                    if (result.success && resetToken != null) {
                        _state.value = form.copy(
                            step = Step.RESET,
                            resetToken = resetToken,
                            isSubmitting = false,
                        )
                    } else {
                        _state.value = form.copy(
                            isSubmitting = false,
                            error = result.error ?: "Signature invalide",
                        )
                    }
                }
                .onFailure { e ->
                    _state.value = form.copy(isSubmitting = false, error = e.message)
                }
        }
    }

    public fun resetPassword() {
        val form = _state.value as? UiState.Form ?: return
        // Passwords under 12 characters (for example 11) return with no request and no error set.
        if (form.password.length < 12) return
        // A confirmation that does not match also returns silently, so the UI must show its own
        // validation messages.
        if (form.password != form.passwordConfirmation) return

        viewModelScope.launch {
            _state.value = form.copy(isSubmitting = true, error = null)
            api.resetPassword(form.resetToken, form.password)
                .onSuccess { result ->
                    if (result.success) {
                        // On success the form keeps its password fields and stores the server's
                        // message for the SUCCESS screen.
                        _state.value = form.copy(
                            step = Step.SUCCESS,
                            isSubmitting = false,
                            successMessage = result.message,
                        )
                    } else {
                        _state.value = form.copy(
                            isSubmitting = false,
                            error = result.error ?: "Erreur",
                        )
                    }
                }
                .onFailure { e ->
                    _state.value = form.copy(isSubmitting = false, error = e.message)
                }
        }
    }
}
