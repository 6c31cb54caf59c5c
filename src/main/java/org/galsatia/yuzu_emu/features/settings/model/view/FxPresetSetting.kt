/*
 * One saved post-processing preset in the preset picker: a click applies it, its button deletes
 * it.
 */
package org.galsatia.yuzu_emu.features.settings.model.view

class FxPresetSetting(
    title: String,
    val onApply: () -> Any?,
    val onDelete: () -> Any?
) : SettingsItem(null, title, TYPE_FX_PRESET)
