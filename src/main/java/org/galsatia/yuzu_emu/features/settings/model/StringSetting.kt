/*
 * The one string setting reads from the native config, returning defaultValue when
 * NativeConfig.getString gives null, writes through NativeConfig.setString, and reset stores that
 * default.
 */
package org.galsatia.yuzu_emu.features.settings.model

import org.galsatia.yuzu_emu.utils.NativeConfig

enum class StringSetting(override val key: String, val defaultValue: String) :
    AbstractStringSetting {
    OVERLAY_CONTROL_COLORS("overlay_control_colors", "");

    override fun getString(needsGlobal: Boolean): String =
        NativeConfig.getString(key, needsGlobal) ?: defaultValue

    override fun setString(value: String) {
        NativeConfig.setString(key, value)
    }

    override val valueAsString: String get() = getString()

    override fun setGlobal() = NativeConfig.setGlobal(key, true)

    override fun reset() = setString(defaultValue)
}
