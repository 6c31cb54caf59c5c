/*
 * Receives a string on any thread and posts GameActivityTextTask with id 1 to the UI thread. That
 * Runnable calls back into this companion to turn the TV stream off.
 */
package club.nordalix.mobile

import kotlin.jvm.internal.Lambda

internal class TvStreamFim(private val activity: GameActivity) : Lambda<Unit>(1), Function1<String, Unit> {

    override fun invoke(m: String) {
        activity.runOnUiThread(GameActivityTextTask(activity, m, 1))
    }

    companion object {
        @JvmStatic
        fun stopTv(activity: GameActivity, m: String) {
            stopTvIfStreaming(activity, m)
        }

        private fun stopTvIfStreaming(activity: GameActivity, m: String) {
            // Skipped when no stream is active, so a repeated report does nothing.
            if (activity.tvSt != null) {
                activity.tvDesligar(m)
            }
        }
    }
}
