package org.galsatia.yuzu_emu.utils

import android.view.View
import android.view.ViewGroup

object ViewUtils {
    /** Sets the given margins on the view's margin layout params, keeping the others. */
    fun View.updateMargins(left: Int = -1, top: Int = -1, right: Int = -1, bottom: Int = -1) {
        val params = layoutParams as? ViewGroup.MarginLayoutParams ?: return
        if (left != -1) params.leftMargin = left
        if (top != -1) params.topMargin = top
        if (right != -1) params.rightMargin = right
        if (bottom != -1) params.bottomMargin = bottom
        layoutParams = params
    }
}
