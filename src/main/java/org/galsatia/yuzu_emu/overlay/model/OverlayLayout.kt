package org.galsatia.yuzu_emu.overlay.model

/** The screen layouts the overlay keeps control positions for. */
enum class OverlayLayout {
    Landscape,
    Portrait,
    Foldable
}
