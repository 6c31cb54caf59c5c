/*
 * Click listener with two roles chosen by classId. Role 0 expands or collapses a card and records
 * its position in a shared set of expanded positions. Role 1 combines the date and time chosen in
 * Material pickers into a seconds value for the custom_rtc config key. The private constructor is
 * reached only through the two public ones, which fix classId and how the arguments map onto the
 * fields.
 */
package org.galsatia.yuzu_emu.dialogs

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.timepicker.MaterialTimePicker
import kotlin.jvm.internal.Ref
import org.galsatia.yuzu_emu.features.settings.model.AbstractLongSetting
import org.galsatia.yuzu_emu.features.settings.model.view.DateTimeSetting
import org.galsatia.yuzu_emu.features.settings.ui.SettingsAdapter
import org.galsatia.yuzu_emu.utils.NativeConfig

class CardOrDateTimeClickListener private constructor(
    private val subject: Any,
    private val owner: Any,
    private val position: Int,
    private val payload: Any,
    private val target: Any,
    private val classId: Int
) : View.OnClickListener {

    constructor(expanded: Ref.BooleanRef, quickSettings: QuickSettings, position: Int, body: ViewGroup, chevron: ImageView) : this(expanded, quickSettings, position, body, chevron, 0)

    constructor(datePicker: MaterialDatePicker<*>, timePicker: MaterialTimePicker, dateTimeSetting: DateTimeSetting, adapter: SettingsAdapter, position: Int) : this(datePicker, timePicker, position, dateTimeSetting, adapter, 1)

    override fun onClick(v: View) {
        if (classId != 0) {
            val datePicker = subject as MaterialDatePicker<Long>
            val timePicker = owner as MaterialTimePicker
            val dateTimeSetting = payload as DateTimeSetting
            val adapter = target as SettingsAdapter
            // The date picker's selection is milliseconds since the epoch, so dividing by 1000
            // gives seconds, and !! throws if no date is selected. Hour and minute are added as
            // seconds: a selection of 86_400_000 at 13:30 gives 86_400 + 46_800 + 1_800 = 135_000.
            val date = datePicker.selection!! / 1000
            val hour = (timePicker.hour % 24) * 60L * 60
            val minute = timePicker.minute * 60L
            val newTime = date + hour + minute
            val prevTime = NativeConfig.getLong("custom_rtc", false)
            // The config is written and the row refreshed only when the value actually changes.
            if (prevTime != newTime) {
                adapter.notifyItemChanged(position)

                val setting = dateTimeSetting.setting as AbstractLongSetting
                // setGlobal(false) is called on the key before the write only when a per-game
                // config is loaded; with just the global config, the value is written directly.
                if (NativeConfig.isPerGameConfigLoaded()) {
                    NativeConfig.setGlobal("custom_rtc", false)
                }
                NativeConfig.setLong("custom_rtc", newTime)
            }
        } else {
            val expanded = subject as Ref.BooleanRef
            val quickSettings = owner as QuickSettings
            val body = payload as ViewGroup
            val chevron = target as ImageView
            // The BooleanRef and the set are updated together, so the set holds every position
            // whose card is currently expanded. A LinkedHashSet ignores duplicate adds.
            expanded.element = !expanded.element
            val expandedCards = (quickSettings.expandedCards as LinkedHashSet<Int>)
            if (expanded.element) {
                expandedCards.add(position)
                body.visibility = View.VISIBLE
                chevron.animate().rotation(180f).setDuration(200).start()
            } else {
                expandedCards.remove(position)
                body.visibility = View.GONE
                chevron.animate().rotation(0f).setDuration(200).start()
            }
        }
    }
}
