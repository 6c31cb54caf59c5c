package org.galsatia.yuzu_emu.databinding

import android.view.View
import androidx.viewbinding.ViewBinding

/**
 * Views of a card row. For a home option: url is the
 * card, method the description, headers the detail, body the icon and tags the title. For an add-on
 * row: method is the switch, headers the title and body the version.
 */
class CardHomeOptionBinding(
    val url: View,
    val method: View,
    val headers: View,
    val body: View,
    val tags: View?,
    val classId: Int
) : ViewBinding {
    override fun getRoot(): View = url
}
