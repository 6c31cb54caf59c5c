/*
 * Switches kept in the native config under their keys: reads fall back to defaultValue when
 * NativeConfig.getBoolean returns null, writes go straight through, and reset writes the default
 * back.
 */
package org.galsatia.yuzu_emu.features.settings.model

import org.galsatia.yuzu_emu.utils.NativeConfig

enum class BooleanSetting(override val key: String, val defaultValue: Boolean) :
    AbstractBooleanSetting {
    USE_DOCKED_MODE("use_docked_mode", true),
    RENDERER_FRAME_GEN("frame_gen", false),
    RENDERER_FRAME_GEN_FLOW_SCALE_AUTO("frame_gen_flow_scale_auto", true),
    INVERT_CONFIRM_BACK_CONTROLLER_BUTTONS("invert_confirm_back_controller_buttons", false);

    /**
     * The fallback is only returned, not stored in the native config.
     */
    override fun getBoolean(needsGlobal: Boolean): Boolean =
        NativeConfig.getBoolean(key, needsGlobal) ?: defaultValue

    override fun setBoolean(value: Boolean) {
        NativeConfig.setBoolean(key, value)
    }

    override val valueAsString: String get() = getBoolean().toString()

    override fun setGlobal() = NativeConfig.setGlobal(key, true)

    override fun reset() = setBoolean(defaultValue)
}
