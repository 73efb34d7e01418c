package com.m404.app.notification

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.m404.app.MarketplaceApp
import com.m404.app.R
import java.util.concurrent.atomic.AtomicInteger

/**
 * Posts decrypted push notifications to the system tray, on the channels MarketplaceApp creates.
 * Honours the local preferences: with content preview off a generic text is shown, and during
 * quiet hours the notification is posted silently.
 */
class NotificationBridge(private val context: Context) {

    private val nextId = AtomicInteger(0)

    fun showNotification(title: String, body: String, channelId: String) {
        val prefs = NotificationPreferences(MarketplaceApp.instance.secureStorage)
        val preview = prefs.isContentPreviewEnabled()

        // Tapping the notification brings the app to the front.
        val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        val contentIntent = launchIntent?.let {
            PendingIntent.getActivity(
                context, 0, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        }

        val notification = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(if (preview) title else context.getString(R.string.notif_generic_title))
            .setContentText(if (preview) body else context.getString(R.string.notif_generic_body))
            .setAutoCancel(true)
            .setSilent(prefs.isInQuietHours())
            .setContentIntent(contentIntent)
            .build()

        NotificationManagerCompat.from(context).notify(nextId.incrementAndGet(), notification)
    }
}
