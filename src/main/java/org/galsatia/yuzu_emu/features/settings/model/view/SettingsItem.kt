/*
 * One row of the settings list: the setting it shows and edits (none for a header), its title and
 * description, and its type, which picks the row's view holder and the dialog it opens. Choice
 * rows list their entries; slider rows give their range; a runnable row runs its action. icon is a drawable id, 0 for none.
 */
package org.galsatia.yuzu_emu.features.settings.model.view

import org.galsatia.yuzu_emu.features.settings.model.AbstractSetting

open class SettingsItem(
    open val setting: AbstractSetting?,
    val title: String,
    val type: Int,
    val description: String = "",
    val choices: List<String> = emptyList(),
    val min: Int = 0,
    val max: Int = 100,
    val action: (() -> Any?)? = null,
    val icon: Int = 0
) {
    companion object {
        const val TYPE_HEADER = 0
        const val TYPE_SWITCH = 1
        const val TYPE_SINGLE_CHOICE = 2
        const val TYPE_SLIDER = 3
        const val TYPE_RUNNABLE = 7
        const val TYPE_DATETIME_SETTING = 9
        const val TYPE_STRING_INPUT = 11
        const val TYPE_GPU_UNSWIZZLE = 14
        const val TYPE_FX_TOOLBAR = 20
        const val TYPE_FX_SHADER_CARD = 21
        const val TYPE_FX_PRESET = 22
    }
}
