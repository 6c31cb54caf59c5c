/*
 * The default metadata members of AbstractSetting: each asks the native config about the setting's key.
 */
package org.galsatia.yuzu_emu.features.settings.model

import org.galsatia.yuzu_emu.utils.NativeConfig

object AbstractSettingDefaults {
    fun isRuntimeModifiable(setting: AbstractSetting): Boolean =
        NativeConfig.getIsRuntimeModifiable(setting.key)

    fun getPairedSettingKey(setting: AbstractSetting): String =
        NativeConfig.getPairedSettingKey(setting.key)

    fun isSwitchable(setting: AbstractSetting): Boolean = NativeConfig.getIsSwitchable(setting.key)

    fun isSaveable(setting: AbstractSetting): Boolean = NativeConfig.getIsSaveable(setting.key)

    fun getGlobal(setting: AbstractSetting): Boolean = NativeConfig.usingGlobal(setting.key)
}
