/*
 * Checked-change listener for one option in a choice group. When its button becomes checked, it
 * stores values[index] in the IntSetting, saves, shows text in the label and, if an onSelected
 * callback was given, passes it the same value. Unchecking does nothing, so moving the selection
 * writes the setting once.
 */
package org.galsatia.yuzu_emu.dialogs

import android.widget.CompoundButton
import android.widget.TextView
import org.galsatia.yuzu_emu.features.settings.model.IntSetting

class IntSettingChoiceListener(
    private val setting: IntSetting,
    private val values: IntArray,
    private val index: Int,
    private val owner: QuickSettings,
    private val label: TextView,
    private val text: String,
    private val onSelected: Function1<Int, Unit>?
) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
        if (isChecked) {
            setting.setInt(values[index])
            owner.saveSettings()
            label.text = text
            if (onSelected != null) {
                onSelected.invoke(values[index])
            }
        }
    }
}
