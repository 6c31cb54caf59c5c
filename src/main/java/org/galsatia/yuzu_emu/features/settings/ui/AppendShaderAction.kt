/*
 * Zero-argument callback that appends the chosen shader to the native post-processing chain,
 * stores the chain, closes the shader picker and refreshes the list.
 */
package org.galsatia.yuzu_emu.features.settings.ui

import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

import org.galsatia.yuzu_emu.utils.NativePostProcessing

internal class AppendShaderAction(
    private val files: ArrayList<String>,
    private val choice: Int,
    private val techniques: ArrayList<String>,
    private val presenter: SettingsFragmentPresenter
) : Lambda<Any?>(0), Function0<Any?> {
    override fun invoke(): Any? {
        // files and techniques are parallel lists indexed by the same choice, so choice must be
        // valid in both.
        NativePostProcessing.append(files[choice], techniques[choice])
        NativePostProcessing.store()
        presenter.shaderPickerOpen = false
        presenter.settingsViewModel.setReloadListAndNotifyDataset(true)
        return Unit
    }
}
