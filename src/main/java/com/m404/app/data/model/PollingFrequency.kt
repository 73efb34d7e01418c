/*
 * Pairs each polling choice with its interval in milliseconds (30 seconds, 5 minutes, or 0 for
 * MANUAL) and a label resource.
 */
package com.m404.app.data.model

import com.m404.app.R

enum class PollingFrequency(val intervalMs: Long, @androidx.annotation.StringRes val labelResId: Int) {
    REALTIME(30_000L, R.string.notif_polling_realtime),
    BATTERY_SAVER(300_000L, R.string.notif_polling_battery_saver),
    MANUAL(0L, R.string.notif_polling_manual)
}
