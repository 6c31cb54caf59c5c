/*
 * Holds the views of a lobby room card. getRoot is narrowed to MaterialCardView, so callers can
 * change the card's shape without a cast.
 */
package org.galsatia.yuzu_emu.databinding

import android.widget.ImageView
import androidx.viewbinding.ViewBinding
import com.google.android.material.card.MaterialCardView
import com.google.android.material.textview.MaterialTextView

class ItemLobbyRoomBinding(
    val rootView: MaterialCardView,
    val gameName: MaterialTextView,
    val lockIcon: ImageView,
    val playerCount: MaterialTextView,
    val roomName: MaterialTextView,
    val roomOwner: MaterialTextView
) : ViewBinding {
    override fun getRoot(): MaterialCardView = rootView
}
