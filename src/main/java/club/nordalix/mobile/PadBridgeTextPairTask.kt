/*
 * Keeps an activity and two strings for a later run. Id 0 sets a core option through PadBridge's
 * setOption and every other id logs a pad message through logFromPad.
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
