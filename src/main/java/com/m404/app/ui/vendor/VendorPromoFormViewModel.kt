/*
 * Drives a vendor promo-code form that either starts blank or is filled from an existing promo,
 * then validates and sends it for creation or update. Every screen change goes through the single
 * state flow, which holds Loading, Form, Success or Error. Field edits, the active toggle and
 * validation copy the current Form, and they do nothing once the state is not a Form. The form
 * captured by the last load call is kept as a baseline for dirty tracking, so load should run
 * before edits; until it does, every edit reports the form as dirty.
 */
package com.m404.app.ui.vendor

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.m404.app.MarketplaceApp
import com.m404.shared.api.VendorPromoApi
import com.m404.shared.cache.CacheManager
import com.m404.shared.model.VendorPromoStoreRequest
import com.m404.shared.network.PlatformHttpClient

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class VendorPromoFormViewModel : ViewModel() {

    /**
     * Built from the application singleton; the casts throw a ClassCastException if the app's
     * client or cache manager are not these exact types.
     */
    private val api = VendorPromoApi(
        MarketplaceApp.instance.httpClient as PlatformHttpClient,
        MarketplaceApp.instance.apiCacheManager as CacheManager
    )

    sealed class UiState {
        data object Loading : UiState()
        // Every input is kept as raw text so partial typing survives, and numbers are parsed only
        // at submit. The keys in errors are the snake_case field names that updateField accepts.
        data class Form(
            val code: String = "",
            val type: String = "percentage",
            val value: String = "",
            val minOrderAmount: String = "",
            val maxDiscount: String = "",
            val appliesTo: String = "all",
            val usageLimit: String = "",
            val usagePerUser: String = "1",
            val startsAt: String = "",
            val expiresAt: String = "",
            val isActive: Boolean = true,
            val isSubmitting: Boolean = false,
            val errors: Map<String, String> = emptyMap(),
            val submitError: String? = null,
            val isEditMode: Boolean = false,
            val isDirty: Boolean = false,
            val firstErrorField: String? = null
        ) : UiState()
        data object Success : UiState()
        data class Error(val message: String) : UiState()
    }

    /**
     * Starts as an empty Form, which matches the create case before load is called.
     */
    private val _state = MutableStateFlow<UiState>(UiState.Form())
    val state: StateFlow<UiState> = _state

    /**
     * Baseline for computeDirty; it stays null until load sets it.
     */
    private var initialForm: UiState.Form? = null

    /**
     * A null id builds the blank create form synchronously and makes it the baseline. Otherwise
     * the state shows Loading until the fetch resolves.
     */
    fun load(promoId: String?) {
        if (promoId == null) {
            val form = UiState.Form()
            _state.value = form
            initialForm = form
            return
        }
        viewModelScope.launch {
            _state.value = UiState.Loading
            // Nullable numbers become empty strings. Dates keep only the text before the first
            // "T", and a value with no "T" is kept whole. A failed fetch replaces the form with
            // Error.
            api.getPromoCode(promoId).fold(
                onSuccess = { res ->
                    val promo = res.promoCode
                    val form = UiState.Form(
                        code = promo.code,
                        type = promo.type,
                        value = promo.value.toString(),
                        minOrderAmount = promo.minOrderAmount?.toString() ?: "",
                        maxDiscount = promo.maxDiscount?.toString() ?: "",
                        appliesTo = promo.appliesTo,
                        usageLimit = promo.usageLimit?.toString() ?: "",
                        usagePerUser = promo.usagePerUser.toString(),
                        startsAt = promo.startsAt?.substringBefore("T") ?: "",
                        expiresAt = promo.expiresAt?.substringBefore("T") ?: "",
                        isActive = promo.isActive,
                        isEditMode = true
                    )
                    _state.value = form
                    initialForm = form
                },
                onFailure = { e ->
                    _state.value = UiState.Error(e.message ?: "Erreur lors du chargement")
                }
            )
        }
    }

    /**
     * The field key picks which property changes. Any change also clears that field's error and
     * the submit error.
     */
    fun updateField(field: String, value: String) {
        val current = _state.value as? UiState.Form ?: return
        val updatedErrors = current.errors.toMutableMap()
        updatedErrors.remove(field)
        // For an unknown key the current form is kept unchanged, so its error is not removed
        // either.
        val newForm = when (field) {
            "code" -> current.copy(code = value, errors = updatedErrors, submitError = null)
            "type" -> current.copy(type = value, errors = updatedErrors, submitError = null)
            "value" -> current.copy(value = value, errors = updatedErrors, submitError = null)
            "min_order_amount" -> current.copy(minOrderAmount = value, errors = updatedErrors, submitError = null)
            "max_discount" -> current.copy(maxDiscount = value, errors = updatedErrors, submitError = null)
            "applies_to" -> current.copy(appliesTo = value, errors = updatedErrors, submitError = null)
            "usage_limit" -> current.copy(usageLimit = value, errors = updatedErrors, submitError = null)
            "usage_per_user" -> current.copy(usagePerUser = value, errors = updatedErrors, submitError = null)
            "starts_at" -> current.copy(startsAt = value, errors = updatedErrors, submitError = null)
            "expires_at" -> current.copy(expiresAt = value, errors = updatedErrors, submitError = null)
            else -> current
        }
        // Dirty is recomputed against the loaded baseline. The error pointer from submit is
        // cleared on every edit.
        _state.value = newForm.copy(isDirty = computeDirty(newForm), firstErrorField = null)
    }

    fun toggleActive() {
        val current = _state.value as? UiState.Form ?: return
        val newForm = current.copy(isActive = !current.isActive)
        // Unlike updateField, this leaves errors and firstErrorField as they are.
        _state.value = newForm.copy(isDirty = computeDirty(newForm))
    }

    fun clearFirstErrorField() {
        val current = _state.value as? UiState.Form ?: return
        // Only the pointer set by submit is reset; values and errors stay.
        _state.value = current.copy(firstErrorField = null)
    }

    /** Validate a specific step. Returns map of errors (empty = valid). */
    fun validateStep(step: Int): Map<String, String> {
        // Only steps 0 and 2 have checks, and any other step returns an empty map.
        val current = _state.value as? UiState.Form ?: return emptyMap()
        val errors = mutableMapOf<String, String>()
        when (step) {
            0 -> {
                if (current.code.isBlank()) errors["code"] = "Le code est requis"
                if (current.value.isBlank()) errors["value"] = "La valeur est requise"
                // A value that cannot be parsed adds nothing here. For example, "abc" passes,
                // while "0" or "-5" gets the positive-value message.
                current.value.toDoubleOrNull()?.let { v ->
                    if (v <= 0) errors["value"] = "La valeur doit être positive"
                }
            }
            2 -> {
                if (current.usagePerUser.isBlank()) errors["usage_per_user"] = "Ce champ est requis"
                if (current.startsAt.isBlank()) errors["starts_at"] = "La date de début est requise"
            }
        }
        // A valid step leaves any earlier errors in place rather than clearing them.
        if (errors.isNotEmpty()) {
            _state.value = current.copy(errors = errors)
        }
        return errors
    }

    fun submit(promoId: String?) {
        val current = _state.value as? UiState.Form ?: return
        // Returns at once while an earlier submission is still marked as in progress.
        if (current.isSubmitting) return

        // Validate all steps before submit
        val allErrors = mutableMapOf<String, String>()
        fun requireNotBlank(field: String, value: String, msg: String) { if (value.isBlank()) allErrors[field] = msg }
        // Sets the priority for firstErrorField. If both starts_at and code fail, "code" is
        // reported.
        val orderedFields = listOf("code","value","min_order_amount","usage_limit","usage_per_user","starts_at","expires_at")
        requireNotBlank("code", current.code, "Le code est requis")
        requireNotBlank("value", current.value, "La valeur est requise")
        // An empty value yields null but is blank, so the required message stays. "abc" gets the
        // not-a-number message, and "0" gets the positive one.
        current.value.toDoubleOrNull().let { if (it == null) { if (current.value.isNotBlank()) allErrors["value"] = "La valeur doit être un nombre" } else if (it <= 0) allErrors["value"] = "La valeur doit être positive" }
        requireNotBlank("usage_per_user", current.usagePerUser, "Ce champ est requis")
        requireNotBlank("starts_at", current.startsAt, "La date de début est requise")

        if (allErrors.isNotEmpty()) {
            val firstErrorField = orderedFields.firstOrNull { allErrors.containsKey(it) }
            _state.value = current.copy(errors = allErrors, firstErrorField = firstErrorField)
            return
        }

        // Optional numbers that are blank or unparseable become null; for example, a maxDiscount
        // of "abc" is sent as null. usagePerUser falls back to 1, and a blank expiry is sent as
        // null.
        val request = VendorPromoStoreRequest(
            code = current.code,
            type = current.type,
            value = current.value.toDoubleOrNull() ?: 0.0,
            minOrderAmount = current.minOrderAmount.toDoubleOrNull(),
            maxDiscount = current.maxDiscount.toDoubleOrNull(),
            appliesTo = current.appliesTo,
            usageLimit = current.usageLimit.toIntOrNull(),
            usagePerUser = current.usagePerUser.toIntOrNull() ?: 1,
            startsAt = current.startsAt,
            expiresAt = current.expiresAt.ifBlank { null },
            isActive = current.isActive
        )

        viewModelScope.launch {
            // Marks the captured form as submitting and drops the previous submit error before the
            // network call.
            _state.value = current.copy(isSubmitting = true, submitError = null)
            val result = if (promoId != null) {
                api.updatePromoCode(promoId, request)
            } else {
                api.createPromoCode(request)
            }
            // A response with success false shows its error, else its message, else "Erreur". Both
            // failure paths re-read the state and only change it if it is still a Form.
            result.fold(
                onSuccess = { res ->
                    if (res.success) {
                        _state.value = UiState.Success
                    } else {
                        val form = _state.value as? UiState.Form
                        if (form != null) _state.value = form.copy(isSubmitting = false, submitError = res.error ?: res.message ?: "Erreur")
                    }
                },
                onFailure = { e ->
                    val form = _state.value as? UiState.Form
                    if (form != null) _state.value = form.copy(isSubmitting = false, submitError = e.message ?: "Erreur lors de la sauvegarde")
                }
            )
        }
    }

    /**
     * Only the editable values and isActive are compared; errors and the submit flags are ignored.
     * With no baseline, the form counts as changed.
     */
    private fun computeDirty(form: UiState.Form): Boolean {
        val initial = initialForm ?: return true
        return form.code != initial.code || form.type != initial.type ||
               form.value != initial.value || form.minOrderAmount != initial.minOrderAmount ||
               form.maxDiscount != initial.maxDiscount || form.appliesTo != initial.appliesTo ||
               form.usageLimit != initial.usageLimit || form.usagePerUser != initial.usagePerUser ||
               form.startsAt != initial.startsAt || form.expiresAt != initial.expiresAt ||
               form.isActive != initial.isActive
    }
}
