/*
 * Holds the plain data each list row is built from; the text, colors and click callbacks are all
 * supplied by whoever builds the row list.
 */
package org.galsatia.yuzu_emu.overlay

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

/**
 * Sealed row model driving [OverlayColorListAdapter]; subtypes map 1:1 to the four item view-types.
 */
internal sealed class OverlayColorRow {
    internal data class Header(@StringRes val titleRes: Int) : OverlayColorRow()
    /**
     * A zero iconRes means no icon, and showChevron set to false hides the arrow, matching how the
     * setting holder binds them.
     */
    internal data class Setting(
        val title: String,
        val summary: String,
        val showChevron: Boolean = false,
        @DrawableRes val iconRes: Int = 0,
        val onClick: () -> Unit,
    ) : OverlayColorRow()

    internal data class PresetDesign(
        val name: String,
        val body: Int,
        val face: String,
        val overrides: Map<String, Int>,
        val onApply: () -> Unit,
        val onDelete: (() -> Unit)?,
    ) : OverlayColorRow()

    /**
     * color is used only as the oval fill when no tinted icon exists for controlId.
     */
    internal data class Control(
        val controlId: String,
        val title: String,
        val subtitle: String,
        val color: Int,
        val onClick: () -> Unit,
    ) : OverlayColorRow()
}
