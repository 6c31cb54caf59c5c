/*
 * End action of the radio list's open/close animation: classId 1 (closing) hides the list once it
 * has faded out; classId 0 (opening) leaves it shown.
 */
package org.galsatia.yuzu_emu.dialogs

import android.view.View

class ListToggleEndAction(
    private val view: View,
    private val classId: Int
) : Runnable {
    override fun run() {
        if (classId != 0) {
            view.visibility = View.GONE
        }
    }
}
