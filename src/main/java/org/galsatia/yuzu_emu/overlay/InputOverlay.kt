package org.galsatia.yuzu_emu.overlay

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View
import org.galsatia.yuzu_emu.overlay.model.OverlayControl
import org.galsatia.yuzu_emu.overlay.model.OverlayControlData
import org.galsatia.yuzu_emu.overlay.model.OverlayLayout

/**
 * The on-screen controls view, as far as previews use it: each shown control is drawn as its
 * tinted icon at its default position for [layout].
 */
class InputOverlay(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    var staticPreviewMode = false
    var gamelessMode = false
    var previewBody = 0
    var previewOverrides: Map<String, Int> = emptyMap()
    var previewControlData: List<OverlayControlData>? = null
    var previewControlsDirty = false
    var previewLayoutWidth = 0
    var previewLayoutHeight = 0
    var layout = OverlayLayout.Landscape

    fun refreshControls(forceParse: Boolean) {
        previewControlData = BitmapTintState.controlData
        previewControlsDirty = false
        previewLayoutWidth = width
        previewLayoutHeight = height
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        if (previewControlsDirty || previewLayoutWidth != width || previewLayoutHeight != height) {
            refreshControls(true)
        }
        val raw = OverlayColors.serialize(previewOverrides)
        val size = ((BitmapTintState.minScreenDimension?.invoke() ?: minOf(width, height)) * 0.12f).toInt()
        for (data in previewControlData.orEmpty()) {
            val control = OverlayControl.from(data.id)?.takeIf { data.enabled } ?: continue
            val tint = BitmapTintState.tintFor?.invoke(previewBody, control.id, raw)
                ?: OverlayColors.resolved(previewBody, control.id, previewOverrides)
            val res = coil.util._Collections.drawableFor(control.id) ?: club.nordalix.mobile.R.drawable.joystick_range
            val icon = coil.decode.DecodeUtils.render(context, res, 1f, size.coerceAtLeast(1), tint)
            val (x, y) = control.getDefaultPositionForLayout(layout)
            canvas.drawBitmap(icon, (x * width).toFloat() - icon.width / 2f, (y * height).toFloat() - icon.height / 2f, null)
        }
    }

    companion object {
        /** The static preview state: tint, size reference and control data for off-screen renders. */
        object BitmapTintState {
            var tintFor: ((Int, String, String) -> Int?)? = null
            var minScreenDimension: (() -> Int)? = null
            var controlData: List<OverlayControlData> = emptyList()
            var staticPreview = false
        }
    }
}
