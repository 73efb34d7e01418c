/*
 * Holds the editable weekly express-zone schedule for one zone and exposes it as a StateFlow. load
 * fetches the zone and maps its stored entries onto seven day slots. The toggle and time setters
 * then edit that Content in memory, and save sends only the enabled days and reports the outcome
 * through toastMessage. Every edit goes through updateContent, so calls made while the state is
 * Loading or Error do nothing.
 */
package com.m404.app.ui.vendor

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.m404.app.MarketplaceApp
import com.m404.shared.api.VendorExpressZoneApi
import com.m404.shared.model.SaveSchedulesRequest
import com.m404.shared.network.PlatformHttpClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class VendorExpressZoneScheduleViewModel : ViewModel() {
    /**
     * The cast throws ClassCastException when the view model is built if the app's httpClient is
     * not a PlatformHttpClient.
     */
    private val api = VendorExpressZoneApi(
        MarketplaceApp.instance.httpClient as PlatformHttpClient,
    )

    sealed class UiState {
        data object Loading : UiState()
        data class Content(
            val zoneId: String,
            val zoneName: String = "",
            val schedules: List<ScheduleDayState> = (0..6).map { ScheduleDayState(it) },
            val isSaving: Boolean = false,
            val toastMessage: String? = null,
        ) : UiState()
        data class Error(val message: String) : UiState()
    }

    data class ScheduleDayState(
        val dayOfWeek: Int,
        val enabled: Boolean = false,
        val startTime: String = "09:00",
        val endTime: String = "18:00",
    )

    private val _state = MutableStateFlow<UiState>(UiState.Loading)
    val state: StateFlow<UiState> = _state

    /**
     * Load the zone details to pre-populate the schedule grid.
     */
    fun load(zoneId: String) {
        viewModelScope.launch {
            // Resetting to Loading discards any unsaved edits from an earlier Content.
            _state.value = UiState.Loading

            api.getZone(zoneId)
                .onSuccess { response ->
                    val z = response.zone
                    // Build a map dayOfWeek → ExpressScheduleDto (take the first entry per day)
                    val dbMap = z.schedules.groupBy { it.dayOfWeek }

                    val days = (0..6).map { d ->
                        val dto = dbMap[d]?.firstOrNull()
                        if (dto != null) {
                            ScheduleDayState(
                                dayOfWeek = d,
                                enabled = true,
                                startTime = dto.startTime.take(5),   // trim seconds
                                endTime = dto.endTime.take(5),
                            )
                        } else {
                            ScheduleDayState(dayOfWeek = d, enabled = false)
                        }
                    }

                    _state.value = UiState.Content(
                        zoneId = zoneId,
                        zoneName = z.name,
                        schedules = days,
                    )
                }
                .onFailure { e ->
                    _state.value = UiState.Error(e.message ?: "Erreur inconnue")
                }
        }
    }

    /**
     * A dayOfWeek with no matching slot gives an equal Content, and StateFlow does not re-emit
     * equal values.
     */
    fun toggleDay(dayOfWeek: Int) = updateContent { content ->
        val updatedDays = content.schedules.map { d ->
            if (d.dayOfWeek == dayOfWeek) d.copy(enabled = !d.enabled) else d
        }
        content.copy(schedules = updatedDays)
    }

    /**
     * The time string is stored exactly as passed, with no format or ordering check.
     */
    fun updateStartTime(dayOfWeek: Int, time: String) = updateContent { content ->
        val updatedDays = content.schedules.map { d ->
            if (d.dayOfWeek == dayOfWeek) d.copy(startTime = time) else d
        }
        content.copy(schedules = updatedDays)
    }

    fun updateEndTime(dayOfWeek: Int, time: String) = updateContent { content ->
        val updatedDays = content.schedules.map { d ->
            if (d.dayOfWeek == dayOfWeek) d.copy(endTime = time) else d
        }
        content.copy(schedules = updatedDays)
    }

    fun save() {
        val current = _state.value as? UiState.Content ?: return
        // isSaving is set synchronously below, so a second tap during a save returns here instead
        // of sending a duplicate request.
        if (current.isSaving) return

        _state.value = current.copy(isSaving = true, toastMessage = null)

        viewModelScope.launch {
            // The payload is built from the snapshot taken before launch, so edits made during the
            // save are not sent.
            val payload = SaveSchedulesRequest(
                schedules = current.schedules
                    .filter { it.enabled }
                    .map {
                        SaveSchedulesRequest.ScheduleEntry(
                            dayOfWeek = it.dayOfWeek,
                            startTime = it.startTime,
                            endTime = it.endTime,
                        )
                    },
            )

            api.saveSchedules(current.zoneId, payload)
                .onSuccess { result ->
                    updateContent { content ->
                        content.copy(
                            isSaving = false,
                            toastMessage = if (result.success) "Creneaux enregistres" else (result.error ?: "Erreur"),
                        )
                    }
                }
                .onFailure { e ->
                    updateContent { content ->
                        content.copy(isSaving = false, toastMessage = e.message ?: "Erreur")
                    }
                }
        }
    }

    fun clearToastMessage() {
        // save also clears the message when it starts.
        updateContent { it.copy(toastMessage = null) }
    }

    private inline fun updateContent(
        transform: (UiState.Content) -> UiState.Content,
    ) {
        // update retries the transform with compare-and-set if another write lands in between.
        _state.update { current ->
            when (current) {
                is UiState.Content -> transform(current)
                else -> current
            }
        }
    }
}
