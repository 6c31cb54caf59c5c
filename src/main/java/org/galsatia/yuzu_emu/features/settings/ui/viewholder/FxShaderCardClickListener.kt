/*
 * Dispatches a shader card click by button id: 0 toggles the holder's FxShaderCardSetting, 1
 * removes it, and any other value resets it. The setting is cast at click time, so the holder must
 * be bound to that type.
 */
package org.galsatia.yuzu_emu.features.settings.ui.viewholder

import android.view.View
import org.galsatia.yuzu_emu.features.settings.model.view.FxShaderCardSetting

class FxShaderCardClickListener(
    private val holder: PathViewHolder,
    private val buttonId: Int
) : View.OnClickListener {

    override fun onClick(v: View) {
        when (buttonId) {
            0 -> {
                val item = holder.setting as FxShaderCardSetting
                item.onToggle()
            }
            1 -> {
                val item = holder.setting as FxShaderCardSetting
                item.onRemove()
            }
            else -> {
                val item = holder.setting as FxShaderCardSetting
                item.onReset()
            }
        }
    }
}
