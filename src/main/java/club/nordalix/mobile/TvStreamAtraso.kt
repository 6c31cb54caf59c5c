/*
 * Takes a delay value on any thread and moves it to the UI thread through TvAtrasoTask.
 * The companion method then sends the delay to the pad page.
 */
package club.nordalix.mobile

import kotlin.jvm.internal.Lambda
import org.json.JSONObject

internal class TvStreamAtraso(private val activity: GameActivity) : Lambda<Unit>(1), Function1<Int, Unit> {

    override fun invoke(atraso: Int) {
        activity.runOnUiThread(TvAtrasoTask(activity, atraso, 1))
    }

    companion object {
        @JvmStatic
        fun reportDelay(activity: GameActivity, atraso: Int) {
            showTvDelay(activity, atraso)
        }

        // Reports the connected TV's delay to the pad page.
        private fun showTvDelay(activity: GameActivity, atraso: Int) {
            // Nothing is sent after the activity is destroyed or when no TV is connected.
            if (!activity.isDestroyed && activity.tvLigada != null) {
                val nome = activity.tvLigada?.nome ?: "TV"
                // quote() wraps and escapes the name as a string literal, so name Sala with 120
                // gives tvAtraso("Sala",120).
                activity.pad.evaluateJavascript("window.tvAtraso&&tvAtraso(" + JSONObject.quote(nome) + "," + atraso + ")", null)
            }
        }
    }
}
