/*
 * Boolean for one player's vibrationEnabled flag in the native input settings. Each write fetches
 * the whole settings list, changes the entry at playerIndex and stores the list back. Each read
 * fetches the list again, so no value is cached here. Reset turns vibration on.
 */
package org.galsatia.yuzu_emu.features.settings.ui

import org.galsatia.yuzu_emu.features.settings.model.AbstractSettingDefaults

import org.galsatia.yuzu_emu.features.settings.model.AbstractBooleanSetting
import org.galsatia.yuzu_emu.utils.NativeConfig

internal class VibrationEnabledSetting(private val playerIndex: Int) : AbstractBooleanSetting {
    override val key: String
        get() = "vibration"

    override val isRuntimeModifiable: Boolean
        get() = AbstractSettingDefaults.isRuntimeModifiable(this)

    override val pairedSettingKey: String
        get() = AbstractSettingDefaults.getPairedSettingKey(this)

    override val isSwitchable: Boolean
        get() = AbstractSettingDefaults.isSwitchable(this)

    override val isSaveable: Boolean
        get() = AbstractSettingDefaults.isSaveable(this)

    override val global: Boolean
        get() = AbstractSettingDefaults.getGlobal(this)

    override val valueAsString: String
        get() = getBoolean(false).toString()

    override fun setBoolean(enabled: Boolean) {
        // Read-modify-write keeps other players' entries intact. playerIndex must be a valid
        // position in the returned list.
        val settings = NativeConfig.getInputSettings(true)
        settings[playerIndex].vibrationEnabled = enabled
        NativeConfig.setInputSettings(settings, true)
    }

    override fun getBoolean(needsGlobal: Boolean): Boolean {
        return NativeConfig.getInputSettings(true)[playerIndex].vibrationEnabled
    }

    override fun reset() {
        setBoolean(true)
    }

    override fun setGlobal() {
        NativeConfig.setGlobal("vibration", true)
    }
}
