/*
 * Carries an activity and an int to the UI thread. Id 1 reports the TV delay to the pad page
 * through GameActivityTvComecarSt2's companion.
 */
package club.nordalix.mobile

class FecharServiceLambda5(
    val activity: GameActivity,
    val valor: Int,
    val classId: Int
) : Runnable {

    override fun run() {
        GameActivityTvComecarSt2.reportDelay(activity, valor)
    }
}
