/*
 * Holds the views of the list_item_controller_theme_control layout, each found by id once at
 * inflation. inflate() inflates the layout with the given parent and attach flag. It casts the
 * result to the LinearLayout root and fetches five children. The binding then exposes them as
 * fields, and getRoot() returns the root.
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
import com.google.android.material.materialswitch.MaterialSwitch

class ListItemControllerThemeControlBinding(
    val rootView: LinearLayout,
    val afterLabel: TextView,
    val hapticFeedbackSwitch: MaterialSwitch,
    val reorderedShortcutFrom: ImageView,
    val subtitle: TextView,
    val title: TextView
) : ViewBinding {
    override fun getRoot(): View = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attach: Boolean): ListItemControllerThemeControlBinding {
            // parent may be null. It is passed through to the inflater together with attach.
            val view = inflater.inflate(R.layout.list_item_controller_theme_control, parent, attach)
            // The !! makes a missing id fail here with a NullPointerException, not later on use.
            // The cast throws if the inflated view is not a LinearLayout.
            return ListItemControllerThemeControlBinding(
                view as LinearLayout, view.findViewById(R.id.after_label)!!, view.findViewById(R.id.haptic_feedback_switch)!!,
                view.findViewById(R.id.reordered_shortcut_from)!!, view.findViewById(R.id.subtitle)!!, view.findViewById(R.id.title)!!
            )
        }
    }
}
