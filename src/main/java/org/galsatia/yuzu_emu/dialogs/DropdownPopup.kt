/*
 * The dropdown state a settings dropdown keeps: a release shortly after the popup was toggled
 * leaves it dirty, so that release does not toggle it again.
 */
package org.galsatia.yuzu_emu.dialogs

import android.widget.AutoCompleteTextView

class DropdownPopup(private val view: AutoCompleteTextView) {
    var dropdownPopupDirty = false
    var dropdownPopupActivatedAt = Long.MAX_VALUE

    fun showHideDropdown() {
        if (dropdownPopupDirty) {
            dropdownPopupDirty = false
        } else if (view.isPopupShowing) {
            view.dismissDropDown()
        } else {
            view.showDropDown()
        }
    }
}
