/*
 * Bundles thirteen GameActivity-bound tasks into one Runnable class. Each instance keeps only the
 * activity and an id, and run() picks the companion function to call on whatever thread executes
 * it.
 */
package club.nordalix.mobile

// Runs the GameActivity task selected by classId.
class GameActivityTask(
    val activity: GameActivity,
    val classId: Int
) : Runnable {

    override fun run() {
        when (classId) {
            0 -> GameActivity.openMenu(activity)
            1 -> GameActivity.closeMenu(activity)
            2 -> GameActivity.exit(activity)
            3 -> GameActivity.refreshPad(activity)
            4 -> GameActivity.searchTvs(activity)
            5 -> GameActivity.stopTvSearch(activity)
            6 -> GameActivity.endTvStream(activity)
            7 -> GameActivity.restart(activity)
            8 -> GameActivity.toggleMenu(activity)
            9 -> GameActivity.sendReport(activity)
            10 -> GameActivity.saveNow(activity)
            // Id 11 calls into PadBridge. Any id not matched above falls to the else branch and
            // saves SRAM through AutoSramSaver's companion; AutoSramSaver posts id 12 for exactly
            // this.
            11 -> GameActivity.PadBridge.saveInBackground(activity)
            else -> AutoSramSaver.save(activity)
        }
    }
}
