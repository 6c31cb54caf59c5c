/*
 * Runs a foreground service that keeps an ongoing, silent notification up during emulation. The
 * notification is posted in onCreate and re-posted for each non-null start intent. A start intent
 * with action "stop" cancels it, leaves the foreground state and stops the service. Tapping the
 * notification opens EmulationActivity.
 */
package org.galsatia.yuzu_emu.utils

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.media.AudioAttributes
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import club.nordalix.mobile.R
import org.galsatia.yuzu_emu.activities.EmulationActivity

class ForegroundService : Service() {
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onCreate() {
        showRunningNotification()
    }

    override fun onDestroy() {
        // Uses the same id 4096 as startForeground, so this removes the notification that
        // showRunningNotification posted.
        NotificationManagerCompat.from(this).cancel(null, 4096)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, as on a sticky restart, skips both branches and just keeps the service
        // sticky.
        if (intent?.action == "stop") {
            // A failure while cancelling is logged, and the service still stops itself below.
            try {
                NotificationManagerCompat.from(this).cancel(null, 4096)
                stopForeground(STOP_FOREGROUND_REMOVE)
            } catch (e: Exception) {
                Log.error("Failed to stop foreground service")
            }
            // stopSelfResult stops the service only if startId is the latest start request;
            // START_NOT_STICKY keeps the system from restarting it.
            stopSelfResult(startId)
            return START_NOT_STICKY
        } else if (intent != null) {
            showRunningNotification()
        }
        return START_STICKY
    }

    fun showRunningNotification() {
        val notificationIntent = Intent(this, EmulationActivity::class.java)
        // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent across re-posts
        // instead of creating new ones.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            notificationIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Create the notification
        val builder =
            NotificationCompat.Builder(this, getString(R.string.app_notification_channel_id))

        builder
            .setSmallIcon(R.drawable.ic_stat_notification_logo)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.app_notification_running))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(pendingIntent)

        val notification = builder.build()
        // The ongoing flag stops the user from swiping the notification away; clearing vibrate and
        // sound keeps each re-post quiet.
        notification.flags = notification.flags or Notification.FLAG_ONGOING_EVENT
        notification.vibrate = null
        notification.sound = null

        val audioStreamNotificationSuppressed = -1
        notification.audioStreamType = audioStreamNotificationSuppressed

        notification.audioAttributes = AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .build()

        startForeground(4096, notification)
    }
}
