/*
 * Runs the create/edit form for an express zone as a single StateFlow of UiState. The screen calls
 * loadForCreate or loadForEdit first. Until then the state is Loading, and field setters do
 * nothing because updateForm only acts on a Form. Setters store raw text and clear that field's
 * error and any server error. submit validates the text, converts kilometres to metres, and calls
 * createZone or updateZone. It ends in Success, or in a Form carrying serverError.
 */
package com.m404.app.ui.vendor

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.m404.app.MarketplaceApp
import com.m404.shared.api.VendorExpressZoneApi
import com.m404.shared.model.CreateExpressZoneRequest
import com.m404.shared.model.UpdateExpressZoneRequest
import com.m404.shared.network.PlatformHttpClient

import java.util.Locale

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * ViewModel du formulaire de création / édition de zone express.
 */
class VendorExpressZoneFormViewModel : ViewModel() {

    /**
     * Built once per ViewModel from the app-wide HTTP client, cast to PlatformHttpClient.
     */
    private val api = VendorExpressZoneApi(MarketplaceApp.instance.httpClient as PlatformHttpClient)

    sealed class UiState {
        data object Loading : UiState()
        // Numeric fields stay as text and are parsed only in submit, so partial input such as "4."
        // can sit in the form. Error keys must match those set in submit.
        data class Form(
            val isEdit: Boolean = false,
            val zoneId: String? = null,
            val name: String = "",
            val centerLat: String = "",
            val centerLng: String = "",
            val radiusKm: String = "5",      // Input en km → converti en mètres à la sauvegarde
            val surcharge: String = "5.00",
            val isActive: Boolean = true,
            val isSubmitting: Boolean = false,
            val errors: Map<String, String> = emptyMap(),
            val serverError: String? = null,
        ) : UiState()
        data object Success : UiState()
        data class Error(val message: String) : UiState()
    }

    /**
     * Starts as Loading, so the UI shows a spinner until one of the load methods runs.
     */
    private val _state = MutableStateFlow<UiState>(UiState.Loading)
    val state: StateFlow<UiState> = _state

    fun loadForCreate() {
        _state.value = UiState.Form()
    }

    fun loadForEdit(zoneId: String) {
        viewModelScope.launch {
            _state.value = UiState.Loading
            api.getZone(zoneId)
                .onSuccess { resp ->
                    val z = resp.zone
                    _state.value = UiState.Form(
                        isEdit = true,
                        zoneId = z.id,
                        name = z.name,
                        centerLat = z.centerLat.toString(),
                        centerLng = z.centerLng.toString(),
                        radiusKm = "%.1f".format(Locale.US, z.radiusMeters / 1000.0),
                        surcharge = "%.2f".format(Locale.US, z.surcharge),
                        isActive = z.isActive,
                    )
                }
                .onFailure { _state.value = UiState.Error(it.message ?: "Erreur inconnue") }
        }
    }

    // ── Mises à jour des champs ───────────────────────────────────────────────

    fun updateName(v: String) = updateForm { it.copy(name = v, errors = it.errors - "name", serverError = null) }
    /**
     * The "center_lat" key, and the keys on the lines below, must match the keys submit writes, or
     * stale errors would stay on screen.
     */
    fun updateCenterLat(v: String) = updateForm { it.copy(centerLat = v, errors = it.errors - "center_lat", serverError = null) }
    fun updateCenterLng(v: String) = updateForm { it.copy(centerLng = v, errors = it.errors - "center_lng", serverError = null) }
    fun updateRadiusKm(v: String) = updateForm { it.copy(radiusKm = v, errors = it.errors - "radius", serverError = null) }
    fun updateSurcharge(v: String) = updateForm { it.copy(surcharge = v, errors = it.errors - "surcharge", serverError = null) }
    /**
     * No validation error exists for isActive, so only serverError is cleared.
     */
    fun updateIsActive(v: Boolean) = updateForm { it.copy(isActive = v, serverError = null) }

    // ── Soumission ────────────────────────────────────────────────────────────

    fun submit() {
        val form = _state.value as? UiState.Form ?: return
        // Blocks a second request while one is in flight.
        if (form.isSubmitting) return

        // Validation
        val errors = mutableMapOf<String, String>()
        if (form.name.isBlank()) errors["name"] = "Le nom est requis."
        val lat = form.centerLat.toDoubleOrNull()
        // Both bounds are inclusive, so exactly -90 or 90 is accepted.
        if (lat == null || lat < -90 || lat > 90) errors["center_lat"] = "Latitude invalide (-90 a 90)."
        val lng = form.centerLng.toDoubleOrNull()
        if (lng == null || lng < -180 || lng > 180) errors["center_lng"] = "Longitude invalide (-180 a 180)."
        val radiusKm = form.radiusKm.toDoubleOrNull()
        // The range 1 to 50 km is inclusive and is checked before conversion to metres.
        if (radiusKm == null || radiusKm < 1 || radiusKm > 50) errors["radius"] = "Rayon entre 1 et 50 km."
        val surcharge = form.surcharge.toDoubleOrNull()
        if (surcharge == null || surcharge < 0) errors["surcharge"] = "Supplement invalide."

        if (errors.isNotEmpty()) {
            // Replaces the whole error map and leaves isSubmitting false, so the user can correct
            // fields and submit again.
            _state.value = form.copy(errors = errors)
            return
        }

        // Set before the coroutine starts, so a rapid second tap stops at the isSubmitting check.
        _state.value = form.copy(isSubmitting = true, errors = emptyMap(), serverError = null)

        viewModelScope.launch {
            // The !! operators hold because validation returned early on any null. Example: 2.5 km
            // gives 2500, and toInt truncates, so 1.0005 km gives 1000.
            val radiusMeters = (radiusKm!! * 1000).toInt()
            // An edit form without a zoneId falls back to creating a new zone.
            val result = if (form.isEdit && form.zoneId != null) {
                api.updateZone(
                    form.zoneId,
                    UpdateExpressZoneRequest(
                        name = form.name.trim(),
                        centerLat = lat!!,
                        centerLng = lng!!,
                        radiusMeters = radiusMeters,
                        surcharge = surcharge!!,
                        isActive = form.isActive,
                    )
                )
            } else {
                api.createZone(
                    CreateExpressZoneRequest(
                        name = form.name.trim(),
                        centerLat = lat!!,
                        centerLng = lng!!,
                        radiusMeters = radiusMeters,
                        surcharge = surcharge!!,
                        isActive = form.isActive,
                    )
                )
            }

            result
                .onSuccess { resp ->
                    if (resp.success) {
                        // Replacing the Form makes later updateForm calls no-ops.
                        _state.value = UiState.Success
                    } else {
                        // updateForm reads the current state, so edits typed during the request
                        // are kept.
                        updateForm {
                            it.copy(
                                isSubmitting = false,
                                serverError = resp.error ?: resp.message.ifEmpty { "Erreur" },
                            )
                        }
                    }
                }
                .onFailure { e ->
                    updateForm { it.copy(isSubmitting = false, serverError = e.message ?: "Erreur lors de la sauvegarde.") }
                }
        }
    }

    /**
     * Silently skipped when the state is Loading, Success or Error.
     */
    private inline fun updateForm(block: (UiState.Form) -> UiState.Form) {
        val form = _state.value as? UiState.Form ?: return
        _state.value = block(form)
    }
}
