/*
 * Int setting for one player's vibrationStrength, read and written through the native input
 * settings list the same way as the enabled flag. Reset restores 100. Its key is empty, and it is
 * tied to the vibration toggle through pairedSettingKey.
 */
package org.galsatia.yuzu_emu.features.settings.ui

import org.galsatia.yuzu_emu.features.settings.model.AbstractSettingDefaults

import org.galsatia.yuzu_emu.features.settings.model.AbstractIntSetting
import org.galsatia.yuzu_emu.utils.NativeConfig

internal class VibrationStrengthSetting(private val playerIndex: Int) : AbstractIntSetting {
    override val key: String
        get() = ""

    override val isRuntimeModifiable: Boolean
        get() = AbstractSettingDefaults.isRuntimeModifiable(this)

    override val pairedSettingKey: String
        get() = "vibration"

    override val isSwitchable: Boolean
        get() = AbstractSettingDefaults.isSwitchable(this)

    override val isSaveable: Boolean
        get() = AbstractSettingDefaults.isSaveable(this)

    override val global: Boolean
        get() = AbstractSettingDefaults.getGlobal(this)

    override val valueAsString: String
        get() = getInt(false).toString()

    override fun setInt(strength: Int) {
        // The whole list is fetched, one entry changed and the list written back. strength is
        // passed through unchanged.
        val settings = NativeConfig.getInputSettings(true)
        settings[playerIndex].vibrationStrength = strength
        NativeConfig.setInputSettings(settings, true)
    }

    override fun getInt(needsGlobal: Boolean): Int {
        return NativeConfig.getInputSettings(true)[playerIndex].vibrationStrength
    }

    override fun reset() {
        setInt(100)
    }

    override fun setGlobal() {
        NativeConfig.setGlobal("", true)
    }
}
