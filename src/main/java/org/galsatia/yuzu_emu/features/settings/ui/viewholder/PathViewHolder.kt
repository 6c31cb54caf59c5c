/*
 * Row of every settings item but the header: title, value, an optional icon and switch, and the
 * buttons of the post-processing rows. A click edits the item as its type says: a switch flips,
 * a runnable runs, a shader card expands, a preset applies, and the other types open their
 * dialog through the adapter.
 */
package org.galsatia.yuzu_emu.features.settings.ui.viewholder

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.google.android.material.materialswitch.MaterialSwitch
import club.nordalix.mobile.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.galsatia.yuzu_emu.features.settings.model.AbstractBooleanSetting
import org.galsatia.yuzu_emu.features.settings.model.AbstractLongSetting
import org.galsatia.yuzu_emu.features.settings.model.view.SettingsItem
import org.galsatia.yuzu_emu.features.settings.model.view.StringInputSetting
import org.galsatia.yuzu_emu.features.settings.ui.SettingsAdapter

/**
 * setting is assigned in bind, and onClick and the button listeners receive this holder, so a
 * click is only valid after a bind.
 */
class PathViewHolder(itemView: View, adapter: SettingsAdapter) : SettingViewHolder(itemView, adapter) {
    lateinit var setting: SettingsItem
    private val name = itemView.findViewById<TextView>(R.id.text_setting_name)!!
    private val value = itemView.findViewById<TextView>(R.id.text_setting_value)!!
    private val icon = itemView.findViewById<ImageView>(R.id.icon)!!
    private val switch = itemView.findViewById<MaterialSwitch>(R.id.switch_widget)!!
    private val buttons = itemView.findViewById<LinearLayout>(R.id.buttons)!!

    override fun bind(item: SettingsItem) {
        setting = item
        name.text = item.title
        // The switch state is set only when the setting is a boolean setting. Otherwise isChecked
        // keeps whatever an earlier bind of this recycled holder left.
        val boolean = item.setting as? AbstractBooleanSetting
        switch.visibility = if (item.type == SettingsItem.TYPE_SWITCH) View.VISIBLE else View.GONE
        if (boolean != null) switch.isChecked = boolean.getBoolean(false)
        value.text = when (item.type) {
            // The setting's string value is read as an index into choices. A non-number or
            // out-of-range index shows an empty value. Example: "2" with choices [A, B, C] shows
            // C.
            SettingsItem.TYPE_SINGLE_CHOICE ->
                item.choices.getOrElse(item.setting?.valueAsString?.toIntOrNull() ?: -1) { "" }
            // This cast holds only while every TYPE_STRING_INPUT item is a StringInputSetting.
            SettingsItem.TYPE_STRING_INPUT -> (item as StringInputSetting).current()
            SettingsItem.TYPE_SWITCH, SettingsItem.TYPE_HEADER -> item.description
            // Stored seconds are multiplied into milliseconds and printed in UTC with the root
            // locale, so the text does not change with the device zone. Example: 86400 shows
            // 1970-01-02 00:00.
            SettingsItem.TYPE_DATETIME_SETTING -> SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT)
                .apply { timeZone = TimeZone.getTimeZone("UTC") }
                .format(Date((item.setting as AbstractLongSetting).getLong(false) * 1000))
            else -> item.description.ifEmpty { item.setting?.valueAsString ?: "" }
        }
        // An icon value of 0 means no icon.
        icon.visibility = if (item.icon != 0) View.VISIBLE else View.GONE
        if (item.icon != 0) icon.setImageResource(item.icon)
        // Holders are recycled, so buttons left by a previous item are removed before this item's
        // buttons are added.
        buttons.removeAllViews()
        when (item.type) {
            // The toolbar buttons get listener ids 0 to 3, in the order listed.
            SettingsItem.TYPE_FX_TOOLBAR -> listOf(
                R.string.fx_add_shader, R.string.fx_presets, R.string.fx_save_preset, R.string.fx_clear
            ).forEachIndexed { id, text -> addButton(text, FxToolbarClickListener(this, id)) }
            SettingsItem.TYPE_FX_SHADER_CARD -> {
                addButton(R.string.fx_remove, FxShaderCardClickListener(this, 1))
                addButton(R.string.fx_reset, FxShaderCardClickListener(this, 2))
            }
            SettingsItem.TYPE_FX_PRESET -> addButton(R.string.fx_delete, FxPresetClickListener(this, 1))
        }
    }

    private fun addButton(text: Int, listener: View.OnClickListener) {
        val button = MaterialButton(itemView.context)
        button.setText(text)
        button.setOnClickListener(listener)
        buttons.addView(button)
    }

    /**
     * A switch flips the value read with needsGlobal false and then asks for a full rebuild, not a
     * single-row refresh. Toolbar rows react only through their buttons. Every other type goes to
     * the adapter along with the current adapter position.
     */
    override fun onClick(clicked: View) {
        when (setting.type) {
            SettingsItem.TYPE_SWITCH -> {
                val boolean = setting.setting as AbstractBooleanSetting
                boolean.setBoolean(!boolean.getBoolean(false))
                adapter.settingsViewModel.setReloadListAndNotifyDataset(true)
            }
            SettingsItem.TYPE_RUNNABLE -> setting.action?.invoke()
            // A click on the whole row passes id 0, while the card's own buttons pass 1 and 2.
            SettingsItem.TYPE_FX_SHADER_CARD -> FxShaderCardClickListener(this, 0).onClick(clicked)
            SettingsItem.TYPE_FX_PRESET -> FxPresetClickListener(this, 0).onClick(clicked)
            SettingsItem.TYPE_FX_TOOLBAR -> Unit
            else -> adapter.onItemClick(setting, bindingAdapterPosition)
        }
    }

    /**
     * Returning false leaves long clicks unhandled, so they do nothing on these rows.
     */
    override fun onLongClick(clicked: View): Boolean = false
}
