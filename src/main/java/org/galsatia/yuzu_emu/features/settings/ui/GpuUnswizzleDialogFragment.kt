/*
 * Dialog for the GPU unswizzle row: one dropdown each for the texture, stream and chunk size, a
 * choice being stored at once, and a button that resets all three to their defaults.
 */
package org.galsatia.yuzu_emu.features.settings.ui

import android.app.Dialog
import android.os.Bundle
import android.widget.ArrayAdapter
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import org.galsatia.yuzu_emu.databinding.DialogGpuUnswizzleBinding
import org.galsatia.yuzu_emu.dialogs.SettingsButtonClickListener
import org.galsatia.yuzu_emu.features.settings.model.IntSetting
import org.galsatia.yuzu_emu.features.settings.model.view.GpuUnswizzleSetting

/**
 * Opened by SettingsAdapter through newInstance, which stores the clicked row in the shared view
 * model and puts only the row's position in the arguments.
 */
class GpuUnswizzleDialogFragment : DialogFragment() {
    lateinit var binding: DialogGpuUnswizzleBinding
    /**
     * Scoped to the activity, so this is the same view model that newInstance wrote clickedItem
     * into.
     */
    val settingsViewModel by lazy { ViewModelProvider(requireActivity())[SettingsViewModel::class.java] }
    val position: Int get() = requireArguments().getInt(POSITION)

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        binding = DialogGpuUnswizzleBinding.inflate(layoutInflater)
        // Relies on newInstance having stored a GpuUnswizzleSetting as clickedItem before the
        // dialog is built.
        val setting = settingsViewModel.clickedItem as GpuUnswizzleSetting
        val textureAdapter = dropdown(binding.dropdownTextureSize, IntSetting.GPU_UNSWIZZLE_TEXTURE_SIZE, TEXTURE_SIZES)
        val streamAdapter = dropdown(binding.dropdownStreamSize, IntSetting.GPU_UNSWIZZLE_STREAM_SIZE, STREAM_SIZES)
        val chunkAdapter = dropdown(binding.dropdownChunkSize, IntSetting.GPU_UNSWIZZLE_CHUNK_SIZE, CHUNK_SIZES)
        // The reset listener receives each size array with its labels and the matching adapter, in
        // texture, stream, chunk order.
        binding.buttonReset.setOnClickListener(
            SettingsButtonClickListener(
                setting, TEXTURE_SIZES, this, entries(TEXTURE_SIZES), STREAM_SIZES,
                entries(STREAM_SIZES), CHUNK_SIZES, entries(CHUNK_SIZES),
                textureAdapter, streamAdapter, chunkAdapter
            )
        )
        // OK has no listener and only closes the dialog; each choice was already stored when it
        // was picked.
        return MaterialAlertDialogBuilder(requireContext())
            .setTitle(setting.title)
            .setView(binding.root)
            .setPositiveButton(android.R.string.ok, null)
            .create()
    }

    private fun dropdown(
        view: MaterialAutoCompleteTextView,
        setting: IntSetting,
        values: IntArray
    ): ArrayAdapter<String> {
        val entries = entries(values)
        val adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, entries)
        view.setAdapter(adapter)
        // Preselects the stored size: for a stored 256 in TEXTURE_SIZES, indexOf gives 2 and the
        // field shows "256 MiB"; a value missing from the array gives -1 and the field is left as
        // inflated. Passing false to setText keeps the dropdown from filtering its list down to
        // that text.
        values.indexOf(setting.getInt(false)).takeIf { it >= 0 }?.let { view.setText(entries[it], false) }
        // index also indexes values because the labels were built from values in the same order.
        view.setOnItemClickListener { _, _, index, _ ->
            setting.setInt(values[index])
            settingsViewModel.setAdapterItemChanged(position)
        }
        return adapter
    }

    /**
     * Labels follow the order of values, so 64 becomes "64 MiB".
     */
    private fun entries(values: IntArray) = values.map { "$it MiB" }.toTypedArray()

    companion object {
        const val TAG = "GpuUnswizzleDialogFragment"
        private const val POSITION = "position"
        val TEXTURE_SIZES = intArrayOf(64, 128, 256, 512, 1024)
        val STREAM_SIZES = intArrayOf(4, 8, 16, 32, 64, 128)
        val CHUNK_SIZES = intArrayOf(1, 2, 4, 8, 16, 32)

        fun newInstance(
            settingsViewModel: SettingsViewModel,
            item: GpuUnswizzleSetting,
            position: Int
        ): GpuUnswizzleDialogFragment {
            // Written before the fragment exists; onCreateDialog reads it back through the
            // activity-scoped view model.
            settingsViewModel.clickedItem = item
            val fragment = GpuUnswizzleDialogFragment()
            fragment.arguments = Bundle().apply { putInt(POSITION, position) }
            return fragment
        }
    }
}
