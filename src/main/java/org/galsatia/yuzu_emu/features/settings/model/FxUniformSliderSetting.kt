/*
 * Slider setting for one component of a uniform of a post-processing shader slot. The slider
 * position p stands for the value p * step + min.
 */
package org.galsatia.yuzu_emu.features.settings.model

import kotlin.math.roundToInt
import org.galsatia.yuzu_emu.dialogs.UniformValueWriter
import org.galsatia.yuzu_emu.utils.NativePostProcessing

class FxUniformSliderSetting(
    private val slot: Int,
    private val uniform: NativePostProcessing.Uniform,
    private val component: Int
) : AbstractIntSetting {
    override val key: String get() = ""

    override val valueAsString: String get() = uniform.describe(getInt())

    override fun getInt(needsGlobal: Boolean): Int =
        ((NativePostProcessing.getValue(slot, uniform.name, component) - uniform.min) / uniform.step).roundToInt()

    override fun setInt(value: Int) {
        UniformValueWriter(slot, uniform, component).invoke(value)
    }

    override fun setGlobal() = Unit

    override fun reset() = setInt(((uniform.default - uniform.min) / uniform.step).roundToInt())
}
