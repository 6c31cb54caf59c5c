/*
 * Int setting that exposes a player's controller style as a position in styleTags. Reads map the
 * native style to its index in the list. Writes map an index back to a style and ask the view
 * model to rebuild the list so dependent rows refresh. It is paired with the connected setting.
 */
package org.galsatia.yuzu_emu.features.settings.ui

import org.galsatia.yuzu_emu.features.settings.model.AbstractSettingDefaults

import org.galsatia.yuzu_emu.features.input.NativeInput
import org.galsatia.yuzu_emu.features.input.model.NpadStyleIndex
import org.galsatia.yuzu_emu.features.settings.model.AbstractIntSetting
import org.galsatia.yuzu_emu.utils.NativeConfig

internal class NpadTypeSetting(
    private val playerIndex: Int,
    private val styleTags: ArrayList<NpadStyleIndex>,
    private val presenter: SettingsFragmentPresenter
) : AbstractIntSetting {
    private val defaultValue: Int = 3

    override val key: String
        get() = "npad_type"

    override val isRuntimeModifiable: Boolean
        get() = AbstractSettingDefaults.isRuntimeModifiable(this)

    override val pairedSettingKey: String = "connected"

    override val isSwitchable: Boolean
        get() = AbstractSettingDefaults.isSwitchable(this)

    override val isSaveable: Boolean
        get() = AbstractSettingDefaults.isSaveable(this)

    override val global: Boolean
        get() = AbstractSettingDefaults.getGlobal(this)

    override val valueAsString: String
        get() = getInt(false).toString()

    override fun getInt(needsGlobal: Boolean): Int {
        // indexOf returns -1 when the current native style is not in styleTags, rather than
        // throwing.
        val index = styleTags.indexOf(NativeInput.getStyleIndex(playerIndex))
        return index
    }

    override fun setInt(newStyleIndex: Int) {
        // newStyleIndex must be in 0 until styleTags.size, or the list access throws
        // IndexOutOfBoundsException.
        NativeInput.setStyleIndex(playerIndex, styleTags[newStyleIndex])
        presenter.settingsViewModel.setReloadListAndNotifyDataset(true)
    }

    override fun reset() {
        // The default 3 is a position in styleTags, not a style value, so reset needs at least
        // four tags in the list.
        this.setInt(defaultValue)
    }

    override fun setGlobal() {
        NativeConfig.setGlobal("npad_type", true)
    }
}
