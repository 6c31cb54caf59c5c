/*
 * Sizes a thumbnail card from the width its parent offers. onMeasure derives a 16:9 content box
 * inside the padding, caps its height in landscape and measures the inner ImageView exactly to
 * that box. onLayout then places the image across the whole padded area. The padding and dark
 * rounded background are set once in init.
 */
package org.galsatia.yuzu_emu.overlay

import android.content.Context
import android.content.res.Configuration
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import club.nordalix.mobile.R

/**
 * Inner view that scales a pre-rendered bitmap preview to fit within the given width and a height derived from the
 * captured aspect ratio (and capped on landscape so the card never grows too tall).
 *
 * It also reserves some padding around the content and draws a dark rounded-rect behind it so each preset reads
 * as a distinct card.
 */
class OverlayPresetPreviewView(context: Context, attrs: AttributeSet?) :
    FrameLayout(context, attrs, 0) {
    /**
     * Scales the bitmap with FIT_CENTER, so when it is laid out wider than its measured box it
     * stays centred and keeps its aspect.
     */
    private val previewImage = ImageView(context)

    // Landscape capture aspect (width / height). The content is rendered at 16:9 by the cache.
    private val landscapeAspect = 16f / 9f

    var boundSignature: String? = null

    fun setBitmap(bitmap: android.graphics.Bitmap) = previewImage.setImageBitmap(bitmap)

    init {
        // Padding around the content so the dark card outline doesn't butt up against the thumbnail edges.
        val padPx = (4 * resources.displayMetrics.density).toInt()
        // Padding is set before any measure pass because onMeasure and onLayout read it to size
        // and place the content.
        setPadding(padPx, padPx, padPx, padPx)

        // Dark rounded-rect card background. Uses a fixed dark colour rather than theme attrs so the preview tile
        // looks the same regardless of theme.
        background = GradientDrawable().apply {
            cornerRadius = 8 * resources.displayMetrics.density
            setColor(0xFF1A1A1E.toInt())
        }

        previewImage.scaleType = ImageView.ScaleType.FIT_CENTER
        previewImage.adjustViewBounds = true
        previewImage.isClickable = false
        previewImage.isFocusable = false
        addView(previewImage, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        isClickable = false
        isFocusable = false
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val w = right - left - paddingLeft - paddingRight
        val h = bottom - top - paddingTop - paddingBottom
        // Uses the full padded area rather than the child's measured size, so in landscape with an
        // exact width the image can be wider than it was measured.
        previewImage.layout(paddingLeft, paddingTop, paddingLeft + w, paddingTop + h)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val requestedWidth = MeasureSpec.getSize(widthMeasureSpec)
        val horizontalPadding = paddingLeft + paddingRight
        val verticalPadding = paddingTop + paddingBottom
        // In UNSPECIFIED mode the offered size is used as the content width with no padding taken
        // off; a size of 0 gives a height of 1.
        val contentWidth = if (widthMode == MeasureSpec.UNSPECIFIED) {
            requestedWidth
        } else {
            (requestedWidth - horizontalPadding).coerceAtLeast(0)
        }
        // Example: an exact width of 400 at density 2 has padding of 8 per side, leaving a content
        // width of 384 and a height of 384 / 1.777 = 216.
        var height = (contentWidth / landscapeAspect).toInt().coerceAtLeast(1)
        var width = contentWidth

        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            val maxHeight = resources.getDimensionPixelSize(R.dimen.overlay_preset_preview_max_height_land)
            if (height > maxHeight) {
                height = maxHeight
                // Width is re-derived from the capped height to keep 16:9; a cap of 200 gives a
                // width of 355.
                width = (height * landscapeAspect).toInt().coerceAtLeast(1)
            }
        }

        val inner = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
        val innerH = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        previewImage.measure(inner, innerH)
        // An exact width is reported unchanged, so the card can be wider than the capped content;
        // other modes report the content plus padding.
        val finalW =
            if (widthMode == MeasureSpec.EXACTLY) requestedWidth else (width + horizontalPadding)
        setMeasuredDimension(finalW, height + verticalPadding)
    }
}
