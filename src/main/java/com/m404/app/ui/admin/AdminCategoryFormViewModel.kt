/*
 * Drives an admin form that creates or edits a category, keeping all screen state in one
 * StateFlow. One of the load functions must run first: it moves state from Loading either to a
 * Form built from the API response or to Error. Field updates copy the current Form and clear the
 * matching error and any server error. submit validates a snapshot of the Form and marks it as
 * submitting. It then sends a create or update request and ends either in Success or back in the
 * Form with a server error.
 */
package com.m404.app.ui.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.m404.app.MarketplaceApp
import com.m404.shared.api.AdminCategoriesApi
import com.m404.shared.model.AdminCategoryParentDto
import com.m404.shared.model.AdminCategoryRequest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Handles both create mode (categoryId == null) and edit mode (categoryId != null).
 * All validation happens client-side before hitting the network.
 */
class AdminCategoryFormViewModel : ViewModel() {

    /**
     * Built once per view model from the shared app HTTP client; every network call below goes
     * through it.
     */
    private val api = AdminCategoriesApi(MarketplaceApp.instance.httpClient)

    // ── UI state ──────────────────────────────────────────────────────────────

    sealed class UiState {
        data object Loading : UiState()
        // sortOrder stays a String so that partial or invalid input can be shown, and it is only
        // parsed in submit. errors is keyed by field, "name" or "sort_order".
        data class Form(
            val isEdit: Boolean = false,
            val categoryId: Int? = null,
            val name: String = "",
            val slug: String = "",
            val parentId: Int? = null,
            val sortOrder: String = "0",
            val isActive: Boolean = true,
            /** Categories that can be picked as parent. */
            val availableParents: List<AdminCategoryParentDto> = emptyList(),
            val isSubmitting: Boolean = false,
            val errors: Map<String, String> = emptyMap(),
            val serverError: String? = null,
        ) : UiState()
        data object Success : UiState()
        data class Error(val message: String) : UiState()
    }

    /**
     * Stays Loading until a load function completes.
     */
    private val _state = MutableStateFlow<UiState>(UiState.Loading)
    val state: StateFlow<UiState> = _state

    // ── Init ──────────────────────────────────────────────────────────────────

    /**
     * Load the form with data for editing an existing category.
     */
    fun loadForEdit(id: Int) {
        viewModelScope.launch {
            _state.value = UiState.Loading
            // Edit mode pre-fills every field from the fetched category and takes the parent
            // choices from the same response.
            api.getCategory(id)
                .onSuccess { response ->
                    val cat = response.category
                    _state.value = UiState.Form(
                        isEdit             = true,
                        categoryId         = cat.id,
                        name               = cat.name,
                        slug               = cat.slug,
                        parentId           = cat.parentId,
                        sortOrder          = cat.sortOrder.toString(),
                        isActive           = cat.isActive,
                        availableParents   = response.parents,
                    )
                }
                .onFailure { _state.value = UiState.Error(it.message ?: "Unknown error") }
        }
    }

    /**
     * Load the form for creating a new category — fetches the available parents list.
     */
    fun loadForCreate() {
        viewModelScope.launch {
            _state.value = UiState.Loading
            // Create mode keeps the Form defaults: empty name and slug, no parent, order "0" and
            // active.
            api.getCategories()
                .onSuccess { response ->
                    _state.value = UiState.Form(
                        isEdit           = false,
                        availableParents = response.parents,
                    )
                }
                .onFailure { _state.value = UiState.Error(it.message ?: "Unknown error") }
        }
    }

    // ── Field update helpers ──────────────────────────────────────────────────

    fun updateName(v: String) = updateForm { it.copy(name = v, errors = it.errors - "name", serverError = null) }
    /**
     * These updates clear only the server error, because validation sets no error key for these
     * fields.
     */
    fun updateSlug(v: String) = updateForm { it.copy(slug = v, serverError = null) }
    fun updateParentId(v: Int?) = updateForm { it.copy(parentId = v, serverError = null) }
    fun updateSortOrder(v: String) = updateForm { it.copy(sortOrder = v, errors = it.errors - "sort_order", serverError = null) }
    fun updateIsActive(v: Boolean) = updateForm { it.copy(isActive = v, serverError = null) }

    // ── Submit ────────────────────────────────────────────────────────────────

    fun submit() {
        // The isSubmitting flag set below makes a second tap return here, so no duplicate request
        // is sent.
        val current = _state.value as? UiState.Form ?: return
        if (current.isSubmitting) return

        // Client-side validation
        val errors = mutableMapOf<String, String>()
        if (current.name.isBlank()) errors["name"] = "Name is required."
        // This runs after the blank check, so a name of 101 spaces gets the length message instead
        // of the required one.
        if (current.name.length > 100) errors["name"] = "Name must not exceed 100 characters."
        val sortOrderInt = current.sortOrder.toIntOrNull()
        // "0" passes this check, while "-3" and "abc" fail it.
        if (sortOrderInt == null || sortOrderInt < 0) errors["sort_order"] = "Order must be a positive integer."

        // When validation fails, the Form stays editable and this map replaces any earlier errors.
        if (errors.isNotEmpty()) {
            _state.value = current.copy(errors = errors)
            return
        }

        _state.value = current.copy(isSubmitting = true, errors = emptyMap(), serverError = null)

        // The request comes from the snapshot taken at submit, so edits made while it is in flight
        // stay in state but are not sent.
        viewModelScope.launch {
            // Name and slug are trimmed, and a blank slug becomes null. sortOrderInt cannot be
            // null here, because validation would have returned already.
            val request = AdminCategoryRequest(
                name      = current.name.trim(),
                slug      = current.slug.trim().ifEmpty { null },
                parent_id = current.parentId,
                sort_order = sortOrderInt!!,
                is_active  = current.isActive,
            )
            // An update is sent only when the Form is in edit mode and holds an id; otherwise a
            // create request is sent.
            val result = if (current.isEdit && current.categoryId != null) {
                api.updateCategory(current.categoryId, request)
            } else {
                api.createCategory(request)
            }
            result
                .onSuccess { resp ->
                    if (resp.success) {
                        _state.value = UiState.Success
                    } else {
                        // State is re-read so that edits made during the call are kept; if it is
                        // no longer a Form, nothing changes.
                        val c = _state.value as? UiState.Form ?: return@onSuccess
                        _state.value = c.copy(isSubmitting = false, serverError = resp.message)
                    }
                }
                .onFailure { e ->
                    val c = _state.value as? UiState.Form ?: return@onFailure
                    // A thrown failure becomes the server error and makes submitting possible
                    // again.
                    _state.value = c.copy(isSubmitting = false, serverError = e.message ?: "Save error")
                }
        }
    }

    // ── Internal helper ───────────────────────────────────────────────────────

    private inline fun updateForm(transform: (UiState.Form) -> UiState.Form) {
        // Updates are dropped while Loading, Error or Success is shown.
        val current = _state.value as? UiState.Form ?: return
        _state.value = transform(current)
    }
}
