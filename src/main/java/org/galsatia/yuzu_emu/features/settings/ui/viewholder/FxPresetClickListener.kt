/*
 * Routes a click on a preset row to the FxPresetSetting bound to the holder: button id 0 applies
 * the preset, and any other id deletes it.
 */
package org.galsatia.yuzu_emu.features.settings.ui.viewholder

import android.view.View
import org.galsatia.yuzu_emu.features.settings.model.view.FxPresetSetting

class FxPresetClickListener(
    private val holder: PathViewHolder,
    private val buttonId: Int
) : View.OnClickListener {

    override fun onClick(v: View) {
        when (buttonId) {
            0 -> {
                val item = holder.setting as FxPresetSetting
                item.onApply()
            }
            else -> {
                val item = holder.setting as FxPresetSetting
                item.onDelete()
            }
        }
    }
}
