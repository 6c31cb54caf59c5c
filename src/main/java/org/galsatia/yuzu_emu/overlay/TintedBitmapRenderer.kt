package org.galsatia.yuzu_emu.overlay

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PorterDuff
import androidx.core.content.ContextCompat

/**
 * Draws a drawable resource, tinted, into a new bitmap.
 */
object TintedBitmapRenderer {
    /**
     * Draws the drawable tinted with [tint] into a bitmap [targetSize] px wide, its height kept to
     * the drawable's aspect. [shrinkRatio] is the control's share of the screen on the overlay; an
     * icon drawn on its own fills the bitmap.
     */
    @JvmStatic
    fun render(context: Context, drawableRes: Int, shrinkRatio: Float, targetSize: Int, tint: Int): Bitmap {
        val drawable = ContextCompat.getDrawable(context, drawableRes)!!.mutate()
        val w = drawable.intrinsicWidth.takeIf { it > 0 } ?: targetSize
        val h = drawable.intrinsicHeight.takeIf { it > 0 } ?: targetSize
        val height = (targetSize.toLong() * h / w).toInt().coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(targetSize, height, Bitmap.Config.ARGB_8888)
        drawable.setTint(tint)
        drawable.setTintMode(PorterDuff.Mode.SRC_IN)
        drawable.setBounds(0, 0, targetSize, height)
        drawable.draw(Canvas(bitmap))
        return bitmap
    }
}
