/*
 * Turns an imported preset into a saved library entry and then signals the owner through the
 * constructor callback, so any list showing the library can refresh.
 */
package org.galsatia.yuzu_emu.overlay

import androidx.recyclerview.widget.RecyclerView
import club.nordalix.mobile.databinding.ListItemPresetDesignBinding

internal class OverlayColorConfigTransfer(
    private val onLibraryChanged: () -> Unit,
) {
    class PresetPickAdapter {
        class Holder(val binding: ListItemPresetDesignBinding) :
            RecyclerView.ViewHolder(binding.root)
    }

    fun finishImport(preset: OverlayPresetLibrary.Preset) {
        // Saves the imported preset (name trimmed to 40 chars, body forced opaque) and notifies the owner.
        // For example a body of 0x00336699 is stored as 0xFF336699.
        OverlayPresetLibrary.save(
            preset.name.trim().take(40),
            preset.body or 0xFF000000.toInt(),
            preset.face,
            preset.overrides
        )
        onLibraryChanged()
    }
}
