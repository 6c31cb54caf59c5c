/*
 * Zero-argument callback that flips one shader slot's expanded state. isOpen, captured when the
 * callback was built, decides whether index leaves or joins expandedShaderSlots, and then the list
 * is rebuilt.
 */
package org.galsatia.yuzu_emu.features.settings.ui

import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

internal class ToggleShaderSlotAction(
    private val isOpen: Boolean,
    private val presenter: SettingsFragmentPresenter,
    private val index: Int
) : Lambda<Any?>(0), Function0<Any?> {
    override fun invoke(): Any? {
        if (isOpen) {
            presenter.expandedShaderSlots.remove(index)
        } else {
            presenter.expandedShaderSlots.add(index)
        }
        presenter.settingsViewModel.setReloadListAndNotifyDataset(true)
        return Unit
    }
}
