/*
 * Builds tinted, scaled bitmaps for on-screen overlay controls and wraps each one in a
 * BitmapDrawable. Rendered bitmaps are kept in one shared LRU cache, keyed by control, face, tint
 * RGB, scale and drawable. tintedIcon is the entry point: the "base" control draws
 * facebutton_empty with an opaque body color, stick_l and stick_r are composited from two renders,
 * and all other controls are looked up through OverlayControlDrawables.drawableFor. renderIcon
 * turns the scale into a pixel size and picks a shrink ratio for each drawable.
 */
package org.galsatia.yuzu_emu.overlay

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.util.LruCache

import club.nordalix.mobile.R

object OverlayControlIcons {
    /**
     * LruCache with its default sizeOf counts entries rather than bytes, so at most 48 bitmaps are
     * kept across every caller.
     */
    val cache = LruCache<String, Bitmap>(48)

    fun bitmapDrawable(context: Context, bitmap: Bitmap): BitmapDrawable =
        BitmapDrawable(context.resources, bitmap).apply {
            setAntiAlias(true)
            // Filtering is off, so the bitmap is not bilinear-filtered when it is drawn at a
            // different size.
            isFilterBitmap = false
        }

    fun renderIcon(context: Context, drawableRes: Int, tint: Int, scale: Float): Bitmap {
        // Ratio passed to TintedBitmapRenderer.render; drawables not listed here, including
        // facebutton_empty, get .11f.
        val shrinkRatio = when (drawableRes) {
            R.drawable.facebutton_home,
            R.drawable.facebutton_screenshot,
            R.drawable.facebutton_plus,
            R.drawable.facebutton_minus -> .07f
            R.drawable.l_shoulder,
            R.drawable.r_shoulder,
            R.drawable.zl_trigger,
            R.drawable.zr_trigger -> .26f
            R.drawable.button_l3,
            R.drawable.button_r3 -> .155f
            R.drawable.dpad_standard -> .25f
            R.drawable.joystick_range,
            R.drawable.joystick -> .3f
            else -> .11f
        }
        // Example: scale 50 at density 2.75 gives 50 * 2.75 * 2 = 275 px, while scale 5 at density
        // 2 gives 20, which is raised to the 48 px floor.
        val targetSize = (scale * context.resources.displayMetrics.density * 2f).toInt().coerceAtLeast(48)
        return TintedBitmapRenderer.render(context, drawableRes, shrinkRatio, targetSize, tint)
    }

    fun tintedIcon(
        context: Context,
        controlId: String,
        bodyColor: Int,
        face: String,
        overrides: Map<String, Int>,
        scale: Float
    ): BitmapDrawable? {
        if (controlId == "base") {
            // ORing with -0x1000000 forces full alpha, so 0x00336699 becomes 0xFF336699; the key
            // keeps only the RGB bits.
            val baseTint = bodyColor or -0x1000000
            // The trailing 0.11 is the ratio renderIcon picks for facebutton_empty.
            val baseKey = "art|2131230942|${baseTint and 0xFFFFFF}|$scale|0.11"
            var baseBitmap = cache.get(baseKey)
            if (baseBitmap == null) {
                baseBitmap = renderIcon(context, R.drawable.facebutton_empty, baseTint, scale)
                cache.put(baseKey, baseBitmap!!)
            }
            return bitmapDrawable(context, baseBitmap!!)
        }
        val tint = OverlayColors.resolved(bodyColor, controlId, overrides)
        val isJoystick = controlId == "stick_l" || controlId == "stick_r"
        // Stick keys leave out the drawable id because two drawables are combined. An unknown
        // control returns null before the cache is touched.
        val key = if (isJoystick) {
            "stick|$controlId|$face|${tint and 0xFFFFFF}|$scale"
        } else {
            val drawableRes = OverlayControlDrawables.drawableFor(controlId) ?: return null
            "$controlId|$face|${tint and 0xFFFFFF}|$drawableRes|$scale"
        }
        var bitmap = cache.get(key)
        if (bitmap == null) {
            if (isJoystick) {
                // Joystick icon is the range ring with the stick knob centered on top
                val base = renderIcon(context, R.drawable.joystick_range, tint, scale)
                // Example: a 275 px ring gives 275 / 1.66 = 165.66, so the knob is 165 px,
                // centered by the offsets below.
                val dotSize = (maxOf(base.width, base.height) / 1.66f).toInt().coerceAtLeast(1)
                val dot = TintedBitmapRenderer.render(context, R.drawable.joystick, 1f, dotSize, tint)
                bitmap = Bitmap.createBitmap(base.width, base.height, Bitmap.Config.ARGB_8888)
                Canvas(bitmap!!).apply {
                    drawBitmap(base, 0f, 0f, null)
                    drawBitmap(dot, (base.width - dot.width) / 2f, (base.height - dot.height) / 2f, null)
                }
                // Only the composite is cached, so the two source renders are recycled once they
                // have been drawn.
                base.recycle()
                dot.recycle()
            } else {
                val drawableRes = OverlayControlDrawables.drawableFor(controlId) ?: return null
                bitmap = renderIcon(context, drawableRes, tint, scale)
            }
            cache.put(key, bitmap!!)
        }
        // Each call returns a new drawable, but the bitmap inside it is the one shared from the
        // cache.
        return bitmapDrawable(context, bitmap!!)
    }
}
