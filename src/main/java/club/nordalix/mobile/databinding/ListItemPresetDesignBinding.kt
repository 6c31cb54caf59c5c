/*
 * Binds list_item_preset_design. inflate casts the layout's root to LinearLayout and looks up the
 * name text and the preset preview by id. The !! checks make a missing id fail at once. The
 * caller's parent and attach flag go straight to the inflater.
 */
package club.nordalix.mobile.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import club.nordalix.mobile.R
import org.galsatia.yuzu_emu.overlay.OverlayPresetPreviewView

class ListItemPresetDesignBinding(
    val rootView: LinearLayout,
    val presetName: TextView,
    val presetPreview: OverlayPresetPreviewView
) : ViewBinding {
    override fun getRoot(): View = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attach: Boolean): ListItemPresetDesignBinding {
            val view = inflater.inflate(R.layout.list_item_preset_design, parent, attach)
            return ListItemPresetDesignBinding(
                view as LinearLayout, view.findViewById(R.id.preset_name)!!, view.findViewById(R.id.preset_preview)!!
            )
        }
    }
}
