/*
 * Dispatches toolbar clicks by button id to the holder's FxToolbarSetting: 0 adds, 1 opens presets,
 * 2 starts preset creation through a dialog, and any other value removes all.
 */
package org.galsatia.yuzu_emu.features.settings.ui.viewholder

import android.view.View
import org.galsatia.yuzu_emu.features.settings.ui.SettingsDialogFragment
import org.galsatia.yuzu_emu.features.settings.model.view.FxToolbarSetting
import org.galsatia.yuzu_emu.features.settings.model.view.SettingsItem
import org.galsatia.yuzu_emu.features.settings.model.view.StringInputSetting
import org.galsatia.yuzu_emu.features.settings.ui.SettingsAdapter

class FxToolbarClickListener(
    private val holder: PathViewHolder,
    private val buttonId: Int
) : View.OnClickListener {

    override fun onClick(v: View) {
        when (buttonId) {
            0 -> {
                val item = holder.setting as FxToolbarSetting
                item.onAdd()
            }
            1 -> {
                val item = holder.setting as FxToolbarSetting
                item.onPresets()
            }
            2 -> {
                // The adapter supplies the view model and the fragment whose child fragment
                // manager hosts the dialog. The position is read at click time, so it reflects the
                // row's current place in the adapter.
                val adapter: SettingsAdapter = holder.adapter
                val item = holder.setting as FxToolbarSetting
                val item2: StringInputSetting = item.createPreset
                val bindingAdapterPosition: Int = holder.bindingAdapterPosition
                // The createPreset input setting, the string-input type and the position are passed to
                // SettingsDialogFragment.newInstance, and the result is shown under the tag
                // SettingsDialogFragment.
                SettingsDialogFragment.newInstance(
                    adapter.settingsViewModel,
                    item2,
                    SettingsItem.TYPE_STRING_INPUT,
                    bindingAdapterPosition
                ).show(
                    adapter.fragment.childFragmentManager,
                    "SettingsDialogFragment"
                )
            }
            else -> {
                val item = holder.setting as FxToolbarSetting
                item.onRemoveAll()
            }
        }
    }
}
