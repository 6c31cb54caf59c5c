/*
 * Click listener that toggles the given MaterialSwitch, which in turn fires the switch's own
 * checked-change listener when its state flips; both classId values lead to the same toggle.
 */
package org.galsatia.yuzu_emu.dialogs

import android.view.View
import com.google.android.material.materialswitch.MaterialSwitch

class SwitchRowClickListener(
    private val materialSwitch: MaterialSwitch,
    private val classId: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        if (classId != 0) {
            materialSwitch.toggle()
        } else {
            materialSwitch.toggle()
        }
    }
}
