/*
 * Keeps no captured state, so id 0 runs the first argument-less static and every other id runs the
 * second.
 */
package club.nordalix.mobile

// Runs the GameActivity task selected by classId.
class GameActivityLambda15(val classId: Int) : Runnable {

    override fun run() {
        when (classId) {
            0 -> GameActivity.`$r8$lambda$bAgRH_lALAsDSSd44MYiLUuxmOA`()
            else -> GameActivity.`$r8$lambda$hxPcbWvJQpiVHYKLZf6pUxXRBfQ`()
        }
    }
}
