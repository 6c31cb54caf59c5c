/*
 * Settings model: a setting is a key in the native config. Its metadata defaults come from
 * AbstractSettingDefaults; the typed interfaces below read and write the value.
 */
package org.galsatia.yuzu_emu.features.settings.model

/**
 * Each of these defaults is a getter, so every read asks AbstractSettingDefaults, and through it
 * NativeConfig, about key again; nothing is cached here.
 */
interface AbstractSetting {
    val key: String
    val isRuntimeModifiable: Boolean get() = AbstractSettingDefaults.isRuntimeModifiable(this)
    val pairedSettingKey: String get() = AbstractSettingDefaults.getPairedSettingKey(this)
    val isSwitchable: Boolean get() = AbstractSettingDefaults.isSwitchable(this)
    val isSaveable: Boolean get() = AbstractSettingDefaults.isSaveable(this)
    val global: Boolean get() = AbstractSettingDefaults.getGlobal(this)
    /**
     * The enum settings build it from their getter with needsGlobal left false, while
     * FxUniformSliderSetting passes its slider position to uniform.describe.
     */
    val valueAsString: String

    fun setGlobal()
    fun reset()
}

interface AbstractBooleanSetting : AbstractSetting {
    fun getBoolean(needsGlobal: Boolean = false): Boolean
    fun setBoolean(value: Boolean)
}

/**
 * SettingsDialogFragment edits any setting of this type, and there the int is a slider position
 * for slider rows and a choice index otherwise.
 */
interface AbstractIntSetting : AbstractSetting {
    fun getInt(needsGlobal: Boolean = false): Int
    fun setInt(value: Int)
}

interface AbstractShortSetting : AbstractSetting {
    fun getShort(needsGlobal: Boolean = false): Short
    fun setShort(value: Short)
}

interface AbstractLongSetting : AbstractSetting {
    fun getLong(needsGlobal: Boolean = false): Long
    fun setLong(value: Long)
}

interface AbstractStringSetting : AbstractSetting {
    fun getString(needsGlobal: Boolean = false): String
    fun setString(value: String)
}
