/*
 * Holds the views of an installable card, passed in by the code that builds it. Nothing is
 * inflated here.
 */
package org.galsatia.yuzu_emu.databinding

import android.view.View
import android.widget.Button
import android.widget.ImageView
import androidx.viewbinding.ViewBinding
import com.google.android.material.card.MaterialCardView
import com.google.android.material.textview.MaterialTextView

/** Views of card_installable_icon. */
class CardInstallableIconBinding(
    val rootView: MaterialCardView,
    val buttonExport: Button,
    val buttonInstall: Button,
    val description: MaterialTextView,
    val icon: ImageView,
    val title: MaterialTextView,
    val classId: Int
) : ViewBinding {
    /**
     * getRoot gives the card. classId is kept only as a field.
     */
    override fun getRoot(): View = rootView
}
