/*
 * State the settings screen shares between its fragment, its list and its dialogs: the requests
 * to reload the list or refresh one row, the reset dialogs to show, the input device picked for
 * mapping, and the row a dialog is editing.
 */
package org.galsatia.yuzu_emu.features.settings.ui

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import org.galsatia.yuzu_emu.features.settings.model.view.SettingsItem

class SettingsViewModel : ViewModel() {
    val shouldReloadSettingsList = MutableLiveData(false)
    val reloadListAndNotifyDataset = MutableLiveData(false)
    val adapterItemChanged = MutableLiveData(-1)
    val _shouldShowResetInputDialog = MutableLiveData(false)
    val _shouldShowResetSettingsDialog = MutableLiveData(false)

    var currentDevice = 0
    var clickedItem: SettingsItem? = null

    fun setShouldReloadSettingsList(value: Boolean) {
        shouldReloadSettingsList.value = value
    }

    fun setReloadListAndNotifyDataset(value: Boolean) {
        reloadListAndNotifyDataset.value = value
    }

    fun setAdapterItemChanged(position: Int) {
        adapterItemChanged.value = position
    }
}
