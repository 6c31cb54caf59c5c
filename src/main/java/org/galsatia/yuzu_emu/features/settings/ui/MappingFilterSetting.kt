/*
 * Int setting backed by the view model's currentDevice rather than native config, so reads and
 * writes only change that view model's in-memory state. Reset selects device 0, and only setGlobal
 * reaches native config.
 */
package org.galsatia.yuzu_emu.features.settings.ui

import org.galsatia.yuzu_emu.features.settings.model.AbstractSettingDefaults

import org.galsatia.yuzu_emu.features.settings.model.AbstractIntSetting
import org.galsatia.yuzu_emu.utils.NativeConfig

internal class MappingFilterSetting(private val presenter: SettingsFragmentPresenter) :
    AbstractIntSetting {
    override val key: String
        get() = "mapping_filter"

    override val isRuntimeModifiable: Boolean
        get() = true

    override val pairedSettingKey: String
        get() = AbstractSettingDefaults.getPairedSettingKey(this)

    override val isSwitchable: Boolean
        get() = AbstractSettingDefaults.isSwitchable(this)

    override val isSaveable: Boolean
        get() = AbstractSettingDefaults.isSaveable(this)

    override val global: Boolean
        get() = AbstractSettingDefaults.getGlobal(this)

    override val valueAsString: String
        get() = getInt(false).toString()

    /**
     * Reads and writes go straight to settingsViewModel.currentDevice, so the value lives as long
     * as that view model does.
     */
    override fun getInt(needsGlobal: Boolean): Int {
        return presenter.settingsViewModel.currentDevice
    }

    override fun setInt(value: Int) {
        presenter.settingsViewModel.currentDevice = value
    }

    override fun reset() {
        this.setInt(0)
    }

    override fun setGlobal() {
        NativeConfig.setGlobal("mapping_filter", true)
    }
}
