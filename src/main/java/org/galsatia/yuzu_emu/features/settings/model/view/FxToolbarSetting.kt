/*
 * The tool row above the post-processing shader chain: add a shader, open the presets, save the
 * chain as a preset under a name typed in createPreset, and clear the chain.
 */
package org.galsatia.yuzu_emu.features.settings.model.view

class FxToolbarSetting(
    title: String,
    val onAdd: () -> Any?,
    val onPresets: () -> Any?,
    val createPreset: StringInputSetting,
    val onRemoveAll: () -> Any?
) : SettingsItem(null, title, TYPE_FX_TOOLBAR)
