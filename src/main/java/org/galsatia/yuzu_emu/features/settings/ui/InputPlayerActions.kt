/*
 * Zero-argument callback whose actionId picks one settings-screen action: ids 0 and 1 raise reset
 * dialogs through view-model flags, ids 2 and 3 toggle the shader or preset picker, and id 4 and
 * any other id clear native post-processing state. Every branch from 2 onward asks the view model
 * to rebuild the list so the change shows.
 */
package org.galsatia.yuzu_emu.features.settings.ui

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

import org.galsatia.yuzu_emu.utils.NativePostProcessing

internal class InputPlayerActions(
    private val presenter: SettingsFragmentPresenter,
    private val actionId: Int
) : Lambda<Any?>(0), Function0<Any?> {
    override fun invoke(): Any? {
        when (actionId) {
            0 -> {
                presenter.settingsViewModel._shouldShowResetInputDialog.setValue(true)
            }
            1 -> {
                presenter.settingsViewModel._shouldShowResetSettingsDialog.setValue(true)
            }
            2 -> {
                // Opening either picker closes the other, so branches 2 and 3 never leave both
                // pickers open at once.
                presenter.shaderPickerOpen = !presenter.shaderPickerOpen
                presenter.presetPickerOpen = false
                presenter.settingsViewModel.setReloadListAndNotifyDataset(true)
            }
            3 -> {
                presenter.presetPickerOpen = !presenter.presetPickerOpen
                presenter.shaderPickerOpen = false
                presenter.settingsViewModel.setReloadListAndNotifyDataset(true)
            }
            4 -> {
                // The chain and preset are cleared before store, so the stored state is the
                // emptied one. Expanded slot indices are dropped too, since no slot remains to
                // show.
                NativePostProcessing.clearChain()
                NativePostProcessing.clearPreset()
                NativePostProcessing.store()
                presenter.expandedShaderSlots.clear()
                presenter.shaderPickerOpen = false
                presenter.settingsViewModel.setReloadListAndNotifyDataset(true)
            }
            else -> {
                // Any actionId outside 0 to 4 lands here. Only the preset and its picker are
                // touched, and the shader chain keeps its entries.
                NativePostProcessing.clearPreset()
                NativePostProcessing.store()
                presenter.presetPickerOpen = false
                presenter.settingsViewModel.setReloadListAndNotifyDataset(true)
            }
        }
        return Unit
    }
}
