/*
 * Pairs an activity and a string with an id, and run() forwards both to one of five companion
 * functions.
 */
package club.nordalix.mobile

// Runs the GameActivity task selected by classId with a text argument.
class GameActivityTextTask(
    val activity: GameActivity,
    val text: String,
    val classId: Int
) : Runnable {

    override fun run() {
        when (classId) {
            0 -> GameActivity.showTvError(activity, text)
            // TvStreamFim posts this case on the UI thread, and it turns off the TV
            // stream only if one is active.
            1 -> TvStreamFim.stopTv(activity, text)
            2 -> GameActivity.runPadScript(activity, text)
            3 -> GameActivity.PadBridge.connectTv(activity, text)
            else -> GameActivity.PadBridge.setButtonMode(activity, text)
        }
    }
}
