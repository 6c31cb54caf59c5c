/*
 * Click listener carrying five unrelated behaviors selected by classId, each reading its three
 * untyped constructor arguments back as specific types. The behaviors are: expanding or collapsing
 * a radio group with a rotating arrow, selecting a firmware avatar, enabling a runtime cheat from
 * a checkbox, switching a driver release card between a short preview and full notes, and checking
 * or clearing every overlay control in a dialog at once. Each branch acts only on the objects
 * passed in and on state shared with their creator, such as the Ref.BooleanRef or the adapter's
 * selectedPosition.
 */
package org.galsatia.yuzu_emu.dialogs

import android.graphics.Bitmap
import android.text.Html
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.transition.ChangeBounds
import androidx.transition.Fade
import androidx.transition.TransitionManager
import androidx.transition.TransitionSet
import com.google.android.material.checkbox.MaterialCheckBox
import kotlin.jvm.internal.Ref
import org.galsatia.yuzu_emu.NativeLibrary
import org.galsatia.yuzu_emu.adapters.FirmwareAvatarAdapter
import org.galsatia.yuzu_emu.adapters.RuntimeCheatAdapter
import org.galsatia.yuzu_emu.databinding.CardHomeOptionBinding
import org.galsatia.yuzu_emu.features.fetcher.ReleaseAdapter
import org.galsatia.yuzu_emu.fragments.DriverFetcherFragment
import org.galsatia.yuzu_emu.overlay.model.OverlayControlData

class ListClickListener(
    private val owner: Any,
    private val item: Any,
    private val payload: Any,
    private val classId: Int
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (classId) {
            0 -> {
                // The BooleanRef is shared with the code that built the view, so the expanded
                // state persists across clicks and is visible outside this listener.
                val isExpanded = owner as Ref.BooleanRef
                val radioGroup = item as RadioGroup
                val arrowIcon = payload as ImageView
                val expanded = isExpanded.element
                isExpanded.element = !expanded
                if (!expanded) {
                    // Show
                    radioGroup.visibility = View.VISIBLE
                    // The arrow turns to 180 degrees when the group is shown and back to 0 when it
                    // is hidden, each over 200 ms.
                    arrowIcon.animate().rotation(180f).setDuration(200).start()
                } else {
                    // Hide
                    radioGroup.visibility = View.GONE
                    arrowIcon.animate().rotation(0f).setDuration(200).start()
                }
            }
            1 -> {
                val adapter = owner as FirmwareAvatarAdapter
                val holder = item as FirmwareAvatarAdapter.AvatarViewHolder
                val bitmap = payload as Bitmap
                // -1 means nothing was selected before; otherwise the old row is rebound so it
                // loses its selected look.
                val previousSelected = adapter.selectedPosition
                adapter.selectedPosition = holder.bindingAdapterPosition
                if (previousSelected != -1) {
                    adapter.notifyItemChanged(previousSelected)
                }
                // Both the old and new positions are notified, so only those two rows rebind
                // before the callback receives the chosen bitmap.
                adapter.notifyItemChanged(adapter.selectedPosition)
                adapter.onAvatarSelected.invoke(bitmap)
            }
            2 -> {
                val adapter = owner as RuntimeCheatAdapter
                val cheat = item as NativeLibrary.RuntimeCheat
                val row = payload as CardHomeOptionBinding
                // Any checkbox state other than unchecked, including the indeterminate one, counts
                // as enabled.
                val enabled = (row.toggleOrDescription as MaterialCheckBox).checkedState != MaterialCheckBox.STATE_UNCHECKED
                adapter.setEnabled(cheat.id, enabled)
            }
            3 -> {
                val holder = owner as ReleaseAdapter.ReleaseViewHolder
                val body = item as Ref.ObjectRef<String>
                val release = payload as DriverFetcherFragment.Release
                val binding = holder.binding
                val root = binding.rootView as ConstraintLayout
                val textBody = binding.textBody as TextView
                // Fade plus ChangeBounds over 100 ms animates the text swap and the card's size
                // change together. beginDelayedTransition must run before the view changes below
                // so it can capture the starting layout.
                val transition = TransitionSet().apply {
                    addTransition(Fade())
                    addTransition(ChangeBounds())
                }
                transition.setDuration(100L)
                TransitionManager.beginDelayedTransition(root, transition)
                val wasPreview = holder.isPreview
                holder.isPreview = !wasPreview
                // Going into preview mode shows the stored body as compact HTML, cut to three
                // lines with an ellipsis.
                if (!wasPreview) {
                    // Literal backslash-n and backslash-r-backslash-n escape text in the body
                    // becomes real newlines and then <br> tags, because HTML rendering collapses
                    // plain newlines into spaces.
                    val processedText = body.element.replace("\\r\\n", "\n").replace("\\n", "\n")
                    textBody.text = Html.fromHtml(processedText.replace("\n", "<br>"), Html.FROM_HTML_MODE_COMPACT)
                    textBody.maxLines = 3
                    textBody.ellipsize = TextUtils.TruncateAt.END
                } else {
                    // Leaving preview turns each escape into a blank line so the parser sees
                    // separate paragraphs. The release body is then rendered to HTML and shown
                    // with no line limit.
                    val bodyText = release.body.replace("\\r\\n", "\n\n").replace("\\n", "\n\n")
                    try {
                        val document = holder.markdownParser.parse(bodyText)
                        val html = holder.htmlRenderer.render(document)
                        textBody.text = Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        textBody.text = bodyText
                    }
                    textBody.maxLines = Integer.MAX_VALUE
                    textBody.ellipsize = null
                }
            }
            else -> {
                val checkedItems = owner as BooleanArray
                val overlays = item as Array<OverlayControlData>
                val dialog = payload as AlertDialog
                // The new state is the opposite of the first entry's: one click checks all if the
                // first entry was unchecked and clears all if it was checked, so [true, false,
                // true] becomes all false. checkedItems must be non-empty and at least as long as
                // overlays.
                val checked = !checkedItems[0]
                for ((idx, overlay) in overlays.withIndex()) {
                    checkedItems[idx] = checked
                    // The array, the dialog's list rows and each overlay's enabled flag are
                    // updated together so the three stay in step.
                    dialog.listView.setItemChecked(idx, checked)
                    overlays[idx].enabled = checked
                }
            }
        }
    }
}
