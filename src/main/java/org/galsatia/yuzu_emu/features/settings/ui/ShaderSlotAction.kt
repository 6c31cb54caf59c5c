/*
 * Zero-argument callback acting on one native post-processing slot: actionId 0 removes it, and any
 * other id resets its values. Both branches store the change and refresh the list.
 */
package org.galsatia.yuzu_emu.features.settings.ui

import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

import org.galsatia.yuzu_emu.utils.NativePostProcessing

internal class ShaderSlotAction(
    private val index: Int,
    private val presenter: SettingsFragmentPresenter,
    private val actionId: Int
) : Lambda<Any?>(0), Function0<Any?> {
    override fun invoke(): Any? {
        when (actionId) {
            0 -> {
                NativePostProcessing.remove(index)
                NativePostProcessing.store()
                // After a removal all expanded indices are cleared, while the reset branch keeps
                // them because no slot goes away.
                presenter.expandedShaderSlots.clear()
                presenter.settingsViewModel.setReloadListAndNotifyDataset(true)
            }
            else -> {
                NativePostProcessing.resetValues(index)
                NativePostProcessing.store()
                presenter.settingsViewModel.setReloadListAndNotifyDataset(true)
            }
        }
        return Unit
    }
}
