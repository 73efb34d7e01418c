package com.m404.app.data.local

import android.content.Context
import android.content.SharedPreferences

/**
 * Thin typed wrapper around the `messaging_settings` SharedPreferences file.
 */
class MessagingPreferences(context: Context) {

    /**
     * MODE_PRIVATE limits this file to this app. Setters use apply(), which updates the in-memory
     * values at once and writes to disk asynchronously, so a read right after a write already sees
     * the new value.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences("messaging_settings", Context.MODE_PRIVATE)

    // ── Swipe Actions ───────────────────────────────────────────────
    var rightSwipeAction: SwipeActionType
        get() = SwipeActionType.fromKey(prefs.getString(KEY_RIGHT_SWIPE, null) ?: SwipeActionType.ARCHIVE.key)
        set(value) = prefs.edit().putString(KEY_RIGHT_SWIPE, value.key).apply()

    /**
     * A missing key yields MUTE, but an unrecognized stored key resolves to ARCHIVE through
     * SwipeActionType.fromKey, not to MUTE.
     */
    var leftSwipeAction: SwipeActionType
        get() = SwipeActionType.fromKey(prefs.getString(KEY_LEFT_SWIPE, null) ?: SwipeActionType.MUTE.key)
        set(value) = prefs.edit().putString(KEY_LEFT_SWIPE, value.key).apply()

    var isSwipeConfirmationEnabled: Boolean
        get() = prefs.getBoolean(KEY_SWIPE_CONFIRMATION, true)
        set(value) = prefs.edit().putBoolean(KEY_SWIPE_CONFIRMATION, value).apply()

    // ── Conversation List Display ───────────────────────────────────
    var avatarTapAction: AvatarTapAction
        get() = AvatarTapAction.fromKey(prefs.getString(KEY_AVATAR_TAP, null) ?: "profile")
        set(value) = prefs.edit().putString(KEY_AVATAR_TAP, value.key).apply()

    var listDensity: ListDensity
        get() = ListDensity.fromKey(prefs.getString(KEY_LIST_DENSITY, null) ?: ListDensity.NORMAL.key)
        set(value) = prefs.edit().putString(KEY_LIST_DENSITY, value.key).apply()

    var isShowSubtitle: Boolean
        get() = prefs.getBoolean(KEY_SHOW_SUBTITLE, true)
        set(value) = prefs.edit().putBoolean(KEY_SHOW_SUBTITLE, value).apply()

    /**
     * Writes are clamped to 1..2, so 0 is stored as 1 and 5 as 2. The getter returns whatever is
     * stored and defaults to 1.
     */
    var subtitleLineCount: Int
        get() = prefs.getInt(KEY_SUBTITLE_LINE_COUNT, 1)
        set(value) = prefs.edit().putInt(KEY_SUBTITLE_LINE_COUNT, value.coerceIn(1, 2)).apply()

    var isShowOnlineIndicator: Boolean
        get() = prefs.getBoolean(KEY_SHOW_ONLINE_INDICATOR, true)
        set(value) = prefs.edit().putBoolean(KEY_SHOW_ONLINE_INDICATOR, value).apply()

    var unreadBadgeStyle: UnreadBadgeStyle
        get() = UnreadBadgeStyle.fromKey(prefs.getString(KEY_UNREAD_BADGE_STYLE, null) ?: UnreadBadgeStyle.NUMERIC.key)
        set(value) = prefs.edit().putString(KEY_UNREAD_BADGE_STYLE, value.key).apply()

    // ── Sorting & Auto-Archive ──────────────────────────────────────
    var sortOrder: SortOrder
        get() = SortOrder.fromKey(prefs.getString(KEY_SORT_ORDER, null) ?: SortOrder.LAST_MESSAGE.key)
        set(value) = prefs.edit().putString(KEY_SORT_ORDER, value.key).apply()

    /**
     * The elvis keeps the property non-null because getString is declared nullable. Any string is
     * stored as given, with no check against known filter names.
     */
    var defaultFilter: String
        get() = prefs.getString(KEY_DEFAULT_FILTER, "all") ?: "all"
        set(value) = prefs.edit().putString(KEY_DEFAULT_FILTER, value).apply()

    var isAutoArchiveEnabled: Boolean
        get() = prefs.getBoolean(KEY_AUTO_ARCHIVE_ENABLED, false)
        set(value) = prefs.edit().putBoolean(KEY_AUTO_ARCHIVE_ENABLED, value).apply()

    /**
     * Written without a range check. The default of 30 applies only when the key is absent.
     */
    var autoArchiveDays: Int
        get() = prefs.getInt(KEY_AUTO_ARCHIVE_DAYS, 30)
        set(value) = prefs.edit().putInt(KEY_AUTO_ARCHIVE_DAYS, value).apply()

    var isAutoMarkAsRead: Boolean
        get() = prefs.getBoolean(KEY_AUTO_MARK_READ, true)
        set(value) = prefs.edit().putBoolean(KEY_AUTO_MARK_READ, value).apply()

    var mediaAutoDownload: MediaAutoDownload
        get() = MediaAutoDownload.fromKey(prefs.getString(KEY_MEDIA_AUTO_DOWNLOAD, null) ?: MediaAutoDownload.ALWAYS.key)
        set(value) = prefs.edit().putString(KEY_MEDIA_AUTO_DOWNLOAD, value.key).apply()

    // ── Send-permission cache ───────────────────────────────────────
    // Cached flags for sending typing notifications / read receipts; both default to `true`.
    var sendTypingCache: Boolean
        get() = prefs.getBoolean(KEY_SEND_TYPING_CACHE, true)
        set(value) = prefs.edit().putBoolean(KEY_SEND_TYPING_CACHE, value).apply()

    var sendReadReceiptsCache: Boolean
        get() = prefs.getBoolean(KEY_SEND_READ_RECEIPTS_CACHE, true)
        set(value) = prefs.edit().putBoolean(KEY_SEND_READ_RECEIPTS_CACHE, value).apply()

    /**
     * These strings are the on-disk keys. Renaming one makes existing saved values unreachable, so
     * that setting falls back to its default.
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
