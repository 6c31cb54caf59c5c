/*
 * Shows the add-on rows of a game. The adapter takes its rows once, from patchList.value, when it
 * is built. Each row inflates list_item_addon and wraps its switch, title and version in a
 * CardHomeOptionBinding. AddonViewHolder is shared with other lists and uses rowKind to choose
 * which binding and model type to cast to, so the binding and models must match the kind it was
 * built with. HomeSetting is the model of the home option cards bound by the last branch.
 */
package org.galsatia.yuzu_emu.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import androidx.viewbinding.ViewBinding
import club.nordalix.mobile.R
import org.galsatia.yuzu_emu.databinding.CardHomeOptionBinding
import org.galsatia.yuzu_emu.databinding.ItemReleaseBinding
import org.galsatia.yuzu_emu.dialogs.SwitchCheckedChangeListener
import org.galsatia.yuzu_emu.model.AddonViewModel
import org.galsatia.yuzu_emu.model.Patch
import org.galsatia.yuzu_emu.model.SubmenuProperty
import org.galsatia.yuzu_emu.viewholder.AbstractViewHolder

/** Lists the add-ons of addonViewModel, each with a switch that enables it. */
class AddonAdapter(val addonViewModel: AddonViewModel) :
    ListAdapter<Any?, AddonAdapter.AddonViewHolder>(addonViewModel.patchList.value) {

    /**
     * viewType is ignored, so every row this adapter creates is an add-on row of kind 0.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AddonViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_addon, parent, false)
        // The argument order maps the switch to toggleOrDescription, the title to titleOrDetail
        // and the version to versionOrIcon. title is null because the add-on branch never reads
        // it.
        val binding = CardHomeOptionBinding(
            view, view.findViewById<View>(R.id.addon_switch)!!, view.findViewById<View>(R.id.title)!!, view.findViewById<View>(R.id.version)!!, null, 0
        )
        return AddonViewHolder(this, binding, 0)
    }

    /** rowKind 0: add-on row, 4: game property submenu, 5: home option card. */
    class AddonViewHolder(private val owner: Any, private val binding: ViewBinding, private val rowKind: Int) :
        AbstractViewHolder<Any?>(binding) {
        override fun bind(model: Any?) {
            when (rowKind) {
                0 -> {
                    // A model that is not a Patch throws ClassCastException here. So does a
                    // binding of the wrong type, in each branch.
                    val patch = model as Patch
                    val b = binding as CardHomeOptionBinding
                    (b.titleOrDetail as TextView).text = patch.name
                    (b.versionOrIcon as TextView).text = patch.version
                    val switch = b.toggleOrDescription as CompoundButton
                    // The listener is cleared before isChecked is set. Otherwise, on a recycled
                    // row, the change would fire the previous patch's listener and flip that
                    // patch.
                    switch.setOnCheckedChangeListener(null)
                    switch.isChecked = patch.isEnabled
                    // The new listener gets this row's patch, 1, and the adapter as owner.
                    switch.setOnCheckedChangeListener(SwitchCheckedChangeListener(patch, 1, owner))
                }
                4 -> {
                    val property = model as SubmenuProperty
                    val b = binding as ItemReleaseBinding
                    val context = b.rootView.context
                    b.textReleaseName.text = context.getString(property.titleId)
                    b.textBody.text = context.getString(property.descriptionId)
                    // Property rows use only the name, body and icon of the release layout, so the
                    // badge and the downloads toggle are hidden.
                    b.badgeLatest.visibility = View.GONE
                    b.buttonToggleDownloads.visibility = View.GONE
                    b.imageDownloadsArrow.setImageResource(property.iconId)
                    b.rootView.setOnClickListener { property.action() }
                }
                else -> {
                    val option = model as HomeSetting
                    val b = binding as CardHomeOptionBinding
                    val context = b.rootView.context
                    (b.title as TextView).text = context.getString(option.titleId)
                    (b.toggleOrDescription as TextView).text = context.getString(option.descriptionId)
                    (b.titleOrDetail as TextView).text = option.details
                    // details defaults to "", so an option without details hides the detail line
                    // instead of leaving a blank gap.
                    b.titleOrDetail.visibility = if (option.details.isEmpty()) View.GONE else View.VISIBLE
                    (b.versionOrIcon as ImageView).setImageResource(option.iconId)
                    b.rootView.setOnClickListener { option.onClick() }
                }
            }
        }
    }
}

/** A card of the home options list. */
data class HomeSetting(
    val titleId: Int,
    val descriptionId: Int,
    val iconId: Int,
    val onClick: () -> Unit,
    val details: String = ""
)
