/*
 * Touch listener with two behaviors chosen by classId. For 0 it stops the emulation screen's
 * DrawerLayout from taking a touch gesture while a finger is down. For any other value it toggles
 * a dropdown popup when the finger is released and records when that happened. It always returns
 * false, so the view still receives and handles the event normally.
 */
package org.galsatia.yuzu_emu.dialogs

import android.view.MotionEvent
import android.view.View
import androidx.drawerlayout.widget.DrawerLayout
import club.nordalix.mobile.R
import org.galsatia.yuzu_emu.fragments.EmulationFragment

class QuickSettingsTouchListener(
    private val classId: Int,
    private val target: Any
) : View.OnTouchListener {
    override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
        if (classId != 0) {
            val popupMenu = target as DropdownPopup
            if (motionEvent.action == MotionEvent.ACTION_UP) {
                // Milliseconds since the popup was last toggled. If it was activated at 1000 and
                // released at 1400, the gap is 400, which is over 300, so the dirty flag is
                // cleared before toggling; 200 would leave the flag as it was. A negative gap from
                // a clock change is treated like a long one.
                val sinceToggle = System.currentTimeMillis() - popupMenu.dropdownPopupActivatedAt
                if (sinceToggle < 0 || sinceToggle > 300) {
                    popupMenu.dropdownPopupDirty = false
                }
                popupMenu.showHideDropdown()
                // Both fields are set after the toggle, so the next release measures from this
                // moment.
                popupMenu.dropdownPopupDirty = true
                popupMenu.dropdownPopupActivatedAt = System.currentTimeMillis()
            }
        } else {
            val result = target as QuickSettings
            val currentFragment = result.fragment as EmulationFragment
            // This is null when the fragment has no view or the layout lacks drawer_layout; the
            // safe calls then turn the handling into a no-op.
            val drawerLayout: DrawerLayout? =
                currentFragment.view?.findViewById(R.id.drawer_layout)
            when (motionEvent.action) {
                // Blocking parent interception on press keeps the drawer from taking over the
                // drag. The block is lifted on both UP and CANCEL, so the drawer gets gestures
                // again once this one ends.
                MotionEvent.ACTION_DOWN -> drawerLayout?.requestDisallowInterceptTouchEvent(true)
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    drawerLayout?.requestDisallowInterceptTouchEvent(false)
                }
            }
        }
        return false
    }
}
