/*
 * Zero-argument function with two roles chosen by classId. Role 0 turns native post-processing on
 * or off to match checked and returns Unit. Any other value returns whether checked is true while
 * emulation is not running, so checked true with a game running gives false.
 */
package org.galsatia.yuzu_emu.dialogs

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda
import org.galsatia.yuzu_emu.NativeLibrary
import org.galsatia.yuzu_emu.utils.NativePostProcessing

class PostProcessingToggle(private val checked: Boolean, private val classId: Int) :
    Lambda<Any>(0), Function0<Any> {
    override fun invoke(): Any {
        when (classId) {
            0 -> {
                NativePostProcessing.setEnabled(checked)
                return Unit
            }
            else -> return checked && !NativeLibrary.isRunning()
        }
    }
}
