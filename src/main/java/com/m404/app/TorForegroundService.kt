package com.m404.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.m404.app.notification.PushNotificationManager.PushConnectionState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * Keeps the Tor process of [TorManager] running while the app is in use. Its ongoing notification
 * shows the Tor state, the device's network and whether push notifications arrive directly or only
 * by polling through Tor. When the network comes back, the Tor connection is checked again.
 */
class TorForegroundService : Service() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
        ServiceCompat.startForeground(
            this,
            NOTIFICATION_ID,
            buildNotification(getString(R.string.tor_service_status_connecting)),
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0
        )

        val torManager = TorManager.getInstance(this)
        val app = MarketplaceApp.instance
        scope.launch {
            var wasOnline = app.networkMonitor.isOnline.value
            var afterNetworkReturn = false
            combine(
                torManager.state,
                app.networkMonitor.isOnline,
                app.pushNotificationManager.connectionState,
                ::Triple
            ).collect { (torState, online, pushState) ->
                if (torState is TorManager.TorState.Connected || torState is TorManager.TorState.Error) {
                    afterNetworkReturn = false
                }
                if (online && !wasOnline) {
                    afterNetworkReturn = true
                    torManager.ensureConnected()
                }
                wasOnline = online
                val text = when {
                    !online -> getString(R.string.tor_service_status_offline)
                    torState is TorManager.TorState.Connected -> when (pushState) {
                        is PushConnectionState.Clearnet -> getString(R.string.tor_service_status_connected_notif_active)
                        is PushConnectionState.TorFallback -> getString(R.string.tor_service_status_connected_notif_degraded)
                        else -> getString(R.string.tor_service_status_connected)
                    }
                    torState is TorManager.TorState.Bootstrapping ->
                        getString(R.string.tor_service_status_bootstrapping, torState.progress)
                    torState is TorManager.TorState.Reconnecting -> getString(
                        if (afterNetworkReturn) R.string.tor_service_status_network_reconnecting
                        else R.string.tor_service_status_reconnecting
                    )
                    torState is TorManager.TorState.Error -> getString(R.string.tor_service_status_error, torState.message)
                    else -> getString(R.string.tor_service_status_connecting)
                }
                getSystemService(NotificationManager::class.java)?.notify(NOTIFICATION_ID, buildNotification(text))
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // start() does nothing while Tor is already connecting or connected.
        TorManager.getInstance(this).start()
        return START_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        TorManager.getInstance(this).stop()
        super.onDestroy()
    }

    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            getString(R.string.tor_service_channel_name),
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = getString(R.string.tor_service_channel_description)
            setShowBadge(false)
        }
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }

    private fun buildNotification(text: String): Notification {
        // Tapping the notification brings the app to the front.
        val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
            ?.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        val contentIntent = launchIntent?.let {
            PendingIntent.getActivity(
                this, 0, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        }
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setContentIntent(contentIntent)
            .build()
    }

    companion object {
        private const val CHANNEL_ID = "tor_service"

        /** Kept apart from NotificationBridge's ids, which count up from 1. */
        private const val NOTIFICATION_ID = Int.MAX_VALUE

        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, TorForegroundService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, TorForegroundService::class.java))
        }
    }
}
