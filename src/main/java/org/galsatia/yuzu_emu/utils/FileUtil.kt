package org.galsatia.yuzu_emu.utils

import android.view.View

/** View visibility helpers. */
object FileUtil {
    fun View.setVisible(visible: Boolean) {
        visibility = if (visible) View.VISIBLE else View.GONE
    }

    /** Fades the view in over [duration] ms. */
    fun showView(view: View, duration: Long) {
        view.alpha = 0f
        view.visibility = View.VISIBLE
        view.animate().alpha(1f).setDuration(duration).start()
    }

    /** Fades the view out over [duration] ms, then removes it from the layout. */
    fun hideView(view: View, duration: Long) {
        view.animate().alpha(0f).setDuration(duration).withEndAction { view.visibility = View.GONE }.start()
    }
}
