/*
 * Reads and writes the messaging settings in a private SharedPreferences file, with one key per
 * setting. Enum settings are stored as their key strings and decoded with the matching fromKey, so
 * an absent key gets the getter's default and an unknown string gets the enum's own fallback.
 * Numbers and booleans are stored directly. Setters use apply(), which updates the in-memory
 * values at once and writes to disk in the background, so a getter called right after a setter
 * already sees the new value.
 */
package com.m404.app.data.local

import android.content.Context
import android.content.SharedPreferences

/**
 * Thin typed wrapper around the `messaging_settings` SharedPreferences file.
 */
class MessagingPreferences(context: Context) {

    /**
     * Every instance opens the same named file, so a value written through one instance can be
     * read through any other.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences("messaging_settings", Context.MODE_PRIVATE)

    // ── Swipe Actions ───────────────────────────────────────────────
    fun getRightSwipeAction(): SwipeActionType = SwipeActionType.fromKey(prefs.getString(KEY_RIGHT_SWIPE, null) ?: SwipeActionType.ARCHIVE.key)
    /**
     * Stores the enum's key string rather than its name, so renaming an enum constant keeps old
     * values readable as long as its key stays the same.
     */
    fun setRightSwipeAction(value: SwipeActionType) = prefs.edit().putString(KEY_RIGHT_SWIPE, value.key).apply()

    /**
     * An absent key gives MUTE, but a stored key that SwipeActionType does not recognise gives
     * ARCHIVE, because that is fromKey's fallback.
     */
    fun getLeftSwipeAction(): SwipeActionType = SwipeActionType.fromKey(prefs.getString(KEY_LEFT_SWIPE, null) ?: SwipeActionType.MUTE.key)
    fun setLeftSwipeAction(value: SwipeActionType) = prefs.edit().putString(KEY_LEFT_SWIPE, value.key).apply()

    /**
     * Confirmation is on until the user turns it off.
     */
    fun isSwipeConfirmationEnabled(): Boolean = prefs.getBoolean(KEY_SWIPE_CONFIRMATION, true)
    fun setSwipeConfirmationEnabled(value: Boolean) = prefs.edit().putBoolean(KEY_SWIPE_CONFIRMATION, value).apply()

    // ── Conversation List Display ───────────────────────────────────
    fun getAvatarTapAction(): AvatarTapAction = AvatarTapAction.fromKey(prefs.getString(KEY_AVATAR_TAP, null) ?: "profile")
    fun setAvatarTapAction(value: AvatarTapAction) = prefs.edit().putString(KEY_AVATAR_TAP, value.key).apply()

    /**
     * An absent key and an unrecognised key both resolve to NORMAL.
     */
    fun getListDensity(): ListDensity = ListDensity.fromKey(prefs.getString(KEY_LIST_DENSITY, null) ?: ListDensity.NORMAL.key)
    fun setListDensity(value: ListDensity) = prefs.edit().putString(KEY_LIST_DENSITY, value.key).apply()

    fun isShowSubtitle(): Boolean = prefs.getBoolean(KEY_SHOW_SUBTITLE, true)
    fun setShowSubtitle(value: Boolean) = prefs.edit().putBoolean(KEY_SHOW_SUBTITLE, value).apply()

    /**
     * Returns the stored number unchanged; only values written through the setter are limited to
     * 1..2.
     */
    fun getSubtitleLineCount(): Int = prefs.getInt(KEY_SUBTITLE_LINE_COUNT, 1)
    /**
     * Clamps before storing, so 0 is saved as 1 and 5 is saved as 2.
     */
    fun setSubtitleLineCount(value: Int) = prefs.edit().putInt(KEY_SUBTITLE_LINE_COUNT, value.coerceIn(1, 2)).apply()

    fun isShowOnlineIndicator(): Boolean = prefs.getBoolean(KEY_SHOW_ONLINE_INDICATOR, true)
    fun setShowOnlineIndicator(value: Boolean) = prefs.edit().putBoolean(KEY_SHOW_ONLINE_INDICATOR, value).apply()

    /**
     * Falls back to NUMERIC both when the key is absent and when the stored string is unknown.
     */
    fun getUnreadBadgeStyle(): UnreadBadgeStyle = UnreadBadgeStyle.fromKey(prefs.getString(KEY_UNREAD_BADGE_STYLE, null) ?: UnreadBadgeStyle.NUMERIC.key)
    fun setUnreadBadgeStyle(value: UnreadBadgeStyle) = prefs.edit().putString(KEY_UNREAD_BADGE_STYLE, value.key).apply()

    // ── Sorting & Auto-Archive ──────────────────────────────────────
    fun getSortOrder(): SortOrder = SortOrder.fromKey(prefs.getString(KEY_SORT_ORDER, null) ?: SortOrder.LAST_MESSAGE.key)
    fun setSortOrder(value: SortOrder) = prefs.edit().putString(KEY_SORT_ORDER, value.key).apply()

    /**
     * The value is a plain string that is never checked against a fixed set; it is "all" when
     * nothing has been saved.
     */
    fun getDefaultFilter(): String = prefs.getString(KEY_DEFAULT_FILTER, "all") ?: "all"
    fun setDefaultFilter(value: String) = prefs.edit().putString(KEY_DEFAULT_FILTER, value).apply()

    /**
     * Auto-archive is off by default, so the day count below has no effect until this is enabled.
     */
    fun isAutoArchiveEnabled(): Boolean = prefs.getBoolean(KEY_AUTO_ARCHIVE_ENABLED, false)
    fun setAutoArchiveEnabled(value: Boolean) = prefs.edit().putBoolean(KEY_AUTO_ARCHIVE_ENABLED, value).apply()

    fun getAutoArchiveDays(): Int = prefs.getInt(KEY_AUTO_ARCHIVE_DAYS, 30)
    /**
     * Unlike the subtitle line count, the value is stored without any range check.
     */
    fun setAutoArchiveDays(value: Int) = prefs.edit().putInt(KEY_AUTO_ARCHIVE_DAYS, value).apply()

    fun isAutoMarkAsRead(): Boolean = prefs.getBoolean(KEY_AUTO_MARK_READ, true)
    fun setAutoMarkAsRead(value: Boolean) = prefs.edit().putBoolean(KEY_AUTO_MARK_READ, value).apply()

    /**
     * Media downloads automatically unless the user has chosen NEVER.
     */
    fun getMediaAutoDownload(): MediaAutoDownload = MediaAutoDownload.fromKey(prefs.getString(KEY_MEDIA_AUTO_DOWNLOAD, null) ?: MediaAutoDownload.ALWAYS.key)
    fun setMediaAutoDownload(value: MediaAutoDownload) = prefs.edit().putString(KEY_MEDIA_AUTO_DOWNLOAD, value.key).apply()

    // ── Send-permission cache ───────────────────────────────────────
    // Cached flags for sending typing notifications / read receipts; both default to `true`.
    fun getSendTypingCache(): Boolean = prefs.getBoolean(KEY_SEND_TYPING_CACHE, true)
    /**
     * Defaults to true, like the read-receipt flag below.
     */
    fun setSendTypingCache(value: Boolean) = prefs.edit().putBoolean(KEY_SEND_TYPING_CACHE, value).apply()

    fun getSendReadReceiptsCache(): Boolean = prefs.getBoolean(KEY_SEND_READ_RECEIPTS_CACHE, true)
    fun setSendReadReceiptsCache(value: Boolean) = prefs.edit().putBoolean(KEY_SEND_READ_RECEIPTS_CACHE, value).apply()

    /**
     * These strings are the on-disk key names, so changing one makes earlier saved values
     * unreachable and the matching getter returns its default.
     */
    companion object {
        // ── Swipe Actions ───────────────────────────────────────────────
        private const val KEY_LEFT_SWIPE = "swipe_left_action"
        private const val KEY_RIGHT_SWIPE = "swipe_right_action"
        private const val KEY_SWIPE_CONFIRMATION = "swipe_confirmation"

        // ── Conversation List Display ───────────────────────────────────
        private const val KEY_AVATAR_TAP = "avatar_tap_action"
        private const val KEY_LIST_DENSITY = "list_density"
        private const val KEY_SHOW_SUBTITLE = "show_subtitle"
        private const val KEY_SUBTITLE_LINE_COUNT = "subtitle_line_count"
        private const val KEY_SHOW_ONLINE_INDICATOR = "show_online_indicator"
        private const val KEY_UNREAD_BADGE_STYLE = "unread_badge_style"

        // ── Sorting & Auto-Archive ──────────────────────────────────────
        private const val KEY_SORT_ORDER = "sort_order"
        private const val KEY_DEFAULT_FILTER = "default_filter"
        private const val KEY_AUTO_ARCHIVE_ENABLED = "auto_archive_enabled"
        private const val KEY_AUTO_ARCHIVE_DAYS = "auto_archive_days"
        private const val KEY_AUTO_MARK_READ = "auto_mark_read"
        private const val KEY_MEDIA_AUTO_DOWNLOAD = "media_auto_download"

        private const val KEY_SEND_TYPING_CACHE = "send_typing_cache"
        private const val KEY_SEND_READ_RECEIPTS_CACHE = "send_read_receipts_cache"
    }
}
