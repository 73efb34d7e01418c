package com.m404.app.notification

import com.m404.app.data.model.PollingFrequency
import com.m404.app.security.SecureStorage
import java.time.LocalTime

/**
 * Device-local notification preferences (content preview, quiet hours, fallback polling
 * frequency), kept in [SecureStorage]. They are never sent to the push server.
 */
class NotificationPreferences(private val secureStorage: SecureStorage) {

    companion object {
        private const val KEY_CONTENT_PREVIEW = "notif_content_preview"
        private const val KEY_QUIET_HOURS_ENABLED = "notif_quiet_hours_enabled"
        private const val KEY_QUIET_HOURS_START = "notif_quiet_hours_start"
        private const val KEY_QUIET_HOURS_END = "notif_quiet_hours_end"
        private const val KEY_POLLING_FREQUENCY = "notif_polling_frequency"
        private const val DEFAULT_QUIET_START = "22:00"
        private const val DEFAULT_QUIET_END = "07:00"
    }

    fun isContentPreviewEnabled(): Boolean =
        secureStorage.get(KEY_CONTENT_PREVIEW)?.toBooleanStrictOrNull() ?: true

    fun setContentPreviewEnabled(enabled: Boolean) {
        secureStorage.put(KEY_CONTENT_PREVIEW, enabled.toString())
    }

    fun isQuietHoursEnabled(): Boolean =
        secureStorage.get(KEY_QUIET_HOURS_ENABLED)?.toBooleanStrictOrNull() ?: false

    fun setQuietHoursEnabled(enabled: Boolean) {
        secureStorage.put(KEY_QUIET_HOURS_ENABLED, enabled.toString())
    }

    /** "HH:mm" */
    fun getQuietHoursStart(): String = secureStorage.get(KEY_QUIET_HOURS_START) ?: DEFAULT_QUIET_START

    fun setQuietHoursStart(time: String) {
        secureStorage.put(KEY_QUIET_HOURS_START, time)
    }

    /** "HH:mm" */
    fun getQuietHoursEnd(): String = secureStorage.get(KEY_QUIET_HOURS_END) ?: DEFAULT_QUIET_END

    fun setQuietHoursEnd(time: String) {
        secureStorage.put(KEY_QUIET_HOURS_END, time)
    }

    /** Unknown or missing values fall back to REALTIME. */
    fun getPollingFrequency(): PollingFrequency =
        PollingFrequency.entries.firstOrNull { it.name == secureStorage.get(KEY_POLLING_FREQUENCY) }
            ?: PollingFrequency.REALTIME

    fun setPollingFrequency(frequency: PollingFrequency) {
        secureStorage.put(KEY_POLLING_FREQUENCY, frequency.name)
    }

    /**
     * True when quiet hours are on and [now] lies between start and end. A window such as
     * 22:00–07:00 wraps past midnight.
     */
    fun isInQuietHours(now: LocalTime = LocalTime.now()): Boolean {
        if (!isQuietHoursEnabled()) return false
        return try {
            val start = LocalTime.parse(getQuietHoursStart())
            val end = LocalTime.parse(getQuietHoursEnd())
            if (start <= end) now >= start && now < end else now >= start || now < end
        } catch (_: Exception) {
            false
        }
    }
}
