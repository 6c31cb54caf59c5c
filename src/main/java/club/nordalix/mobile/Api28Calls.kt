/*
 * Holds single-purpose setters for image-decoding and window-cutout APIs, each kept in its own
 * method with @DoNotInline.
 */
package club.nordalix.mobile

import android.graphics.ImageDecoder
import android.graphics.drawable.AnimatedImageDrawable
import android.view.WindowManager
import androidx.annotation.DoNotInline

object Api28Calls {
    @DoNotInline
    fun setRepeatForever(animatedImageDrawable: AnimatedImageDrawable) = animatedImageDrawable.setRepeatCount(AnimatedImageDrawable.REPEAT_INFINITE)

    /**
     * A target sample size of 1 asks the decoder for the image at full size, with no subsampling.
     */
    @DoNotInline
    fun useFullSampleSize(imageDecoder: ImageDecoder) = imageDecoder.setTargetSampleSize(1)

    @DoNotInline
    fun setCutoutModeAlways(layoutParams: WindowManager.LayoutParams) {
        // ALWAYS lets the window's layout reach into the display cutout area on every edge of the
        // screen.
        layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
    }

    @DoNotInline
    fun setLayoutInDisplayCutoutMode(layoutParams: WindowManager.LayoutParams, mode: Int) {
        // The mode is stored unchecked, so any int the caller passes becomes the window's cutout
        // mode.
        layoutParams.layoutInDisplayCutoutMode = mode
    }
}
