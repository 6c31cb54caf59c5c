/*
 * Each run saves on a fresh thread and then re-posts itself on the main looper, so a single
 * initial post starts a repeating chain.
 */
package club.nordalix.mobile

import android.os.Handler

// Saves SRAM in the background every 20 seconds while the menu is closed.
class AutoSramSaver(val activity: GameActivity) : Runnable {

    override fun run() {
        // The destroyed check comes before the re-post, and that is what ends the chain.
        if (activity.isDestroyed) {
            return
        }
        if (!activity.menuAberto) {
            Thread(GameActivityTask(activity, 12)).start()
        }
        Handler(activity.mainLooper).postDelayed(this, 20000L)
    }

    companion object {
        @JvmStatic
        fun save(activity: GameActivity) {
            saveSramNow(activity)
        }

        private fun saveSramNow(activity: GameActivity) {
            activity.saveSram()
        }
    }
}
