package org.galsatia.yuzu_emu.overlay

/** Picks the paint colour of one control from resolved body and overrides. */
object ControlPaintSelection {
    fun resolvedTint(controlId: String, rgb: Pair<Int, Map<String, Int>>, overrides: String): Int =
        rgb.second[controlId] ?: rgb.first
}
