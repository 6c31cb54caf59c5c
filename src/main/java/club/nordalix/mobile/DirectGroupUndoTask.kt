/*
 * Keeps no captured state. Id 0 logs that the Wi-Fi Direct group was undone, and every other id
 * undoes the group (and then logs it).
 */
package club.nordalix.mobile

// Runs the GameActivity task selected by classId.
class DirectGroupUndoTask(val classId: Int) : Runnable {

    override fun run() {
        when (classId) {
            0 -> GameActivity.logDirectGroupUndone()
            else -> GameActivity.undoDirectGroup()
        }
    }
}
