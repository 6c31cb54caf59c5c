/*
 * Binds item_release, a card with name, body, badge, downloads toggle, arrow and downloads
 * container under a ConstraintLayout root.
 */
package org.galsatia.yuzu_emu.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewbinding.ViewBinding
import club.nordalix.mobile.R

class ItemReleaseBinding(
    val rootView: ConstraintLayout,
    val badgeLatest: TextView,
    val buttonToggleDownloads: TextView,
    val containerDownloads: LinearLayout,
    val imageDownloadsArrow: ImageView,
    val textBody: TextView,
    val textReleaseName: TextView
) : ViewBinding {
    override fun getRoot(): View = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?): ItemReleaseBinding {
            // The view is never attached. parent only supplies layout params, and the caller adds
            // the root itself, as a RecyclerView requires.
            val view = inflater.inflate(R.layout.item_release, parent, false)
            // Each !! makes a missing id fail during inflation instead of later, in a bind.
            return ItemReleaseBinding(
                view as ConstraintLayout, view.findViewById<TextView>(R.id.badge_latest)!!, view.findViewById<TextView>(R.id.button_toggle_downloads)!!,
                view.findViewById<LinearLayout>(R.id.container_downloads)!!, view.findViewById<ImageView>(R.id.image_downloads_arrow)!!,
                view.findViewById<TextView>(R.id.text_body)!!, view.findViewById<TextView>(R.id.text_release_name)!!
            )
        }
    }
}
