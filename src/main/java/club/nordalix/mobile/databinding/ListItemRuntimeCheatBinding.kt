/*
 * Binds list_item_runtime_cheat. inflate keeps the root as a plain View and finds the title area,
 * expand icon, name text and checkbox by id. The !! checks make a missing id fail during
 * inflation. inflate has no @JvmStatic, so Java callers reach it through Companion.
 */
package club.nordalix.mobile.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import club.nordalix.mobile.R
import com.google.android.material.checkbox.MaterialCheckBox

class ListItemRuntimeCheatBinding(
    val rootView: View,
    val title: View,
    val expandIcon: ImageView,
    val name: TextView,
    val checkbox: MaterialCheckBox
) : ViewBinding {
    override fun getRoot(): View = rootView

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attach: Boolean): ListItemRuntimeCheatBinding {
            val view = inflater.inflate(R.layout.list_item_runtime_cheat, parent, attach)
            return ListItemRuntimeCheatBinding(
                view, view.findViewById(R.id.title)!!, view.findViewById(R.id.expand_icon)!!,
                view.findViewById(R.id.name)!!, view.findViewById(R.id.checkbox)!!
            )
        }
    }
}
