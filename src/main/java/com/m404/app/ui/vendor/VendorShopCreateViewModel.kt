/*
 * Drives the shop-creation form by keeping its fields, errors and progress flag in one StateFlow
 * that the screen observes. The updaters and submit act only while the state is Form. Submit
 * checks the trimmed name locally, then sends a create request through VendorDashboardApi in
 * viewModelScope. Success replaces the state with Success, after which every call here returns
 * without effect, while a failure puts the server message back on the form.
 */
package com.m404.app.ui.vendor

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.m404.app.MarketplaceApp
import com.m404.app.data.api.VendorDashboardApi
import com.m404.shared.model.VendorShopCreateRequest

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * ViewModel for the vendor shop creation screen.
 *
 * Validates:
 * - Name: min 3, max 50 characters, alphanumeric + spaces + dashes + underscores allowed
 */
class VendorShopCreateViewModel : ViewModel() {

    private val api = VendorDashboardApi(
        MarketplaceApp.instance.httpClient,
        MarketplaceApp.instance.apiCacheManager
    )

    sealed class UiState {
        data class Form(
            val name: String = "",
            val description: String = "",
            val template: String = "default",
            val isSubmitting: Boolean = false,
            val nameError: String? = null,
            val serverError: String? = null,
        ) : UiState()

        data object Success : UiState()
    }

    private val _state = MutableStateFlow<UiState>(UiState.Form())
    val state: StateFlow<UiState> = _state

    // ── Field update functions ──

    fun updateName(name: String) {
        val current = _state.value as? UiState.Form ?: return
        // Editing the name clears both errors, while the other updaters clear only serverError,
        // since nameError describes the name alone.
        _state.value = current.copy(name = name, nameError = null, serverError = null)
    }

    fun updateDescription(description: String) {
        val current = _state.value as? UiState.Form ?: return
        _state.value = current.copy(description = description, serverError = null)
    }

    fun updateTemplate(template: String) {
        val current = _state.value as? UiState.Form ?: return
        _state.value = current.copy(template = template, serverError = null)
    }

    // ── Validation ──

    /** Alphanumeric, spaces, dashes, underscores allowed */
    private val nameRegex = Regex("^[a-zA-Z0-9\\s\\-_]+$")

    /**
     * Submit the form. Validates client-side first:
     * - Names outside 3–50 characters (after trimming) → show error, no network call
     * - Invalid characters → show error, no network call
     */
    fun submit() {
        val form = _state.value as? UiState.Form ?: return
        // Stops repeated taps from launching a second create request while one is still running.
        if (form.isSubmitting) return

        val trimmedName = form.name.trim()
        val validationError = when {
            // Length is checked on the trimmed name before the regex, so " ab " gets the length
            // message even though its characters would match.
            trimmedName.length < 3 || trimmedName.length > 50 -> "Le nom doit contenir entre 3 et 50 caractères."
            !nameRegex.matches(trimmedName) -> "Le nom ne peut contenir que des lettres, chiffres, espaces, tirets et underscores."
            else -> null
        }

        if (validationError != null) {
            // Input validation failed, no network call needed
            _state.value = form.copy(nameError = validationError)
            return
        }

        // isSubmitting is set before the coroutine starts, so a repeated submit returns at the
        // guard above.
        _state.value = form.copy(isSubmitting = true, nameError = null, serverError = null)

        viewModelScope.launch {
            api.createShop(
                VendorShopCreateRequest(
                    trimmedName,
                    form.description.ifBlank { null },
                    form.template
                )
            ).fold(
                onSuccess = { _ ->
                    _state.value = UiState.Success
                },
                onFailure = { e ->
                    val currentForm = _state.value as? UiState.Form ?: return@fold
                    _state.value = currentForm.copy(
                        isSubmitting = false,
                        serverError = e.message ?: "Erreur lors de la création."
                    )
                }
            )
        }
    }
}
