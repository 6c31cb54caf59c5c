/*
 * Dialog that edits the settings item the view model holds as clicked: a list of choices, a
 * slider, or a text field whose value is taken only when the item's check accepts it. After a
 * change the view model is told which row to refresh.
 */
package org.galsatia.yuzu_emu.features.settings.ui

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.slider.Slider
import club.nordalix.mobile.R
import org.galsatia.yuzu_emu.features.settings.model.AbstractIntSetting
import org.galsatia.yuzu_emu.features.settings.model.view.SettingsItem
import org.galsatia.yuzu_emu.features.settings.model.view.StringInputSetting

/**
 * Built through newInstance, which puts the clicked item in the activity-scoped view model and
 * only its type and row position in the arguments.
 */
class SettingsDialogFragment : DialogFragment() {
    private val settingsViewModel by lazy {
        ViewModelProvider(requireActivity())[SettingsViewModel::class.java]
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val item = settingsViewModel.clickedItem
        val position = requireArguments().getInt(POSITION)
        val builder = MaterialAlertDialogBuilder(requireContext()).setTitle(item?.title)
        // Null when the item has no setting or one that is not an int setting; such items reach
        // only the text-input branch or none at all.
        val setting = item?.setting as? AbstractIntSetting
        // Branches are tried in order: a StringInputSetting gets the text field, a slider needs
        // both an int setting and TYPE_SLIDER in the arguments, and any other int setting gets the
        // choice list. An item matching none gets a dialog with only its title and Cancel.
        when {
            item is StringInputSetting -> {
                val input = EditText(requireContext())
                input.setText(item.current())
                val dialog = builder.setView(input)
                    .setPositiveButton(android.R.string.ok, null)
                    .setNegativeButton(android.R.string.cancel, null)
                    .create()
                // The positive button is rewired after showing so that a refused value keeps
                // the dialog open.
                dialog.setOnShowListener {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                        val text = input.text.toString()
                        // accepts needs isValid to return exactly true; null or any other result
                        // counts as refused and sets the error below instead.
                        if (item.accepts(text)) {
                            item.onSet(text)
                            settingsViewModel.setAdapterItemChanged(position)
                            dialog.dismiss()
                        } else {
                            input.error = getString(R.string.settings_invalid_value)
                        }
                    }
                }
                return dialog
            }
            setting != null && requireArguments().getInt(TYPE) == SettingsItem.TYPE_SLIDER -> {
                val slider = Slider(requireContext())
                slider.valueFrom = item.min.toFloat()
                slider.valueTo = item.max.toFloat()
                slider.stepSize = 1f
                // Slider rejects a value outside valueFrom..valueTo, so the stored int is clamped:
                // with the default range 0..100 a stored 150 shows as 100, and is written back
                // only if OK is pressed.
                slider.value = setting.getInt(false).toFloat().coerceIn(slider.valueFrom, slider.valueTo)
                builder.setView(slider).setPositiveButton(android.R.string.ok) { _, _ ->
                    setting.setInt(slider.value.toInt())
                    settingsViewModel.setAdapterItemChanged(position)
                }
            }
            // The stored int is used as the checked index and a pick stores its index, so choices
            // must follow the setting's value order: a stored 1 checks the second entry.
            setting != null -> builder.setSingleChoiceItems(
                item.choices.toTypedArray(),
                setting.getInt(false)
            ) { dialog, which ->
                setting.setInt(which)
                settingsViewModel.setAdapterItemChanged(position)
                dialog.dismiss()
            }
        }
        // Every branch except the text input, which returned earlier, gets Cancel here.
        return builder.setNegativeButton(android.R.string.cancel, null).create()
    }

    companion object {
        private const val TYPE = "type"
        private const val POSITION = "position"

        fun newInstance(
            settingsViewModel: SettingsViewModel,
            clickedItem: SettingsItem,
            type: Int,
            position: Int
        ): SettingsDialogFragment {
            // Set before the fragment exists; onCreateDialog reads the item back from the view
            // model rather than from the arguments.
            settingsViewModel.clickedItem = clickedItem
            val fragment = SettingsDialogFragment()
            fragment.arguments = Bundle().apply {
                putInt(TYPE, type)
                putInt(POSITION, position)
            }
            return fragment
        }
    }
}
