/*
 * Drives a notification settings screen that combines per-type toggles stored on the server with
 * preferences kept on the device. load() reads the local preferences first, then fetches the
 * server settings for the device id and publishes a single Content state. A missing device id or a
 * failed fetch still produces Content, with hasSubscription false and an empty type map. Server
 * toggles change the state at once and undo themselves if the update fails, while local settings
 * are written straight to NotificationPreferences. Error messages reach the UI as one-shot
 * snackbar events.
 */
package com.m404.app.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.m404.app.MarketplaceApp
import com.m404.app.data.model.NotificationSection
import com.m404.app.data.model.NotificationTypeConfig
import com.m404.app.data.model.PollingFrequency
import com.m404.app.notification.NotificationPreferences
import com.m404.app.security.AccountManager
import com.m404.shared.api.PushApi
import com.m404.shared.network.PlatformHttpClient
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * ViewModel pour les préférences de notifications.
 */
class NotificationSettingsViewModel : ViewModel() {
    private val app = MarketplaceApp.instance
    private val pushApi = PushApi(app.httpClient as PlatformHttpClient)
    private val notifPrefs = NotificationPreferences(app.secureStorage)

    sealed class UiState {
        data object Loading : UiState()
        // When hasSubscription is false, the server settings were not loaded, so typeSettings
        // stays empty and silentMode stays false; the local fields are still filled from
        // NotificationPreferences.
        data class Content(
            val typeSettings: Map<String, Boolean> = emptyMap(),
            val silentMode: Boolean = false,
            val quietHoursEnabled: Boolean = false,
            val quietHoursStart: String = "22:00",
            val quietHoursEnd: String = "07:00",
            val contentPreviewEnabled: Boolean = true,
            val pollingFrequency: PollingFrequency = PollingFrequency.REALTIME,
            val userRole: String = "client",
            val hasSubscription: Boolean = true
        ) : UiState()
        data class Error(val message: String) : UiState()
    }

    /**
     * Every setter below returns early unless the state is Content, so calls made before load()
     * has published a result are dropped.
     */
    private val _state = MutableStateFlow<UiState>(UiState.Loading)
    val state: StateFlow<UiState> = _state

    /**
     * This flow has no replay, so a message emitted while no one is collecting is lost rather than
     * shown later.
     */
    private val _snackbar = MutableSharedFlow<String>()
    val snackbar: SharedFlow<String> = _snackbar

    fun load() {
        viewModelScope.launch {
            // The local values are read before the network call, so the screen can show them
            // whatever the server answers.
            val deviceId = getDeviceId()
            val userRole = getUserRole()
            val contentPreviewEnabled = notifPrefs.isContentPreviewEnabled()
            val pollingFrequency = notifPrefs.getPollingFrequency()
            val quietHoursEnabled = notifPrefs.isQuietHoursEnabled()
            val quietHoursStart = notifPrefs.getQuietHoursStart()
            val quietHoursEnd = notifPrefs.getQuietHoursEnd()

            // Without a device id there is nothing to query on the server, so only the local
            // settings are shown.
            if (deviceId == null) {
                _state.value = UiState.Content(
                    userRole = userRole,
                    hasSubscription = false,
                    contentPreviewEnabled = contentPreviewEnabled,
                    pollingFrequency = pollingFrequency,
                    quietHoursEnabled = quietHoursEnabled,
                    quietHoursStart = quietHoursStart,
                    quietHoursEnd = quietHoursEnd
                )
                return@launch
            }

            val result = pushApi.getSettings(deviceId)
            result.fold(
                onSuccess = { response ->
                    val notifSettings = response.notificationSettings
                    val allSettings = mutableMapOf<String, Boolean>()
                    for ((key, value) in notifSettings) {
                        // The server sends silent mode in the same map as the type toggles, so it
                        // is split out here to keep it off the type list. For example, {"x": true,
                        // "silent_mode": true} becomes typeSettings {"x": true} and silentMode
                        // true; if the key is absent, silentMode is false.
                        if (key != "silent_mode") {
                            allSettings[key] = value
                        }
                    }
                    val silentMode = notifSettings["silent_mode"] ?: false
                    _state.value = UiState.Content(
                        typeSettings = allSettings,
                        silentMode = silentMode,
                        userRole = userRole,
                        hasSubscription = true,
                        contentPreviewEnabled = contentPreviewEnabled,
                        pollingFrequency = pollingFrequency,
                        quietHoursEnabled = quietHoursEnabled,
                        quietHoursStart = quietHoursStart,
                        quietHoursEnd = quietHoursEnd
                    )
                },
                onFailure = {
                    // The server settings are unknown, so they are shown as unavailable; the local
                    // preferences stay usable.
                    _state.value = UiState.Content(
                        userRole = userRole,
                        hasSubscription = false,
                        contentPreviewEnabled = contentPreviewEnabled,
                        pollingFrequency = pollingFrequency,
                        quietHoursEnabled = quietHoursEnabled,
                        quietHoursStart = quietHoursStart,
                        quietHoursEnd = quietHoursEnd
                    )
                    _snackbar.emit(it.message ?: "Erreur de chargement des paramètres")
                }
            )
        }
    }

    /**
     * The toggle is shown as changed before the server confirms it; the launched request either
     * leaves it in place or undoes it.
     */
    fun toggleType(type: String, enabled: Boolean) {
        val content = _state.value as? UiState.Content ?: return
        val updated = content.typeSettings.toMutableMap().apply {
            put(type, enabled)
        }
        _state.value = content.copy(typeSettings = updated)

        viewModelScope.launch {
            // Without a device id the local change stays as it is: nothing is sent and nothing is
            // undone.
            val deviceId = getDeviceId() ?: return@launch
            val result = pushApi.updateSettings(deviceId, mapOf(type to enabled))
            result.onFailure {
                // The revert reads the state as it is now rather than the earlier snapshot, so
                // other toggles changed in the meantime are kept and only this type is set back to
                // !enabled.
                val c = _state.value as? UiState.Content
                if (c != null) {
                    val revert = c.typeSettings.toMutableMap().apply {
                        put(type, !enabled)
                    }
                    _state.value = c.copy(typeSettings = revert)
                    _snackbar.emit("Erreur de mise a jour")
                }
            }
        }
    }

    /**
     * Uses the same change-then-undo pattern as toggleType, sent under the "silent_mode" key that
     * load() splits out.
     */
    fun toggleSilentMode(enabled: Boolean) {
        val content = _state.value as? UiState.Content ?: return
        _state.value = content.copy(silentMode = enabled)

        viewModelScope.launch {
            val deviceId = getDeviceId() ?: return@launch
            // Only the one changed key is sent, not the whole settings map.
            val result = pushApi.updateSettings(deviceId, mapOf("silent_mode" to enabled))
            result.onFailure {
                val c = _state.value as? UiState.Content
                if (c != null) {
                    _state.value = c.copy(silentMode = !enabled)
                    _snackbar.emit("Erreur de mise a jour")
                }
            }
        }
    }

    /**
     * Content preview and the quiet-hours settings below are stored only on the device, so they
     * make no network call and have no failure path.
     */
    fun toggleContentPreview(enabled: Boolean) {
        val content = _state.value as? UiState.Content ?: return
        _state.value = content.copy(contentPreviewEnabled = enabled)
        notifPrefs.setContentPreviewEnabled(enabled)
    }

    fun toggleQuietHours(enabled: Boolean) {
        val content = _state.value as? UiState.Content ?: return
        _state.value = content.copy(quietHoursEnabled = enabled)
        notifPrefs.setQuietHoursEnabled(enabled)
    }

    /**
     * The time string is stored exactly as given, with no check here; the defaults use the "HH:mm"
     * form, for example "22:00".
     */
    fun setQuietHoursStart(time: String) {
        val content = _state.value as? UiState.Content ?: return
        _state.value = content.copy(quietHoursStart = time)
        notifPrefs.setQuietHoursStart(time)
    }

    fun setQuietHoursEnd(time: String) {
        val content = _state.value as? UiState.Content ?: return
        _state.value = content.copy(quietHoursEnd = time)
        notifPrefs.setQuietHoursEnd(time)
    }

    /**
     * The new frequency is saved to preferences before applyPollingFrequency() is called.
     */
    fun setPollingFrequency(frequency: PollingFrequency) {
        val content = _state.value as? UiState.Content ?: return
        _state.value = content.copy(pollingFrequency = frequency)
        notifPrefs.setPollingFrequency(frequency)
        // Apply the new frequency immediately
        app.pushNotificationManager.applyPollingFrequency()
    }

    /**
     * GENERAL and BUYER are always shown. "vendeur" adds VENDOR, and "admin" adds VENDOR and then
     * ADMIN, so an admin sees four sections in that order. Any other role, including "client",
     * sees two. Within each section, the types keep their order in NotificationTypeConfig.entries.
     */
    fun getVisibleTypes(role: String): List<Pair<NotificationSection, List<NotificationTypeConfig>>> {
        val visibleSections = mutableListOf(NotificationSection.GENERAL, NotificationSection.BUYER)
        if (role == "vendeur" || role == "admin") {
            visibleSections.add(NotificationSection.VENDOR)
        }
        if (role == "admin") {
            visibleSections.add(NotificationSection.ADMIN)
        }

        return visibleSections.map { section ->
            section to NotificationTypeConfig.entries.filter { it.section == section }
        }
    }

    /**
     * Uses the device id held by the push manager, or else the stored "push_device_id". It returns
     * null when neither is set, which load() and the toggles handle by skipping the server.
     */
    private fun getDeviceId(): String? =
        app.pushNotificationManager.deviceId ?: app.secureStorage.get("push_device_id")

    /**
     * Returns "client" when no account matches the active id, which limits getVisibleTypes to the
     * general and buyer sections.
     */
    private fun getUserRole(): String {
        val activeId = AccountManager.activeAccountId.value
        val accounts = AccountManager.accounts.value
        return accounts.find { it.accountId == activeId }?.role ?: "client"
    }
}
