/*
 * Boolean setting for one player that reads and writes native input state, switching by kind
 * between the controller's connected flag and that player's useSystemVibrator field. Vibrator
 * writes are read-modify-write: the whole input settings list is fetched, one entry changed, and
 * the list written back. Besides key and pairedSettingKey, the metadata getters delegate to
 * AbstractSettingDefaults helpers for both ids alike.
 */
package org.galsatia.yuzu_emu.features.settings.ui

import org.galsatia.yuzu_emu.features.settings.model.AbstractSettingDefaults

import org.galsatia.yuzu_emu.features.input.NativeInput
import org.galsatia.yuzu_emu.features.settings.model.AbstractBooleanSetting
import org.galsatia.yuzu_emu.utils.NativeConfig

// kind 0 toggles the controller connection, any other id the system vibrator use
internal class ConnectedSetting(
    private val playerIndex: Int,
    private val kind: Int
) : AbstractBooleanSetting {
    /**
     * True only for index 0, so reset turns index 0 on and every other index off, for either
     * kind. For example, index 2 resets to disconnected or to false.
     */
    private val defaultValue: Boolean = playerIndex == 0

    override val key: String
        get() = when (kind) {
            // The vibrator variant has an empty key and is tied to the vibration setting through
            // pairedSettingKey instead.
            0 -> "connected"
            else -> ""
        }

    override val isRuntimeModifiable: Boolean
        get() = when (kind) {
            0 -> AbstractSettingDefaults.isRuntimeModifiable(this)
            else -> AbstractSettingDefaults.isRuntimeModifiable(this)
        }

    override val pairedSettingKey: String
        get() = when (kind) {
            0 -> AbstractSettingDefaults.getPairedSettingKey(this)
            else -> "vibration"
        }

    override val isSwitchable: Boolean
        get() = when (kind) {
            0 -> AbstractSettingDefaults.isSwitchable(this)
            else -> AbstractSettingDefaults.isSwitchable(this)
        }

    override val isSaveable: Boolean
        get() = when (kind) {
            0 -> AbstractSettingDefaults.isSaveable(this)
            else -> AbstractSettingDefaults.isSaveable(this)
        }

    override val global: Boolean
        get() = when (kind) {
            0 -> AbstractSettingDefaults.getGlobal(this)
            else -> AbstractSettingDefaults.getGlobal(this)
        }

    /**
     * Read live through getBoolean on every access, so the text always matches current native
     * state.
     */
    override val valueAsString: String
        get() = getBoolean(false).toString()

    override fun getBoolean(needsGlobal: Boolean): Boolean {
        return when (kind) {
            0 -> NativeInput.getIsConnected(playerIndex)
            else -> NativeConfig.getInputSettings(true)[playerIndex].useSystemVibrator
        }
    }

    override fun setBoolean(connected: Boolean) {
        when (kind) {
            0 -> NativeInput.connectControllers(playerIndex, connected)
            else -> {
                // Fetching, changing one entry and writing back keeps other players' entries as
                // they were. playerIndex must be a valid position in the returned list.
                val inputSettings = NativeConfig.getInputSettings(true)
                inputSettings[playerIndex].useSystemVibrator = connected
                NativeConfig.setInputSettings(inputSettings, true)
            }
        }
    }

    override fun reset() {
        when (kind) {
            0 -> {
                this.setBoolean(defaultValue)
            }
            else -> {
                this.setBoolean(defaultValue)
            }
        }
    }

    override fun setGlobal() {
        when (kind) {
            // The key made global matches the key getter: "connected" for id 0 and the empty key
            // otherwise.
            0 -> NativeConfig.setGlobal("connected", true)
            else -> NativeConfig.setGlobal("", true)
        }
    }
}
