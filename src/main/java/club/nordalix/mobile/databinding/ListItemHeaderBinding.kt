/*
 * Wraps list_item_header, whose root is itself the text view, so inflate passes that one view as
 * both root and title. The inflated view is cast to TextView, so a layout with any other root
 * fails at inflate.
 */
package club.nordalix.mobile.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import club.nordalix.mobile.R

class ListItemHeaderBinding(val rootView: TextView, val headerTitle: TextView) : ViewBinding {
    override fun getRoot(): View = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attach: Boolean): ListItemHeaderBinding {
            val view = inflater.inflate(R.layout.list_item_header, parent, attach) as TextView
            return ListItemHeaderBinding(view, view)
        }
    }
}
