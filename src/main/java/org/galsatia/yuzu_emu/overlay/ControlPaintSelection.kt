package org.galsatia.yuzu_emu.overlay

/** Picks the paint colour of one control from resolved body and overrides. */
object ControlPaintSelection {
    fun resolvedTint(controlId: String, colors: Pair<Int, Map<String, Int>>, overrides: String): Int =
        colors.second[controlId] ?: colors.first
}
