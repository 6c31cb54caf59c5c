/*
 * Function that maps an integer slider position to a post-processing uniform value as p1 * step +
 * min and writes it for the given index, uniform name and component. With step 0.1 and min -1,
 * position 15 becomes 0.5.
 */
package org.galsatia.yuzu_emu.dialogs

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda
import org.galsatia.yuzu_emu.utils.NativePostProcessing

class UniformValueWriter(
    private val idx: Int,
    private val uniform: NativePostProcessing.Uniform,
    private val component: Int
) : Lambda<Unit>(1), Function1<Int, Unit> {
    override fun invoke(p1: Int) {
        NativePostProcessing.setValue(idx, uniform.name, component, p1 * uniform.step + uniform.min)
    }
}
