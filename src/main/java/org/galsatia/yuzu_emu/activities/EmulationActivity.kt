/*
 * Hosts EmulationFragment. While it lives, ForegroundService keeps the emulation notification up;
 * when it finishes, the service gets its "stop" action and the game stops.
 */
package org.galsatia.yuzu_emu.activities

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationManagerCompat
import club.nordalix.mobile.R
import org.galsatia.yuzu_emu.NativeLibrary
import org.galsatia.yuzu_emu.fragments.EmulationFragment
import org.galsatia.yuzu_emu.utils.ForegroundService

class EmulationActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only a fresh start adds the fragment. After a recreation the fragment manager restores
        // the existing one, and adding another would stack a second EmulationFragment. commitNow
        // attaches it before the service starts below.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(android.R.id.content, EmulationFragment()).commitNow()
        }
        // The channel is created before the service starts, so the notification has a channel to
        // post to. Creating it again with the same id on later starts does not make a second
        // channel.
        NotificationManagerCompat.from(this).createNotificationChannel(
            NotificationChannelCompat.Builder(getString(R.string.app_notification_channel_id), NotificationManagerCompat.IMPORTANCE_LOW)
                .setName(getString(R.string.app_notification_channel_name)).build()
        )
        startService(Intent(this, ForegroundService::class.java))
    }

    override fun onDestroy() {
        // isFinishing is false when the activity is destroyed for a configuration change. A
        // rotation therefore keeps the game running, and only a real exit stops it.
        if (isFinishing) {
            startService(Intent(this, ForegroundService::class.java).setAction("stop"))
            NativeLibrary.stopEmulation()
        }
        super.onDestroy()
    }
}
