package org.galsatia.yuzu_emu.databinding

import android.view.View
import androidx.viewbinding.ViewBinding

/**
 * Views of a card row. For a home option: rootView is the card, toggleOrDescription the
 * description, titleOrDetail the detail, versionOrIcon the icon and title the title. For an add-on
 * row: toggleOrDescription is the switch, titleOrDetail the title and versionOrIcon the version.
 */
class CardHomeOptionBinding(
    val rootView: View,
    val toggleOrDescription: View,
    val titleOrDetail: View,
    val versionOrIcon: View,
    val title: View?,
    val classId: Int
) : ViewBinding {
    override fun getRoot(): View = rootView
}
