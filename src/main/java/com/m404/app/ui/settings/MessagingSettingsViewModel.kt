/*
 * Backs the messaging settings screen. Every setting is read synchronously from
 * MessagingPreferences into one immutable UiState held in a StateFlow, and each setter saves the
 * preference first and then publishes a copied state. The two server-side privacy flags start from
 * locally cached values and are refreshed once from SettingsApi at construction. Toggling either
 * flag updates the state and cache at once, sends a request carrying only that flag, and restores
 * the previous value in both places if the request fails. All coroutine work runs in
 * viewModelScope, so it is cancelled when the ViewModel is cleared.
 */
package com.m404.app.ui.settings

import android.app.Application
import android.util.Log

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.m404.app.MarketplaceApp
import com.m404.app.data.local.AvatarTapAction
import com.m404.app.data.local.ListDensity
import com.m404.app.data.local.MediaAutoDownload
import com.m404.app.data.local.MessagingPreferences
import com.m404.app.data.local.SortOrder
import com.m404.app.data.local.SwipeActionType
import com.m404.app.data.local.UnreadBadgeStyle
import com.m404.shared.api.SettingsApi
import com.m404.shared.model.PrivacySettingsRequest

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * ViewModel for the Messaging Settings screen.
 * Manages all messaging-related preferences and backend privacy settings.
 */
class MessagingSettingsViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        /**
         * Log tag for the warnings written when a privacy load or update fails.
         */
        private const val TAG = "MsgSettingsVM"
    }

    /**
     * Local store that supplies the initial UiState and receives every setter's write. It also
     * caches the two backend privacy flags so the screen has values before the network answers.
     */
    private val prefs = MessagingPreferences(application)
    private val app = MarketplaceApp.getInstance()
    /**
     * Built from the HTTP client and cache manager held by MarketplaceApp, and used here only to
     * read and update the privacy settings.
     */
    private val settingsApi = SettingsApi(app.httpClient, app.apiCacheManager)

    /**
     * Immutable snapshot of the screen, changed only through copy so that observers of state get a
     * new value. The defaults matter only for isLoadingPrivacy, since every other field is
     * overwritten from prefs when _state is created.
     */
    data class UiState(
        val rightSwipeAction: SwipeActionType = SwipeActionType.ARCHIVE,
        val leftSwipeAction: SwipeActionType = SwipeActionType.MUTE,
        val confirmationEnabled: Boolean = true,
        val avatarTapAction: AvatarTapAction = AvatarTapAction.OPEN_PROFILE,
        val listDensity: ListDensity = ListDensity.NORMAL,
        val showSubtitle: Boolean = true,
        val subtitleLineCount: Int = 1,
        val showOnlineIndicator: Boolean = true,
        val unreadBadgeStyle: UnreadBadgeStyle = UnreadBadgeStyle.NUMERIC,
        val sortOrder: SortOrder = SortOrder.LAST_MESSAGE,
        val defaultFilter: String = "all",
        val autoArchiveEnabled: Boolean = false,
        val autoArchiveDays: Int = 30,
        // Backend privacy settings
        val isLoadingPrivacy: Boolean = true,
        val sendReadReceipts: Boolean = true,
        val sendTypingIndicators: Boolean = true,
        // Local privacy
        val autoMarkAsRead: Boolean = true,
        val mediaAutoDownload: MediaAutoDownload = MediaAutoDownload.ALWAYS
    )

    /**
     * Filled synchronously from prefs, so the first emission already shows the saved choices.
     * isLoadingPrivacy stays at its default of true until loadPrivacySettings finishes, whether it
     * succeeds or fails.
     */
    private val _state = MutableStateFlow(
        UiState(
            rightSwipeAction = prefs.getRightSwipeAction(),
            leftSwipeAction = prefs.getLeftSwipeAction(),
            confirmationEnabled = prefs.isSwipeConfirmationEnabled(),
            avatarTapAction = prefs.getAvatarTapAction(),
            listDensity = prefs.getListDensity(),
            showSubtitle = prefs.isShowSubtitle(),
            subtitleLineCount = prefs.getSubtitleLineCount(),
            showOnlineIndicator = prefs.isShowOnlineIndicator(),
            unreadBadgeStyle = prefs.getUnreadBadgeStyle(),
            sortOrder = prefs.getSortOrder(),
            defaultFilter = prefs.getDefaultFilter(),
            autoArchiveEnabled = prefs.isAutoArchiveEnabled(),
            autoArchiveDays = prefs.getAutoArchiveDays(),
            sendReadReceipts = prefs.getSendReadReceiptsCache(),
            sendTypingIndicators = prefs.getSendTypingCache(),
            autoMarkAsRead = prefs.isAutoMarkAsRead(),
            mediaAutoDownload = prefs.getMediaAutoDownload()
        )
    )
    /**
     * Read-only view for the UI; only this class writes _state.
     */
    val state: StateFlow<UiState> = _state

    init {
        // Load backend privacy settings whenever the ViewModel is created
        loadPrivacySettings()
    }

    private fun loadPrivacySettings() {
        viewModelScope.launch {
            // Runs inside viewModelScope, and exactly one of the two handlers below acts on the
            // result.
            val result = settingsApi.getPrivacy(true)
            result.onSuccess { privacy ->
                prefs.setSendReadReceiptsCache(privacy.sendReadReceipts)
                prefs.setSendTypingCache(privacy.sendTypingIndicators)
                _state.value = _state.value.copy(
                    isLoadingPrivacy = false,
                    sendReadReceipts = privacy.sendReadReceipts,
                    sendTypingIndicators = privacy.sendTypingIndicators
                )
            }
            result.onFailure { e ->
                Log.w(TAG, "Failed to load privacy settings", e)
                // On failure the cached values loaded at construction stay on screen; only the
                // loading flag is cleared so the UI stops waiting.
                _state.value = _state.value.copy(isLoadingPrivacy = false)
            }
        }
    }

    // --- Swipe Actions ---

    fun setRightSwipeAction(action: SwipeActionType) {
        // Each setter keeps the same order: save to prefs, then publish a copy with only that
        // field changed. Nothing is validated here, so values such as subtitleLineCount or
        // autoArchiveDays are whatever the caller passes.
        prefs.setRightSwipeAction(action)
        _state.value = _state.value.copy(rightSwipeAction = action)
    }

    fun setLeftSwipeAction(action: SwipeActionType) {
        prefs.setLeftSwipeAction(action)
        _state.value = _state.value.copy(leftSwipeAction = action)
    }

    fun setConfirmationEnabled(enabled: Boolean) {
        prefs.setSwipeConfirmationEnabled(enabled)
        _state.value = _state.value.copy(confirmationEnabled = enabled)
    }

    // --- Chat Row ---

    fun setAvatarTapAction(action: AvatarTapAction) {
        prefs.setAvatarTapAction(action)
        _state.value = _state.value.copy(avatarTapAction = action)
    }

    fun setListDensity(density: ListDensity) {
        prefs.setListDensity(density)
        _state.value = _state.value.copy(listDensity = density)
    }

    fun setShowSubtitle(enabled: Boolean) {
        prefs.setShowSubtitle(enabled)
        _state.value = _state.value.copy(showSubtitle = enabled)
    }

    fun setSubtitleLineCount(count: Int) {
        prefs.setSubtitleLineCount(count)
        _state.value = _state.value.copy(subtitleLineCount = count)
    }

    fun setShowOnlineIndicator(enabled: Boolean) {
        prefs.setShowOnlineIndicator(enabled)
        _state.value = _state.value.copy(showOnlineIndicator = enabled)
    }

    fun setUnreadBadgeStyle(style: UnreadBadgeStyle) {
        prefs.setUnreadBadgeStyle(style)
        _state.value = _state.value.copy(unreadBadgeStyle = style)
    }

    // --- Sorting & Filters ---

    fun setSortOrder(order: SortOrder) {
        prefs.setSortOrder(order)
        _state.value = _state.value.copy(sortOrder = order)
    }

    /**
     * The filter is a free-form string, stored and published exactly as given.
     */
    fun setDefaultFilter(filter: String) {
        prefs.setDefaultFilter(filter)
        _state.value = _state.value.copy(defaultFilter = filter)
    }

    fun setAutoArchiveEnabled(enabled: Boolean) {
        prefs.setAutoArchiveEnabled(enabled)
        _state.value = _state.value.copy(autoArchiveEnabled = enabled)
    }

    fun setAutoArchiveDays(days: Int) {
        prefs.setAutoArchiveDays(days)
        _state.value = _state.value.copy(autoArchiveDays = days)
    }

    // --- Privacy ---

    fun setAutoMarkAsRead(enabled: Boolean) {
        prefs.setAutoMarkAsRead(enabled)
        _state.value = _state.value.copy(autoMarkAsRead = enabled)
    }

    fun setMediaAutoDownload(mode: MediaAutoDownload) {
        prefs.setMediaAutoDownload(mode)
        _state.value = _state.value.copy(mediaAutoDownload = mode)
    }

    fun toggleSendTypingIndicators(enabled: Boolean) {
        // Captured before the optimistic write so a failed request can restore it. For example,
        // switching from true to false and failing puts true back in both the state and the cache.
        val previous = _state.value.sendTypingIndicators
        // Optimistic update
        _state.value = _state.value.copy(sendTypingIndicators = enabled)
        prefs.setSendTypingCache(enabled) // local cache

        viewModelScope.launch {
            // The request is built with only sendTypingIndicators given, so the read-receipt flag
            // is not part of this update.
            val result = settingsApi.updatePrivacy(PrivacySettingsRequest(sendTypingIndicators = enabled))
            // Success needs no handling because the state and cache already hold the new value.
            result.onFailure { e ->
                Log.w(TAG, "Failed to update typing indicators", e)
                // Revert
                _state.value = _state.value.copy(sendTypingIndicators = previous)
                prefs.setSendTypingCache(previous)
            }
        }
    }

    fun toggleSendReadReceipts(enabled: Boolean) {
        // Same optimistic pattern as toggleSendTypingIndicators, applied to read receipts.
        val previous = _state.value.sendReadReceipts
        // Optimistic update
        _state.value = _state.value.copy(sendReadReceipts = enabled)
        prefs.setSendReadReceiptsCache(enabled) // local cache

        viewModelScope.launch {
            // Only sendReadReceipts is passed to the request.
            val result = settingsApi.updatePrivacy(PrivacySettingsRequest(sendReadReceipts = enabled))
            result.onFailure { e ->
                Log.w(TAG, "Failed to update read receipts", e)
                // Revert
                _state.value = _state.value.copy(sendReadReceipts = previous)
                // The cache is reverted together with the state so a later ViewModel does not
                // start from the rejected value.
                prefs.setSendReadReceiptsCache(previous)
            }
        }
    }
}
