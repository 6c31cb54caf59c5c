/*
 * Click listener that toggles a RadioGroup list open or closed with a fade-and-slide animation and
 * swaps the toggle button's text and icon to match. The open state lives in a shared
 * Ref.BooleanRef. The closed-state label comes from a shared Ref.IntRef, so the creator can change
 * what the button shows while the list is closed.
 */
package org.galsatia.yuzu_emu.dialogs

import android.view.View
import android.widget.RadioGroup
import club.nordalix.mobile.R
import com.google.android.material.button.MaterialButton
import kotlin.jvm.internal.Ref

class ListToggleClickListener(
    private val isExpanded: Ref.BooleanRef,
    private val list: RadioGroup,
    private val offset: Float,
    private val toggleButton: MaterialButton,
    private val labelRes: Ref.IntRef
) : View.OnClickListener {
    override fun onClick(v: View) {
        isExpanded.element = !isExpanded.element
        if (isExpanded.element) {
            // Opening starts fully transparent and shifted by offset pixels. The view is made
            // VISIBLE before animating, so the 220 ms fade and slide into place can be seen.
            list.alpha = 0f
            list.translationY = offset
            list.visibility = View.VISIBLE
            list.animate()
                .alpha(1f)
                .translationY(0f)
                .setDuration(220L)
                .withEndAction(
                    ListToggleEndAction(
                        list,
                        0
                    )
                )
                .start()
            toggleButton.setText(R.string.post_processing_close_list)
            toggleButton.setIconResource(R.drawable.ic_clear)
        } else {
            // Closing fades out and slides back by offset over a shorter 160 ms. Visibility is not
            // changed here; any change is left to the end action.
            list.animate()
                .alpha(0f)
                .translationY(offset)
                .setDuration(160L)
                .withEndAction(
                    ListToggleEndAction(
                        list,
                        1
                    )
                )
                .start()
            // labelRes is read at click time, so a label id updated after this listener was
            // created is the one used.
            toggleButton.setText(labelRes.element)
            toggleButton.setIconResource(R.drawable.ic_add)
        }
    }
}
