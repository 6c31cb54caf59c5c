package org.galsatia.yuzu_emu.overlay

/** Current colors handed to the list so each control row can tint its icon. */
internal data class OverlayColorState(
    val body: Int,
    val face: String,
    val overrides: Map<String, Int>,
)
