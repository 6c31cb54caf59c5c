package coil.size

/**
 * Project helpers the shrunk build left under the name coil.size.Dimension.
 */
object Dimension {
    /** The settings screen's edit dialog for one row (type picks list, slider or text). */
    fun newInstance(
        settingsViewModel: org.galsatia.yuzu_emu.features.settings.ui.SettingsViewModel,
        clickedItem: org.galsatia.yuzu_emu.features.settings.model.view.SettingsItem,
        type: Int,
        position: Int
    ): androidx.fragment.app.DialogFragment =
        org.galsatia.yuzu_emu.features.settings.ui.SettingsDialogFragment.newInstance(
            settingsViewModel, clickedItem, type, position
        )
}
