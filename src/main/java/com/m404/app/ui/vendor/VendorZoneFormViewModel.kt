/*
 * Drives a multi-step form that creates or edits a vendor delivery zone in one of three modes:
 * standard shipping to a list of countries, express delivery within a radius, or pickup.
 * initialize publishes either default values or a loaded zone into one UiState flow. The UI then
 * calls the update functions, and each one copies the current Form with the new raw text.
 * validateStep checks one step at a time. submit re-validates the whole form and sends it to the
 * shipping endpoints, or, for express and pickup, to the express endpoints followed by a separate
 * schedule save. Numeric inputs stay as text in the state until validation or submission parses
 * them.
 */
package com.m404.app.ui.vendor

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.m404.app.MarketplaceApp
import com.m404.shared.api.VendorExpressZoneApi
import com.m404.shared.api.VendorShippingZoneApi
import com.m404.shared.model.CreateExpressZoneRequest
import com.m404.shared.model.CreateShippingZoneRequest
import com.m404.shared.model.ExpressScheduleDto
import com.m404.shared.model.SaveSchedulesRequest
import com.m404.shared.model.UpdateExpressZoneRequest
import com.m404.shared.model.UpdateShippingZoneRequest
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * ViewModel for Vendor Zone Form (multi-step).
 */
class VendorZoneFormViewModel : ViewModel() {

    // ==================== UI State (sealed) ====================

    sealed class UiState {
        /**
         * This is the initial state, and initialize proceeds only while it is the value. The load
         * paths set it again while their requests run.
         */
        data object Loading : UiState()
        data class Form(
            val isCreateMode: Boolean,
            val mode: String = "standard", // "standard", "express", "pickup"
            // General
            val name: String = "",
            val isActive: Boolean = true,
            // Standard mode shipping fields
            val rate: String = "0.00",
            val countries: List<String> = emptyList(),
            val selectedCountries: Set<String> = emptySet(),
            val availableCountries: Map<String, String> = emptyMap(),
            // Pickup fields
            val supportsPickup: Boolean = false,
            val pickupLat: String = "",
            val pickupLng: String = "",
            val pickupWindowHours: String = "4",
            val pickupDescription: String = "",
            val pickupSurcharge: String = "0.00",
            // Express mode fields
            val centerLat: String = "",
            val centerLng: String = "",
            val radiusKm: String = "5",
            val surcharge: String = "5.00",
            // Schedules (express only)
            val schedules: List<ScheduleDay> = (0..6).map { ScheduleDay(it, false) },
            // Edit
            val zoneId: String? = null,
            // UI
            val isSubmitting: Boolean = false,
            val errors: Map<String, String> = emptyMap(),
            val serverError: String? = null,
        ) : UiState() {
            // Pickup counts as express here because pickup zones are saved through the express
            // API. submit branches on this flag, not on mode.
            val isExpress: Boolean get() = mode == "express" || mode == "pickup"
        }
        /**
         * Shown when loading fails. Nothing in this class moves from Error back to Form.
         */
        data class Error(val message: String) : UiState()
        /**
         * Set only after the zone, and for express or pickup also its schedules, have saved
         * successfully. updateForm and submit ignore this state, so later edits have no effect.
         */
        data object Success : UiState()
    }

    /**
     * One row per day index from 0 to 6. Times are five-character text like the "09:00" default.
     * Disabled days keep their times but are left out when schedules are saved.
     */
    data class ScheduleDay(
        val dayOfWeek: Int,
        val enabled: Boolean = false,
        val startTime: String = "09:00",
        val endTime: String = "18:00",
    )

    // ==================== Internals ====================

    private val shippingApi = VendorShippingZoneApi(
        MarketplaceApp.instance.httpClient,
        MarketplaceApp.instance.apiCacheManager
    )
    /**
     * Both clients are built from the application singleton when the ViewModel is created, so
     * MarketplaceApp.instance must already be set. Only the shipping client receives the cache
     * manager.
     */
    private val expressApi = VendorExpressZoneApi(MarketplaceApp.instance.httpClient)

    /**
     * The single source of screen state. Every write replaces the whole value, and state exposes
     * it read-only.
     */
    private val _state = MutableStateFlow<UiState>(UiState.Loading)
    val state: StateFlow<UiState> = _state

    // ==================== Initialize ====================

    fun initialize(zoneId: String?, mode: String) {
        // Runs only while the state is still Loading. Once a Form, Error or Success has been
        // published, repeat calls are ignored, so they neither reload the zone nor reset user
        // edits.
        if (_state.value != UiState.Loading) return

        // A non-null zoneId means edit mode. There, mode only picks which API to load from,
        // because loadExpressForEdit derives the final mode from the zone itself.
        if (zoneId != null) {
            loadForEdit(zoneId, mode)
        } else {
            loadForCreate(mode)
        }
    }

    /**
     * Express and pickup defaults need no network data and are published at once. Any other mode
     * string falls through to the standard branch.
     */
    private fun loadForCreate(mode: String) {
        if (mode == "express") {
            _state.value = UiState.Form(
                isCreateMode = true,
                mode = "express",
            )
        } else if (mode == "pickup") {
            // Pickup starts with supportsPickup already true and a 10 km radius, against the 5 km
            // Form default that express uses.
            _state.value = UiState.Form(
                isCreateMode = true,
                mode = "pickup",
                supportsPickup = true,
                radiusKm = "10",
            )
        } else {
            // Charger les pays disponibles depuis l'API shipping
            viewModelScope.launch {
                // Standard creation needs the availableCountries map for country selection, and
                // that map only comes with the zones list. A failed fetch therefore ends in Error
                // rather than an empty form.
                _state.value = UiState.Loading
                val result = shippingApi.getZones()
                result.fold(
                    onSuccess = { response ->
                        _state.value = UiState.Form(
                            isCreateMode = true,
                            mode = "standard",
                            availableCountries = response.availableCountries,
                        )
                    },
                    onFailure = { error ->
                        _state.value = UiState.Error(error.message ?: "Erreur inconnue")
                    }
                )
            }
        }
    }

    /**
     * Both edit paths run inside one coroutine, so Loading is set before either request starts.
     */
    private fun loadForEdit(zoneId: String, mode: String) {
        viewModelScope.launch {
            _state.value = UiState.Loading

            if (mode == "express" || mode == "pickup") {
                loadExpressForEdit(zoneId)
            } else {
                loadShippingForEdit(zoneId)
            }
        }
    }

    /**
     * Publishes either a filled standard Form or an Error into _state and returns nothing.
     */
    private suspend fun loadShippingForEdit(zoneId: String) {
        // Fetch zones list (for available countries) + detail in parallel
        val zonesDeferred = viewModelScope.async { shippingApi.getZones() }
        // Both requests start before either await, so the total wait is roughly the slower of the
        // two rather than their sum.
        val detailDeferred = viewModelScope.async { shippingApi.getZone(zoneId) }

        val zonesResult = zonesDeferred.await()
        val detailResult = detailDeferred.await()

        // A failed zones list is tolerated, and the form still opens with an empty country map.
        // Only a failed detail fetch produces Error.
        val availableCountries = zonesResult.getOrNull()?.availableCountries ?: emptyMap()

        detailResult.fold(
            onSuccess = { response ->
                val zone = response.zone
                _state.value = UiState.Form(
                    isCreateMode = false,
                    mode = "standard",
                    name = zone.name,
                    rate = String.format(java.util.Locale.US, "%.2f", zone.rate),
                    selectedCountries = zone.countries.toSet(),
                    availableCountries = availableCountries,
                    isActive = zone.isActive,
                    supportsPickup = zone.supportsPickup,
                    pickupLat = zone.pickupLat?.let { String.format(java.util.Locale.US, "%.7f", it) } ?: "",
                    pickupLng = zone.pickupLng?.let { String.format(java.util.Locale.US, "%.7f", it) } ?: "",
                    pickupWindowHours = zone.pickupWindowHours.toString(),
                    zoneId = zone.id,
                )
            },
            onFailure = { error ->
                _state.value = UiState.Error(error.message ?: "Erreur inconnue")
            }
        )
    }

    /**
     * Express and pickup zones share this loader. The saved supportsPickup flag, not the mode
     * argument, decides which form mode the user sees.
     */
    private suspend fun loadExpressForEdit(zoneId: String) {
        // Fetch zone detail (includes schedules)
        val result = expressApi.getZone(zoneId)

        // The radius is stored in metres and shown in kilometres with one decimal, e.g. 7500
        // becomes "7.5". pickupSurcharge is formatted only for pickup zones and is otherwise reset
        // to "0.00".
        result.fold(
            onSuccess = { response ->
                val zone = response.zone

                // Map schedules to a per-day structure
                val scheduleMap = mutableMapOf<Int, ExpressScheduleDto>()
                for (sched in zone.schedules) {
                    // Keep first schedule per day (or the only one)
                    scheduleMap.getOrPut(sched.dayOfWeek) { sched }
                }

                val allDays = (0..6).map { day ->
                    val sched = scheduleMap[day]
                    // take(5) cuts a longer value such as "09:00:00" down to "09:00", matching the
                    // five-character default times.
                    if (sched != null) {
                        ScheduleDay(day, true, sched.startTime.take(5), sched.endTime.take(5))
                    } else {
                        // A day with no entry stays disabled with the default 09:00 to 18:00
                        // times. Entries whose day index is outside 0 to 6 are never read from
                        // scheduleMap.
                        ScheduleDay(day, false)
                    }
                }

                val formMode = if (zone.supportsPickup) "pickup" else "express"
                _state.value = UiState.Form(
                    isCreateMode = false,
                    mode = formMode,
                    name = zone.name,
                    centerLat = zone.centerLat.toString(),
                    centerLng = zone.centerLng.toString(),
                    radiusKm = String.format(java.util.Locale.US, "%.1f", zone.radiusMeters / 1000.0),
                    surcharge = String.format(java.util.Locale.US, "%.2f", zone.surcharge),
                    schedules = allDays,
                    isActive = zone.isActive,
                    supportsPickup = zone.supportsPickup,
                    pickupLat = zone.pickupLat?.let { String.format(java.util.Locale.US, "%.7f", it) } ?: "",
                    pickupLng = zone.pickupLng?.let { String.format(java.util.Locale.US, "%.7f", it) } ?: "",
                    pickupWindowHours = zone.pickupWindowHours.toString(),
                    pickupDescription = zone.pickupDescription ?: "",
                    pickupSurcharge = if (zone.supportsPickup) String.format(java.util.Locale.US, "%.2f", zone.pickupSurcharge) else "0.00",
                    zoneId = zone.id,
                )
            },
            onFailure = { error ->
                _state.value = UiState.Error(error.message ?: "Erreur inconnue")
            }
        )
    }

    // ==================== Update Fields ====================

    fun updateName(v: String) = updateForm { it.copy(name = v, errors = it.errors - "name", serverError = null) }
    /**
     * Clears serverError but no field error, since isActive is never validated.
     */
    fun toggleActive(v: Boolean) = updateForm { it.copy(isActive = v, serverError = null) }
    /**
     * Like the other updaters, this stores the new text unparsed and clears only its own error key
     * and the server error. Messages on other fields stay visible until those fields change or
     * validation runs again.
     */
    fun updateRate(v: String) = updateForm { it.copy(rate = v, errors = it.errors - "rate", serverError = null) }

    /**
     * Adds the code if it is absent and removes it if present. Either direction clears the
     * "countries" error, even before revalidation.
     */
    fun toggleCountry(code: String) {
        updateForm { form ->
            val updated = if (form.selectedCountries.contains(code)) {
                form.selectedCountries - code
            } else {
                form.selectedCountries + code
            }
            form.copy(selectedCountries = updated, errors = form.errors - "countries", serverError = null)
        }
    }

    // Pickup fields
    fun togglePickup(v: Boolean) = updateForm { it.copy(supportsPickup = v, errors = it.errors - "pickup_lat" - "pickup_lng", serverError = null) }
    /**
     * Clears only "pickup_lat", whereas togglePickup clears both coordinate errors. When
     * supportsPickup is off, submitShipping ignores the pickup coordinates.
     */
    fun updatePickupLat(v: String) = updateForm { it.copy(pickupLat = v, errors = it.errors - "pickup_lat", serverError = null) }
    fun updatePickupLng(v: String) = updateForm { it.copy(pickupLng = v, errors = it.errors - "pickup_lng", serverError = null) }
    /**
     * These error keys must match the ones written by the pickup branch of validation
     * ("pickup_window", "pickup_description", "pickup_surcharge"). Otherwise a stale message would
     * never be removed.
     */
    fun updatePickupWindow(v: String) = updateForm { it.copy(pickupWindowHours = v, errors = it.errors - "pickup_window", serverError = null) }
    fun updatePickupDescription(v: String) = updateForm { it.copy(pickupDescription = v, errors = it.errors - "pickup_description", serverError = null) }
    fun updatePickupSurcharge(v: String) = updateForm { it.copy(pickupSurcharge = v, errors = it.errors - "pickup_surcharge", serverError = null) }

    // Express/pickup mode fields
    fun updateCenterLat(v: String) = updateForm { it.copy(centerLat = v, errors = it.errors - "center_lat", serverError = null) }
    fun updateCenterLng(v: String) = updateForm { it.copy(centerLng = v, errors = it.errors - "center_lng", serverError = null) }
    /**
     * radiusKm is shared by express and pickup, so the "radius" error can come from either mode.
     */
    fun updateRadius(v: String) = updateForm { it.copy(radiusKm = v, errors = it.errors - "radius", serverError = null) }
    fun updateSurcharge(v: String) = updateForm { it.copy(surcharge = v, errors = it.errors - "surcharge", serverError = null) }

    /**
     * Toggling a day clears neither errors nor serverError, because schedules are not part of
     * validation.
     */
    fun toggleScheduleDay(dayOfWeek: Int) {
        updateForm { form ->
            val schedules = form.schedules.map { day ->
                if (day.dayOfWeek == dayOfWeek) day.copy(enabled = !day.enabled) else day
            }
            form.copy(schedules = schedules)
        }
    }

    /**
     * Stores the time string as given, and saveSchedules sends it unchanged.
     */
    fun updateScheduleTime(dayOfWeek: Int, isStart: Boolean, time: String) {
        updateForm { form ->
            val schedules = form.schedules.map { day ->
                if (day.dayOfWeek == dayOfWeek) {
                    if (isStart) day.copy(startTime = time) else day.copy(endTime = time)
                } else day
            }
            form.copy(schedules = schedules)
        }
    }

    // ==================== Validation ====================

    fun validateStep(step: Int): Map<String, String> {
        // Returns an empty map, meaning no errors, when the state is not a Form.
        val form = _state.value as? UiState.Form ?: return emptyMap()
        val errors = mutableMapOf<String, String>()

        // Steps other than 0 and 1 have no checks and always pass.
        when (step) {
            0 -> { // Step 1: General (name)
                if (form.name.isBlank()) {
                    errors["name"] = "Le nom est requis."
                }
                // Runs after the blank check and overwrites its message. For example, 101 spaces
                // are both blank and too long, so they report the length error.
                if (form.name.length > 100) {
                    errors["name"] = "Le nom ne doit pas depasser 100 caracteres."
                }
            }
            1 -> { // Step 2: Config (varies by mode)
                // This check covers only the three known mode strings. An unknown mode gets no
                // step-1 checks here, while validateForm applies the standard rules to it.
                when (form.mode) {
                    "express" -> {
                        val lat = form.centerLat.toDoubleOrNull()
                        if (lat == null || lat < -90 || lat > 90) {
                            errors["center_lat"] = "Latitude invalide (-90 a 90)."
                        }
                        val lng = form.centerLng.toDoubleOrNull()
                        if (lng == null || lng < -180 || lng > 180) {
                            errors["center_lng"] = "Longitude invalide (-180 a 180)."
                        }
                        val radius = form.radiusKm.toDoubleOrNull()
                        // Bounds are in kilometres and inclusive: "0.5" and "51" fail, while "50"
                        // passes.
                        if (radius == null || radius < 1 || radius > 50) {
                            errors["radius"] = "Rayon entre 1 et 50 km."
                        }
                        val surcharge = form.surcharge.toDoubleOrNull()
                        if (surcharge == null || surcharge < 0) {
                            errors["surcharge"] = "Supplement invalide."
                        }
                    }
                    "pickup" -> {
                        // Pickup zones: validate GPS location, radius, window, description, surcharge
                        val pickLat = form.pickupLat.toDoubleOrNull()
                        // Pickup validates the pickup coordinates, not centerLat and centerLng,
                        // because submitExpress uses the pickup coordinates as the zone centre in
                        // pickup mode.
                        if (pickLat == null || pickLat < -90 || pickLat > 90) {
                            errors["pickup_lat"] = "Latitude invalide (-90 a 90)."
                        }
                        val pickLng = form.pickupLng.toDoubleOrNull()
                        if (pickLng == null || pickLng < -180 || pickLng > 180) {
                            errors["pickup_lng"] = "Longitude invalide (-180 a 180)."
                        }
                        val pickupRadius = form.radiusKm.toDoubleOrNull()
                        if (pickupRadius == null || pickupRadius < 1 || pickupRadius > 50) {
                            errors["radius"] = "Rayon entre 1 et 50 km."
                        }
                        val window = form.pickupWindowHours.toIntOrNull()
                        if (window == null || window < 1 || window > 24) {
                            errors["pickup_window"] = "Entre 1 et 24 heures."
                        }
                        if (form.pickupDescription.length > 500) {
                            errors["pickup_description"] = "500 caracteres maximum."
                        }
                        val pSurcharge = form.pickupSurcharge.toDoubleOrNull()
                        if (pSurcharge == null || pSurcharge < 0) {
                            errors["pickup_surcharge"] = "Supplement invalide."
                        }
                    }
                    "standard" -> {
                        val rate = form.rate.toDoubleOrNull()
                        // Bounds are inclusive, so "9999.99" passes and "10000" fails. Text that
                        // does not parse as a number, such as "12,50", also fails.
                        if (rate == null || rate < 0 || rate > 9999.99) {
                            errors["rate"] = "Tarif entre 0 et 9999.99 EUR."
                        }
                        if (form.selectedCountries.isEmpty()) {
                            errors["countries"] = "Selectionnez au moins un pays."
                        }
                    }
                }
            }
        }

        // Errors are written to the state only when some exist. An all-clear result leaves any
        // earlier messages in place.
        if (errors.isNotEmpty()) {
            _state.value = form.copy(errors = errors)
        }
        return errors
    }

    // ==================== Submit ====================

    fun submit() {
        // Works from this snapshot, and the coroutine below submits these values. Edits made while
        // the request runs are not sent.
        val form = _state.value as? UiState.Form ?: return
        // Blocks a second submit while one is in flight. isSubmitting is reset only on the failure
        // paths, because success replaces the Form entirely.
        if (form.isSubmitting) return

        // Checks every field for the current mode, not just the current step, so a step the user
        // skipped is still validated before any request.
        val errors = validateForm(form)
        if (errors.isNotEmpty()) {
            _state.value = form.copy(errors = errors)
            return
        }

        _state.value = form.copy(isSubmitting = true, errors = emptyMap(), serverError = null)

        viewModelScope.launch {
            // Pickup goes through submitExpress as well, because isExpress is true for pickup.
            if (form.isExpress) {
                submitExpress(form)
            } else {
                submitShipping(form)
            }
        }
    }

    /**
     * Applies the same rules as validateStep steps 0 and 1 combined but never writes to state;
     * submit does that.
     */
    private fun validateForm(form: UiState.Form): Map<String, String> {
        val errors = mutableMapOf<String, String>()

        // Name validation
        if (form.name.isBlank()) {
            errors["name"] = "Le nom est requis."
        }
        if (form.name.length > 100) {
            errors["name"] = "Le nom ne doit pas depasser 100 caracteres."
        }

        // Any mode other than express or pickup is checked by the standard rules in the else
        // branch.
        when (form.mode) {
            "express" -> {
                val lat = form.centerLat.toDoubleOrNull()
                if (lat == null || lat < -90 || lat > 90) {
                    errors["center_lat"] = "Latitude invalide (-90 a 90)."
                }
                val lng = form.centerLng.toDoubleOrNull()
                if (lng == null || lng < -180 || lng > 180) {
                    errors["center_lng"] = "Longitude invalide (-180 a 180)."
                }
                val radius = form.radiusKm.toDoubleOrNull()
                if (radius == null || radius < 1 || radius > 50) {
                    errors["radius"] = "Rayon entre 1 et 50 km."
                }
                val surcharge = form.surcharge.toDoubleOrNull()
                if (surcharge == null || surcharge < 0) {
                    errors["surcharge"] = "Supplement invalide."
                }
            }
            "pickup" -> {
                // Pickup zones: validate GPS location, radius, window, description, surcharge
                val pickLat = form.pickupLat.toDoubleOrNull()
                if (pickLat == null || pickLat < -90 || pickLat > 90) {
                    errors["pickup_lat"] = "Latitude invalide (-90 a 90)."
                }
                val pickLng = form.pickupLng.toDoubleOrNull()
                if (pickLng == null || pickLng < -180 || pickLng > 180) {
                    errors["pickup_lng"] = "Longitude invalide (-180 a 180)."
                }
                val pickupRadius = form.radiusKm.toDoubleOrNull()
                if (pickupRadius == null || pickupRadius < 1 || pickupRadius > 50) {
                    errors["radius"] = "Rayon entre 1 et 50 km."
                }
                val window = form.pickupWindowHours.toIntOrNull()
                if (window == null || window < 1 || window > 24) {
                    errors["pickup_window"] = "Entre 1 et 24 heures."
                }
                if (form.pickupDescription.length > 500) {
                    errors["pickup_description"] = "500 caracteres maximum."
                }
                val pSurcharge = form.pickupSurcharge.toDoubleOrNull()
                if (pSurcharge == null || pSurcharge < 0) {
                    errors["pickup_surcharge"] = "Supplement invalide."
                }
            }
            else -> { // standard
                val rate = form.rate.toDoubleOrNull()
                if (rate == null || rate < 0 || rate > 9999.99) {
                    errors["rate"] = "Tarif entre 0 et 9999.99 EUR."
                }
                if (form.selectedCountries.isEmpty()) {
                    errors["countries"] = "Selectionnez au moins un pays."
                }
            }
        }

        return errors
    }

    /**
     * Saves a standard zone, updating it when editing and creating it otherwise. The returns
     * inside fold leave this whole function, because Result.fold is inline.
     */
    internal suspend fun submitShipping(form: UiState.Form) {
        // Returns before any request if the rate does not parse; submit's validation rejects such
        // text first.
        val rate = form.rate.toDoubleOrNull() ?: return

        // Pickup values are sent only when supportsPickup is on; otherwise the coordinates are
        // null. The window falls back to 4 hours both when pickup is off and when its text does
        // not parse.
        val pickupLat = if (form.supportsPickup) form.pickupLat.toDoubleOrNull() else null
        val pickupLng = if (form.supportsPickup) form.pickupLng.toDoubleOrNull() else null
        val pickupWindowHours = if (form.supportsPickup) form.pickupWindowHours.toIntOrNull() ?: 4 else 4

        // Updating needs both isCreateMode false and a zoneId; in any other case a new zone is
        // created.
        val result = if (!form.isCreateMode && form.zoneId != null) {
            shippingApi.updateZone(
                zoneId = form.zoneId,
                request = UpdateShippingZoneRequest(
                    name = form.name.trim(),
                    countries = form.selectedCountries.toList(),
                    rate = rate,
                    isActive = form.isActive,
                    supportsPickup = form.supportsPickup,
                    pickupLat = pickupLat,
                    pickupLng = pickupLng,
                    pickupWindowHours = pickupWindowHours,
                )
            )
        } else {
            shippingApi.createZone(
                CreateShippingZoneRequest(
                    name = form.name.trim(),
                    countries = form.selectedCountries.toList(),
                    rate = rate,
                    isActive = form.isActive,
                    supportsPickup = form.supportsPickup,
                    pickupLat = pickupLat,
                    pickupLng = pickupLng,
                    pickupWindowHours = pickupWindowHours,
                )
            )
        }

        // Success requires a zone in the response. A response without one keeps the form and shows
        // response.error. State is only touched if it is still a Form.
        result.fold(
            onSuccess = { response ->
                if (response.zone != null) {
                    _state.value = UiState.Success
                } else {
                    val current = _state.value as? UiState.Form ?: return
                    _state.value = current.copy(isSubmitting = false, serverError = response.error ?: "Erreur")
                }
            },
            onFailure = { error ->
                val current = _state.value as? UiState.Form ?: return
                _state.value = current.copy(isSubmitting = false, serverError = error.message ?: "Erreur lors de la sauvegarde.")
            }
        )
    }

    /**
     * Saves an express or pickup zone through expressApi, then saves its schedules through
     * saveSchedules only if that first call succeeds. Success is therefore reached only after both
     * calls succeed.
     */
    internal suspend fun submitExpress(form: UiState.Form) {
        val isPickup = form.mode == "pickup"

        val centerLat: Double
        val centerLng: Double
        val radiusMeters: Int
        val surcharge: Double

        if (isPickup) {
            // Pickup mode: use pickup GPS coordinates as center, ignore surcharge (forced to 0)
            centerLat = form.pickupLat.toDoubleOrNull() ?: return
            centerLng = form.pickupLng.toDoubleOrNull() ?: return
            val radiusKm = form.radiusKm.toDoubleOrNull() ?: 10.0
            // Metres are truncated by toInt and then clamped. For example, "12.3456" km gives
            // 12345, and "0.5" gives 500, which is raised to 1000. Radius text that does not parse
            // uses 10 km.
            radiusMeters = (radiusKm * 1000).toInt().coerceIn(1000, 50000)
            surcharge = 0.0
        } else {
            // Express mode: use standard center GPS, radius, and surcharge
            centerLat = form.centerLat.toDoubleOrNull() ?: return
            centerLng = form.centerLng.toDoubleOrNull() ?: return
            val radiusKm = form.radiusKm.toDoubleOrNull() ?: return
            // Converted without clamping, e.g. "2.5" gives 2500. Validation has already limited
            // the radius to 1 to 50 km.
            radiusMeters = (radiusKm * 1000).toInt()
            surcharge = form.surcharge.toDoubleOrNull() ?: return
        }

        // Pickup-specific fields (only for pickup mode)
        val pickupLat: Double? = if (isPickup) form.pickupLat.toDoubleOrNull() else null
        val pickupLng: Double? = if (isPickup) form.pickupLng.toDoubleOrNull() else null
        val pickupWindowHours: Int = if (isPickup) (form.pickupWindowHours.toIntOrNull() ?: 4) else 4
        // A blank description is sent as null rather than as an empty string.
        val pickupDescription: String? = if (isPickup) form.pickupDescription.trim().takeIf { it.isNotEmpty() } else null
        val pickupSurcharge: Double = if (isPickup) (form.pickupSurcharge.toDoubleOrNull() ?: 0.0) else 0.0

        // Uses the same create-or-update choice as submitShipping. After a failed schedule save,
        // saveSchedules sets isCreateMode to false and fills in zoneId, so a retry reaches this
        // update branch.
        val result = if (!form.isCreateMode && form.zoneId != null) {
            expressApi.updateZone(
                zoneId = form.zoneId,
                request = UpdateExpressZoneRequest(
                    name = form.name.trim(),
                    centerLat = centerLat,
                    centerLng = centerLng,
                    radiusMeters = radiusMeters,
                    surcharge = surcharge,
                    pickupSurcharge = pickupSurcharge,
                    isActive = form.isActive,
                    supportsPickup = isPickup,
                    pickupLat = pickupLat,
                    pickupLng = pickupLng,
                    pickupWindowHours = pickupWindowHours,
                    pickupDescription = pickupDescription,
                )
            )
        } else {
            expressApi.createZone(
                CreateExpressZoneRequest(
                    name = form.name.trim(),
                    centerLat = centerLat,
                    centerLng = centerLng,
                    radiusMeters = radiusMeters,
                    surcharge = surcharge,
                    pickupSurcharge = pickupSurcharge,
                    isActive = form.isActive,
                    supportsPickup = isPickup,
                    pickupLat = pickupLat,
                    pickupLng = pickupLng,
                    pickupWindowHours = pickupWindowHours,
                    pickupDescription = pickupDescription,
                )
            )
        }

        result.fold(
            onSuccess = { response ->
                val zoneId = response.zone?.id
                if (response.success && zoneId != null) {
                    // Uses the form's own zoneId when editing and the newly returned id when
                    // creating. Continuing requires both the success flag and an id.
                    saveSchedules(form.zoneId ?: zoneId, form)
                } else {
                    val current = _state.value as? UiState.Form ?: return
                    // The message falls back from response.error to response.message, and to
                    // "Erreur" if message is empty.
                    _state.value = current.copy(isSubmitting = false, serverError = response.error ?: response.message.ifEmpty { "Erreur" })
                }
            },
            onFailure = { error ->
                val current = _state.value as? UiState.Form ?: return
                _state.value = current.copy(isSubmitting = false, serverError = error.message ?: "Erreur lors de la sauvegarde.")
            }
        )
    }

    /**
     * Sends all enabled days in one request. Disabled days are simply absent, so if no day is
     * enabled the list is empty.
     */
    private suspend fun saveSchedules(zoneId: String, form: UiState.Form) {
        val activeSchedules = form.schedules
            .filter { it.enabled }
            .map { day ->
                SaveSchedulesRequest.ScheduleEntry(
                    dayOfWeek = day.dayOfWeek,
                    startTime = day.startTime,
                    endTime = day.endTime,
                )
            }

        // zoneId identifies the zone that was just saved, taken either from the form or from the
        // create response.
        val result = expressApi.saveSchedules(zoneId, SaveSchedulesRequest(schedules = activeSchedules))

        result.fold(
            onSuccess = { response ->
                if (response.success) {
                    _state.value = UiState.Success
                } else {
                    val current = _state.value as? UiState.Form ?: return
                    // The zone already exists at this point, so the form switches to edit mode
                    // with that id. The next submit then updates the zone and retries the
                    // schedules instead of creating another zone.
                    _state.value = current.copy(isSubmitting = false, isCreateMode = false, zoneId = zoneId, serverError = response.error ?: "Erreur lors de la sauvegarde des creneaux.")
                }
            },
            onFailure = { error ->
                val current = _state.value as? UiState.Form ?: return
                _state.value = current.copy(isSubmitting = false, isCreateMode = false, zoneId = zoneId, serverError = error.message ?: "Erreur lors de la sauvegarde des creneaux.")
            }
        )
    }

    // ==================== Helpers ====================

    private fun updateForm(update: (UiState.Form) -> UiState.Form) {
        // Field changes are dropped while the state is Loading, Error or Success, so no updater
        // can turn those states back into a Form.
        val current = _state.value as? UiState.Form ?: return
        _state.value = update(current)
    }
}
