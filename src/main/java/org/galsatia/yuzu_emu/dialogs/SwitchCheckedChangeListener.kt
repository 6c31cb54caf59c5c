/*
 * Checked-change listener with three roles chosen by classId. Role 0 forwards the new state to a
 * Boolean callback and then saves, role 1 enables or disables a game patch in an addon list, and
 * any other value writes a BooleanSetting and saves. The two-argument constructor always builds
 * role 0; the general one takes classId directly.
 */
package org.galsatia.yuzu_emu.dialogs

import android.widget.CompoundButton
import org.galsatia.yuzu_emu.adapters.AddonAdapter
import org.galsatia.yuzu_emu.features.settings.model.BooleanSetting
import org.galsatia.yuzu_emu.model.Patch
import org.galsatia.yuzu_emu.model.PatchType

class SwitchCheckedChangeListener : CompoundButton.OnCheckedChangeListener {
    private val classId: Int
    private val subject: Any
    private val owner: Any

    constructor(subject: Any, classId: Int, owner: Any) {
        this.classId = classId
        this.subject = subject
        this.owner = owner
    }

    constructor(value: Function1<Boolean, Unit>, match: QuickSettings) {
        classId = 0
        this.subject = value
        this.owner = match
    }

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        when (classId) {
            0 -> {
                val onChecked = subject as Function1<Boolean, Unit>
                val result = owner as QuickSettings
                onChecked.invoke(isChecked)
                // The callback runs before the save, so whatever it writes is included.
                result.saveSettings()
            }
            1 -> {
                val patch = subject as Patch
                val adapter = owner as AddonAdapter
                val patchType = patch.type
                // At most one update ends up enabled: checking an update enables that patch and
                // disables every other Update-type patch in the list, compared by identity.
                // Non-update patches are untouched.
                if (PatchType.from(patchType) == PatchType.Update && isChecked) {
                    // If we set an update as enabled, then disable all other updates
                    adapter.addonViewModel.patchList.value.forEach { otherPatch ->
                        val otherType = otherPatch.type
                        if (PatchType.from(otherType) == PatchType.Update) {
                            otherPatch.setEnabled(patch === otherPatch)
                        }
                    }
                    // A full refresh is needed because switches in rows other than the clicked one
                    // may have changed.
                    adapter.notifyDataSetChanged()
                } else {
                    // Unchecking an update, or toggling any other patch type, changes only this
                    // patch.
                    patch.setEnabled(isChecked)
                }
            }
            else -> {
                val setting = subject as BooleanSetting
                val result = owner as QuickSettings
                setting.setBoolean(isChecked)
                result.saveSettings()
            }
        }
    }
}
