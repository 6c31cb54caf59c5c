/*
 * Slider listener that turns a user's drag into a setting or post-processing write and updates a
 * text label beside the slider. classId picks one of three bindings, and the untyped subject,
 * handler and display fields are cast back to the types that branch expects. Every branch ignores
 * changes where fromUser is false, so setting slider.value from code never writes anything back.
 */
package org.galsatia.yuzu_emu.dialogs

import android.widget.TextView
import com.google.android.material.slider.Slider
import com.google.android.material.textview.MaterialTextView
import org.galsatia.yuzu_emu.features.settings.model.AbstractIntSetting
import org.galsatia.yuzu_emu.features.settings.model.AbstractSetting
import org.galsatia.yuzu_emu.features.settings.model.AbstractShortSetting
import org.galsatia.yuzu_emu.features.settings.model.FxUniformSliderSetting
import org.galsatia.yuzu_emu.utils.NativePostProcessing

class SliderChangeListener : Slider.OnChangeListener {
    /**
     * Selects the branch in onValueChange. 0 is an int or short setting shown as a percentage, 1
     * is a UniformValueWriter callback with a formatted label, and any other value is
     * an FxUniformSliderSetting.
     */
    private val classId: Int
    private val subject: Any
    private val handler: Any
    private val display: Any

    /**
     * This constructor always fixes classId at 1. The 0 and other branches are built only through
     * the general constructor below.
     */
    constructor(
        updateValue: UniformValueWriter,
        valueLabel: TextView,
        formatValue: QuickSettingsIntCallback
    ) {
        classId = 1
        subject = updateValue
        display = valueLabel
        handler = formatValue
    }

    constructor(setting: AbstractSetting, handler: Any, display: Any, classId: Int) {
        this.classId = classId
        this.subject = setting
        this.handler = handler
        this.display = display
    }

    override fun onValueChange(slider: Slider, value: Float, fromUser: Boolean) {
        when (classId) {
            0 -> {
                val setting = subject as AbstractSetting
                val result = handler as QuickSettings
                val valueLabel = display as TextView
                if (fromUser) {
                    // toInt truncates toward zero, so a slider value of 75.6 is stored as 75 and
                    // the label reads "75%".
                    val intValue = value.toInt()
                    // A setting that is neither short nor int is not written, but settings are
                    // still saved and the label is still updated.
                    if (setting is AbstractShortSetting) {
                        setting.setShort(intValue.toShort())
                    } else if (setting is AbstractIntSetting) {
                        setting.setInt(intValue)
                    }
                    result.saveSettings()
                    valueLabel.text = "$intValue%"
                }
            }
            1 -> {
                val valueLabel = display as TextView
                val setPercentFormatted = handler as QuickSettingsIntCallback
                if (fromUser) {
                    val intValue = value.toInt()
                    (subject as UniformValueWriter).invoke(intValue)
                    valueLabel.text = setPercentFormatted.invoke(intValue) as CharSequence
                }
            }
            else -> {
                val setting = subject as FxUniformSliderSetting
                val result = handler as QuickSettings
                val uniform = display as NativePostProcessing.Uniform
                if (fromUser) {
                    val intValue = value.toInt()
                    // The text view held in expandedCards is rewritten through uniform.describe, so
                    // it reflects the integer just stored.
                    setting.setInt(intValue)
                    (result.expandedCards as MaterialTextView).text = uniform.describe(intValue)
                }
            }
        }
    }
}
