/*
 * Backs an admin form that creates or edits one FAQ entry, keeping every field in a single
 * FormState exposed as a read-only StateFlow. load fills the form and the list of existing
 * categories from AdminFaqApi, the set* methods change one field each, and save checks the
 * required text fields before it sends a create or update request. The itemId given to load and to
 * save picks edit or create mode, so callers should pass the same value to both. Requests run in
 * viewModelScope and write their outcome back into the shared state.
 */
package com.m404.app.ui.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.m404.app.MarketplaceApp
import com.m404.shared.api.AdminFaqApi
import com.m404.shared.model.AdminFaqRequest
import com.m404.shared.network.PlatformHttpClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AdminFaqFormViewModel : ViewModel() {

    /**
     * The shared HTTP client is cast to PlatformHttpClient, so construction throws
     * ClassCastException if the app holds another client type.
     */
    private val api = AdminFaqApi((MarketplaceApp.instance.httpClient as PlatformHttpClient))

    /**
     * Position is held as text so the field can show partial input; it becomes an Int only in
     * save. isLoading starts true until load writes a result.
     */
    data class FormState(
        val isLoading: Boolean = true,
        val isSaving: Boolean = false,
        val isEditMode: Boolean = false,
        val category: String = "",
        val question: String = "",
        val answer: String = "",
        val position: String = "0",
        val isPublished: Boolean = true,
        val existingCategories: List<String> = emptyList(),
        val error: String? = null,
        val saved: Boolean = false,
        val categoryExpanded: Boolean = false
    )

    private val _state = MutableStateFlow(FormState())
    val state: StateFlow<FormState> = _state

    /**
     * Each branch replaces the whole state instead of copying it, so anything typed before the
     * request finishes is discarded.
     */
    fun load(itemId: String?) {
        viewModelScope.launch {
            if (itemId != null) {
                api.getItem(itemId)
                    .onSuccess { response ->
                        val item = response.item
                        _state.value = FormState(
                            isLoading = false,
                            isEditMode = true,
                            category = item.category,
                            question = item.question,
                            answer = item.answer,
                            position = item.position.toString(),
                            isPublished = item.isPublished,
                            existingCategories = response.categories
                        )
                    }
                    .onFailure { error ->
                        _state.value = FormState(isLoading = false, error = error.message)
                    }
            } else {
                // In create mode the item list is fetched only for its category names, which feed
                // the category picker.
                api.getItems()
                    .onSuccess { response ->
                        _state.value = FormState(
                            isLoading = false,
                            existingCategories = response.categories
                        )
                    }
                    .onFailure {
                        // A failed fetch leaves create mode usable with no categories and no error
                        // message.
                        _state.value = FormState(isLoading = false)
                    }
            }
        }
    }

    /**
     * update applies copy atomically, so concurrent setters do not overwrite each other's fields.
     */
    fun setCategory(value: String) { _state.update { it.copy(category = value) } }
    fun setQuestion(value: String) { _state.update { it.copy(question = value) } }
    fun setAnswer(value: String) { _state.update { it.copy(answer = value) } }
    fun setPosition(value: String) { _state.update { it.copy(position = value) } }
    fun setPublished(value: Boolean) { _state.update { it.copy(isPublished = value) } }
    fun setCategoryExpanded(value: Boolean) { _state.update { it.copy(categoryExpanded = value) } }

    fun save(itemId: String?) {
        val current = _state.value
        // Checks run in field order and stop at the first blank one, so only one message shows at
        // a time; whitespace-only input counts as blank.
        if (current.category.isBlank()) {
            _state.update { it.copy(error = "La categorie est requise") }
            return
        }
        if (current.question.isBlank()) {
            _state.update { it.copy(error = "La question est requise") }
            return
        }
        if (current.answer.isBlank()) {
            _state.update { it.copy(error = "La reponse est requise") }
            return
        }

        // Text is trimmed, and a position that does not parse falls back to 0: "12" gives 12,
        // while "" or "1a" gives 0.
        val request = AdminFaqRequest(
            category = current.category.trim(),
            question = current.question.trim(),
            answer = current.answer.trim(),
            position = current.position.toIntOrNull() ?: 0,
            isPublished = current.isPublished
        )

        viewModelScope.launch {
            _state.update { it.copy(isSaving = true, error = null) }

            // An existing item id means update, otherwise create a new entry
            val result = if (itemId != null) {
                api.updateItem(itemId, request)
            } else {
                api.createItem(request)
            }

            // A request can succeed at the HTTP level yet be refused by the server, in which case
            // its message is shown and saved stays false.
            result
                .onSuccess { response ->
                    if (response.success) {
                        _state.update { it.copy(isSaving = false, saved = true) }
                    } else {
                        _state.update { it.copy(isSaving = false, error = response.message) }
                    }
                }
                .onFailure { error ->
                    _state.update { it.copy(isSaving = false, error = error.message) }
                }
        }
    }
}
