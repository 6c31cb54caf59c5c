/*
 * Shows a settings section header whose only behavior is displaying the item's title. The init
 * block removes the row click listener, onClick does nothing, and onLongClick returns true, so a
 * long press is consumed with no action.
 */
package org.galsatia.yuzu_emu.features.settings.ui.viewholder

import android.view.View
import org.galsatia.yuzu_emu.databinding.ListItemSettingsHeaderBinding
import org.galsatia.yuzu_emu.features.settings.model.view.SettingsItem
import org.galsatia.yuzu_emu.features.settings.ui.SettingsAdapter

class HeaderViewHolder(
    val binding: ListItemSettingsHeaderBinding,
    adapter: SettingsAdapter
) : SettingViewHolder(binding.rootView, adapter) {
    init {
        itemView.setOnClickListener(null)
    }

    override fun bind(item: SettingsItem) {
        binding.title.text = item.title
    }

    override fun onClick(clicked: View) = Unit
    override fun onLongClick(clicked: View) = true
}
