/*
 * Keeps an activity and two strings for a later run. Id 0 selects the first PadBridge static and
 * every other id selects the second.
 */
package club.nordalix.mobile

// Runs the PadBridge task selected by classId with two text arguments.
class PadBridgeTextPairTask(
    val activity: GameActivity,
    val first: String,
    val second: String,
    val classId: Int
) : Runnable {

    override fun run() {
        when (classId) {
            0 -> GameActivity.PadBridge.setOption(activity, first, second)
            else -> GameActivity.PadBridge.logFromPad(activity, first, second)
        }
    }
}
