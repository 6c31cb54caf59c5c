/*
 * Shows the presenter's settings items: headers in HeaderViewHolder, every other row in
 * PathViewHolder. Clicks that need a dialog come back here, which opens it under the fragment's
 * child fragment manager.
 */
package org.galsatia.yuzu_emu.features.settings.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.timepicker.MaterialTimePicker
import com.google.android.material.timepicker.TimeFormat
import club.nordalix.mobile.R
import org.galsatia.yuzu_emu.databinding.ListItemSettingsHeaderBinding
import org.galsatia.yuzu_emu.dialogs.CardOrDateTimeClickListener
import org.galsatia.yuzu_emu.features.settings.model.view.DateTimeSetting
import org.galsatia.yuzu_emu.features.settings.model.view.GpuUnswizzleSetting
import org.galsatia.yuzu_emu.features.settings.model.view.SettingsItem
import org.galsatia.yuzu_emu.features.settings.ui.viewholder.HeaderViewHolder
import org.galsatia.yuzu_emu.features.settings.ui.viewholder.PathViewHolder
import org.galsatia.yuzu_emu.features.settings.ui.viewholder.SettingViewHolder

/**
 * Rows come from items and are dispatched by SettingsItem.type; settingsViewModel is handed to the
 * dialogs so they can read the clicked item and report which position changed.
 */
class SettingsAdapter(
    val fragment: Fragment,
    val settingsViewModel: SettingsViewModel
) : RecyclerView.Adapter<SettingViewHolder>() {
    /**
     * Only assigning a new list runs this setter, and it redraws every row through
     * notifyDataSetChanged.
     */
    var items: List<SettingsItem> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun getItemCount() = items.size

    /**
     * The view type is the item's type constant, and only TYPE_HEADER gets a different holder in
     * onCreateViewHolder.
     */
    override fun getItemViewType(position: Int) = items[position].type

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SettingViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == SettingsItem.TYPE_HEADER) {
            HeaderViewHolder(ListItemSettingsHeaderBinding.inflate(inflater, parent, false), this)
        } else {
            PathViewHolder(inflater.inflate(R.layout.list_item_setting, parent, false), this)
        }
    }

    override fun onBindViewHolder(holder: SettingViewHolder, position: Int) = holder.bind(items[position])

    /**
     * The date-time and unswizzle rows have their own dialogs; every other item goes to
     * SettingsDialogFragment with its own type, which there picks between text input, slider and
     * choice list.
     */
    fun onItemClick(item: SettingsItem, position: Int) {
        val manager = fragment.childFragmentManager
        when (item) {
            is DateTimeSetting -> onDateTimeClick(item, position)
            is GpuUnswizzleSetting ->
                GpuUnswizzleDialogFragment.newInstance(settingsViewModel, item, position)
                    .show(manager, GpuUnswizzleDialogFragment.TAG)
            else -> SettingsDialogFragment.newInstance(settingsViewModel, item, item.type, position)
                .show(manager, "SettingsDialogFragment")
        }
    }

    /** Asks for a date, then a time; the time picker's confirmation stores both as seconds. */
    private fun onDateTimeClick(item: DateTimeSetting, position: Int) {
        val seconds = item.setting.getLong(false)
        // Integer division drops the time of day before converting to milliseconds: 90061 s
        // becomes 86400 s, a selection of 86400000 ms, the start of that UTC day.
        val datePicker = MaterialDatePicker.Builder.datePicker()
            .setSelection(seconds / 86400 * 86400 * 1000)
            .setTitleText(item.title)
            .build()
        // Hour and minute come from the same seconds: 90061 / 3600 = 25 and 25 % 24 gives hour 1;
        // 90061 / 60 = 1501 and 1501 % 60 gives minute 1.
        val timePicker = MaterialTimePicker.Builder()
            .setTimeFormat(TimeFormat.CLOCK_24H)
            .setHour(((seconds / 3600) % 24).toInt())
            .setMinute(((seconds / 60) % 60).toInt())
            .setTitleText(item.title)
            .build()
        // The time picker opens only after the date is confirmed, so cancelling the date picker
        // stores nothing.
        datePicker.addOnPositiveButtonClickListener {
            timePicker.show(fragment.childFragmentManager, "TimePicker")
        }
        // The listener gets both pickers to combine the chosen date and time, plus this adapter
        // and position for the row it must refresh.
        timePicker.addOnPositiveButtonClickListener(
            CardOrDateTimeClickListener(datePicker, timePicker, item, this, position)
        )
        datePicker.show(fragment.childFragmentManager, "DatePicker")
    }
}
