/*
 * Binds page_setup, which has an icon, a title, a description, a button container and a
 * confirmation text. inflate looks up each view by id under a root kept as a plain View. The !!
 * checks make a missing id fail during inflation. inflate has no @JvmStatic, so Java callers reach
 * it through Companion.
 */
package club.nordalix.mobile.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import club.nordalix.mobile.R

class PageSetupBinding(
    val rootView: View,
    val icon: ImageView,
    val textTitle: TextView,
    val textDescription: TextView,
    val pageButtonContainer: LinearLayout,
    val textConfirmation: TextView
) : ViewBinding {
    override fun getRoot(): View = rootView

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attach: Boolean): PageSetupBinding {
            val view = inflater.inflate(R.layout.page_setup, parent, attach)
            return PageSetupBinding(
                view, view.findViewById<ImageView>(R.id.icon)!!, view.findViewById<TextView>(R.id.text_title)!!,
                view.findViewById<TextView>(R.id.text_description)!!, view.findViewById<LinearLayout>(R.id.page_button_container)!!,
                view.findViewById<TextView>(R.id.text_confirmation)!!
            )
        }
    }
}
