package org.galsatia.yuzu_emu.overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import org.galsatia.yuzu_emu.features.settings.model.IntSetting
import org.galsatia.yuzu_emu.overlay.model.OverlayControl
import org.galsatia.yuzu_emu.overlay.model.OverlayControlData
import org.galsatia.yuzu_emu.overlay.model.OverlayLayout

/**
 * The on-screen controls view: each shown control is drawn as its tinted icon at its default
 * position for [layout], at the saved overlay opacity. Previews take controls and tint from the
 * static preview state; on the emulation screen the saved controls and colours are read.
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
        if (staticPreviewMode) {
            previewControlData = StaticPreviewState.controlData
        } else {
            previewControlData = OverlayPresetThumbnailCache.snapshotControlData()
            previewBody = OverlayColors.loadBody()
            previewOverrides = OverlayColors.loadOverrides()
        }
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
        val preview = StaticPreviewState.takeIf { staticPreviewMode }
        val size = ((preview?.minScreenDimension?.invoke() ?: minOf(width, height)) * 0.12f).toInt()
        val paint = Paint().apply { alpha = IntSetting.OVERLAY_OPACITY.getInt(false).coerceIn(0, 100) * 255 / 100 }
        for (data in previewControlData.orEmpty()) {
            val control = OverlayControl.from(data.id)?.takeIf { data.enabled } ?: continue
            val tint = preview?.tintFor?.invoke(previewBody, control.id, raw)
                ?: OverlayColors.resolved(previewBody, control.id, previewOverrides)
            val res = OverlayControlDrawables.drawableFor(control.id) ?: club.nordalix.mobile.R.drawable.joystick_range
            val icon = TintedBitmapRenderer.render(context, res, 1f, size.coerceAtLeast(1), tint)
            val (x, y) = control.getDefaultPositionForLayout(layout)
            canvas.drawBitmap(icon, (x * width).toFloat() - icon.width / 2f, (y * height).toFloat() - icon.height / 2f, paint)
        }
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        // Back from a dialog or another screen, the emulation overlay shows the saved state anew.
        if (hasWindowFocus && !staticPreviewMode) refreshControls(true)
    }

    companion object {
        /** The static preview state: tint, size reference and control data for off-screen renders. */
        object StaticPreviewState {
            var tintFor: ((Int, String, String) -> Int?)? = null
            var minScreenDimension: (() -> Int)? = null
            var controlData: List<OverlayControlData> = emptyList()
            var staticPreview = false
        }
    }
}
