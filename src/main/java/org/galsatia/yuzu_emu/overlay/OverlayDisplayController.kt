package org.galsatia.yuzu_emu.overlay

import android.content.Context

/** Resolves the colours an overlay view draws with. */
object OverlayDisplayController {
    fun parseColorOverrides(raw: String): Map<String, Int> = OverlayColors.parse(raw)

    /** Body and overrides for a body colour (0 follows the app theme); never null here. */
    fun resolveColorsForViewContext(
        context: Context,
        bodyColor: Int,
        colorOverrides: Map<String, Int>,
        previewMode: Boolean
    ): Pair<Int, Map<String, Int>>? = OverlayColors.resolveForPreview(context, bodyColor, colorOverrides)
}
