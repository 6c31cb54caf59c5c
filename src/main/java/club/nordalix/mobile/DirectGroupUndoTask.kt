/*
 * Keeps no captured state, so id 0 runs the first argument-less static and every other id runs the
 * second.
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
