/*
 * The GPU unswizzle row: its dialog edits texture, stream and chunk sizes, and setting resets
 * all three together.
 */
package org.galsatia.yuzu_emu.features.settings.model.view

import org.galsatia.yuzu_emu.features.settings.model.AbstractSetting

class GpuUnswizzleSetting(
    override val setting: AbstractSetting,
    title: String
) : SettingsItem(setting, title, TYPE_GPU_UNSWIZZLE)
