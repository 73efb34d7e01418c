/*
 * Drives an admin form that creates a new channel or edits an existing one, exposing its progress
 * as a single observable state. The screen first calls loadForCreate or loadForEdit to move out of
 * Loading into Form. Field updates then rewrite that Form, and submit validates it, sends it to
 * the channel API and moves to Success or back to Form with a server error. Every update and
 * result replaces the whole state value with a copied Form rather than mutating it.
 */
package com.m404.app.ui.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.m404.app.MarketplaceApp
import com.m404.shared.api.AdminChannelApi
import com.m404.shared.model.AdminChannelRequest

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class AdminChannelFormViewModel : ViewModel() {

    sealed class UiState {
        data object Loading : UiState()

        /**
         * The errors map is keyed by field name, and only the key "name" is ever written.
         */
        data class Form(
            val isEdit: Boolean = false,
            val channelId: String? = null,
            val name: String = "",
            val slug: String = "",
            val description: String = "",
            val isActive: Boolean = true,
            val isMandatory: Boolean = false,
            val isSubmitting: Boolean = false,
            val errors: Map<String, String> = emptyMap(),
            val serverError: String? = null
        ) : UiState()

        data object Success : UiState()
        data class Error(val message: String) : UiState()
    }

    /**
     * The client is built from the application's shared HTTP client when the view model is
     * constructed.
     */
    private val api = AdminChannelApi(MarketplaceApp.instance.httpClient)

    /**
     * Field updates and submit do nothing while the state is not Form, so one of the load methods
     * must run first.
     */
    private val _state = MutableStateFlow<UiState>(UiState.Loading)
    val state: StateFlow<UiState> = _state

    // ── Load ──────────────────────────────────────────────────────────────

    fun loadForCreate() {
        _state.value = UiState.Form()
    }

    fun loadForEdit(id: String) {
        viewModelScope.launch {
            // A failed fetch leaves the screen in Error with no Form, so field updates are ignored
            // afterwards.
            _state.value = UiState.Loading
            api.getChannel(id)
                .onSuccess { resp ->
                    val c = resp.channel
                    // A null description becomes an empty string here, and submit turns it back
                    // into null.
                    _state.value = UiState.Form(
                        isEdit      = true,
                        channelId   = c.id,
                        name        = c.name,
                        slug        = c.slug,
                        description = c.description ?: "",
                        isActive    = c.isActive,
                        isMandatory = c.isMandatory
                    )
                }
                .onFailure { _state.value = UiState.Error(it.message ?: "Unknown error") }
        }
    }

    // ── Field updates ─────────────────────────────────────────────────────

    fun updateName(v: String) = updateForm {
        // Auto-generate slug from name in create mode
        if (!it.isEdit) it.copy(name = v, slug = toSlug(v), errors = it.errors - "name", serverError = null)
        else it.copy(name = v, errors = it.errors - "name", serverError = null)
    }

    /**
     * In create mode, each name change overwrites a hand-typed slug. For example, "Hello, World 2"
     * becomes "hello-world-2": it is lowercased, the comma is stripped and spaces turn into
     * dashes. Edit mode never regenerates the slug.
     */
    fun updateSlug(v: String)        = updateForm { it.copy(slug = v, serverError = null) }
    fun updateDescription(v: String) = updateForm { it.copy(description = v, serverError = null) }
    fun updateIsActive(v: Boolean)   = updateForm { it.copy(isActive = v, serverError = null) }
    fun updateIsMandatory(v: Boolean) = updateForm { it.copy(isMandatory = v, serverError = null) }

    // ── Submit ────────────────────────────────────────────────────────────

    fun submit() {
        val form = _state.value as? UiState.Form ?: return
        // This flag blocks a second request while the first is still running.
        if (form.isSubmitting) return

        val errors = mutableMapOf<String, String>()
        if (form.name.isBlank()) errors["name"] = "Name is required."
        // Both checks use the untrimmed name, and this one overwrites the blank message. For
        // example, 101 spaces produce the length error.
        if (form.name.length > 100) errors["name"] = "Name must not exceed 100 characters."
        if (errors.isNotEmpty()) {
            _state.value = form.copy(errors = errors)
            return
        }

        _state.value = form.copy(isSubmitting = true, errors = emptyMap(), serverError = null)

        viewModelScope.launch {
            // Blank slug and description are sent as null rather than as empty strings.
            val req = AdminChannelRequest(
                name        = form.name.trim(),
                slug        = form.slug.trim().takeIf { it.isNotEmpty() },
                description = form.description.trim().takeIf { it.isNotEmpty() },
                isActive    = form.isActive,
                isMandatory = form.isMandatory
            )

            // An edit without a channelId falls through to create.
            val result = if (form.isEdit && form.channelId != null) {
                api.updateChannel(form.channelId, req)
            } else {
                api.createChannel(req)
            }

            result
                .onSuccess { resp ->
                    if (resp.success) {
                        _state.value = UiState.Success
                    } else {
                        // The state is read again rather than reusing form. This keeps edits made
                        // during the request, and the result is dropped if the state is no longer
                        // a Form.
                        val cur = _state.value as? UiState.Form ?: return@onSuccess
                        _state.value = cur.copy(isSubmitting = false, serverError = resp.message)
                    }
                }
                .onFailure { ex ->
                    val cur = _state.value as? UiState.Form ?: return@onFailure
                    _state.value = cur.copy(isSubmitting = false, serverError = ex.message ?: "Save error")
                }
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────

    private fun toSlug(name: String): String =
        name.trim().lowercase()
            .replace(Regex("[^a-z0-9\\s-]"), "")
            .replace(Regex("\\s+"), "-")
            .replace(Regex("-+"), "-")
            .trimEnd('-')

    /**
     * Applies the transform only when the current state is a Form.
     */
    private inline fun updateForm(transform: (UiState.Form) -> UiState.Form) {
        val cur = _state.value as? UiState.Form ?: return
        _state.value = transform(cur)
    }
}
