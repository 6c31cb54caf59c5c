/*
 * One slot of the post-processing shader chain. A click expands or collapses it; its buttons
 * remove the slot or reset its values.
 */
package org.galsatia.yuzu_emu.features.settings.model.view

class FxShaderCardSetting(
    title: String,
    description: String,
    val expanded: Boolean,
    val onToggle: () -> Any?,
    val onRemove: () -> Any?,
    val onReset: () -> Any?
) : SettingsItem(null, title, TYPE_FX_SHADER_CARD, description)
