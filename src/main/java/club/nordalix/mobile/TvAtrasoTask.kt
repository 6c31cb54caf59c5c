/*
 * Carries an activity and an int to the UI thread. Id 1 reports the TV delay to the pad page
 * through TvStreamAtraso's companion.
 */
package club.nordalix.mobile

class TvAtrasoTask(
    val activity: GameActivity,
    val valor: Int,
    val classId: Int
) : Runnable {

    override fun run() {
        TvStreamAtraso.reportDelay(activity, valor)
    }
}
