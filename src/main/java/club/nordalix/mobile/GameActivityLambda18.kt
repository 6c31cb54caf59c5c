/*
 * Pairs an activity and a string with an id, and run() forwards both to one of five statics.
 */
package club.nordalix.mobile

// Runs the GameActivity task selected by classId with a text argument.
class GameActivityLambda18(
    val activity: GameActivity,
    val text: String,
    val classId: Int
) : Runnable {

    override fun run() {
        when (classId) {
            0 -> GameActivity.`$r8$lambda$n_AQq1C5t4uxUrNuo3qyLyk80gQ`(activity, text)
            // GameActivityTvComecarSt1 posts this case on the UI thread, and it turns off the TV
            // stream only if one is active.
            1 -> GameActivityTvComecarSt1.`$r8$lambda$WHAeJo5VpisgX5NEGhCQXciSzkA`(activity, text)
            2 -> GameActivity.`$r8$lambda$EnAdNi3rJcxfTHzkOL4iPwa2CoI`(activity, text)
            3 -> GameActivity.PadBridge.`$r8$lambda$Jz_0JJTay3hS8HGdBbRIYsB93Kc`(activity, text)
            else -> GameActivity.PadBridge.`$r8$lambda$ssNtIVsLNldAu8RrXivx1YOIvcA`(activity, text)
        }
    }
}
