package coil.util

import club.nordalix.mobile.databinding.ListItemPresetDesignBinding
import org.galsatia.yuzu_emu.overlay.bindOverlayPresetRow

/**
 * Project helpers the shrunk build left under the name coil.util.DrawableUtils.
 */
object DrawableUtils {
    @JvmStatic
    fun bindOverlayPresetRow(
        binding: ListItemPresetDesignBinding,
        name: String,
        body: Int,
        face: String,
        overrides: Map<String, Int>,
        onClick: () -> Unit,
        onLongClick: (() -> Unit)?
    ) = binding.bindOverlayPresetRow(name, body, face, overrides, onClick, onLongClick)
}
