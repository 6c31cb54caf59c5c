/*
 * Checked-change listener that passes a fixed integer to the onSelected callback only when its
 * button becomes checked. When a radio group moves its selection from one button to another, only
 * the newly checked button's value is sent.
 */
package org.galsatia.yuzu_emu.dialogs

import android.widget.CompoundButton

class ChoiceCallbackListener(
    private val onSelected: QuickSettingsIntCallback,
    private val value: Int
) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(compoundButton: CompoundButton, isChecked: Boolean) {
        if (isChecked) {
            onSelected.invoke(value)
        }
    }
}
