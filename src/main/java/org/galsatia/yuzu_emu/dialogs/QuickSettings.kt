/*
 * The quick-settings panel of the emulation drawer. matcher is the EmulationFragment that hosts it
 * and groupValues_ the set of expanded card positions. build fills a container with the graphics
 * profile list, the frame-generation controls, the overlay opacity slider and the switches, wired
 * to the listeners of this package; each change is saved through saveSettings.
 */
package org.galsatia.yuzu_emu.dialogs

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.core.view.isVisible
import club.nordalix.SwitchGraficos
import club.nordalix.mobile.R
import com.google.android.material.button.MaterialButton
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.slider.Slider
import kotlin.jvm.internal.Ref
import org.galsatia.yuzu_emu.features.settings.model.BooleanSetting
import org.galsatia.yuzu_emu.features.settings.model.IntSetting
import org.galsatia.yuzu_emu.utils.NativeConfig
import org.galsatia.yuzu_emu.utils.NativePostProcessing

typealias QuickSettingsIntCallback = (Int) -> Any

class QuickSettings(val matcher: Any, val groupValues_: Any) {

    fun saveSettings() {
        if (NativeConfig.isPerGameConfigLoaded()) NativeConfig.savePerGameConfig() else NativeConfig.saveGlobalConfig()
    }

    fun build(container: ViewGroup) {
        addProfiles(container)
        addFrameGen(container)
        addOpacity(container)
        addSwitch(container, R.string.use_docked_mode, BooleanSetting.USE_DOCKED_MODE.getBoolean(false),
            QuickSettingsExternalSyntheticLambda7(BooleanSetting.USE_DOCKED_MODE, 2, this))
        addSwitch(container, R.string.post_processing, NativePostProcessing.isEnabled(),
            QuickSettingsExternalSyntheticLambda7({ on: Boolean -> QuickSettingsAddPresetBand11(on, 0).invoke(); Unit }, this))
    }

    private fun addProfiles(parent: ViewGroup) {
        val ctx = parent.context
        val list = RadioGroup(ctx).apply { visibility = View.GONE }
        for (perfil in 0..3) {
            list.addView(RadioButton(ctx).apply {
                text = ctx.getString(R.string.graphics_profile_n, perfil)
                setOnCheckedChangeListener(QuickSettingsExternalSyntheticLambda13({ p: Int -> SwitchGraficos.aplicar(p) }, perfil))
            })
        }
        val label = Ref.IntRef().apply { element = R.string.graphics_profile }
        val toggle = MaterialButton(ctx).apply { setText(label.element); setIconResource(R.drawable.ic_add) }
        toggle.setOnClickListener(QuickSettingsExternalSyntheticLambda15(Ref.BooleanRef(), list, 24f, toggle, label))
        parent.addView(toggle)
        parent.addView(list)
    }

    private fun addFrameGen(parent: ViewGroup) {
        val ctx = parent.context
        val multipliers = intArrayOf(2, 3, 4)
        val targetRates = intArrayOf(0, 60, 120)
        val flowScales = intArrayOf(50, 75, 100)
        val toggle = MaterialButton(ctx)
        val choices = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        val flowRow = row(ctx)
        val flowLabel = TextView(ctx)
        val multiplierButtons = ArrayList<View>()
        val rateButtons = ArrayList<View>()
        val flowButtons = ArrayList<View>()
        val rows = listOf(multiplierButtons to multipliers, rateButtons to targetRates, flowButtons to flowScales)
        rows.forEachIndexed { classId, (buttons, values) ->
            val row = if (classId == 2) flowRow else row(ctx).also { choices.addView(it) }
            values.forEachIndexed { index, value ->
                val others = rows.filterIndexed { i, _ -> i != classId }.map { it.second }
                buttons.add(MaterialButton(ctx).apply {
                    text = if (classId == 0) "${value}x" else if (classId == 1) "$value" else "$value%"
                    setOnClickListener(QuickSettingsExternalSyntheticLambda3(values, index, this@QuickSettings, toggle,
                        multiplierButtons, choices, rateButtons, flowRow, flowLabel, flowButtons, others[0], others[1], classId))
                    row.addView(this)
                })
            }
        }
        flowRow.addView(MaterialButton(ctx).apply {
            setText(R.string.frame_generation_flow_auto)
            setOnClickListener(QuickSettingsExternalSyntheticLambda2(this@QuickSettings, toggle, multiplierButtons, choices,
                rateButtons, flowRow, flowLabel, flowButtons, multipliers, targetRates, flowScales))
        })
        toggle.setOnClickListener(QuickSettingsExternalSyntheticLambda2(multipliers, this, toggle, multiplierButtons, choices,
            rateButtons, flowRow, flowLabel, flowButtons, targetRates, flowScales))
        parent.addView(toggle)
        parent.addView(choices)
        parent.addView(flowLabel)
        parent.addView(flowRow)
        `addFrameGen$refresh`(toggle, multiplierButtons, choices, rateButtons, flowRow, flowLabel, flowButtons,
            multipliers, targetRates, flowScales)
    }

    private fun addOpacity(parent: ViewGroup) {
        val ctx = parent.context
        val value = IntSetting.OVERLAY_OPACITY.getInt(false).coerceIn(0, 100)
        val label = TextView(ctx).apply { text = "$value%" }
        val slider = Slider(ctx).apply {
            valueFrom = 0f
            valueTo = 100f
            stepSize = 1f
            this.value = value.toFloat()
            contentDescription = ctx.getString(R.string.overlay_opacity)
            addOnChangeListener(QuickSettingsExternalSyntheticLambda0(IntSetting.OVERLAY_OPACITY, this@QuickSettings, label, 0))
            setOnTouchListener(QuickSettingsExternalSyntheticLambda1(0, this@QuickSettings))
        }
        parent.addView(TextView(ctx).apply { setText(R.string.overlay_opacity) })
        parent.addView(slider)
        parent.addView(label)
    }

    private fun addSwitch(parent: ViewGroup, text: Int, checked: Boolean, listener: QuickSettingsExternalSyntheticLambda7) {
        parent.addView(MaterialSwitch(parent.context).apply {
            setText(text)
            isChecked = checked
            setOnCheckedChangeListener(listener)
        })
    }

    private fun row(ctx: Context) = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }

    companion object {
        /** Shows the frame-generation state: the toggle's text, the choices while it is on, and the chosen values. */
        @JvmStatic
        fun `addFrameGen$refresh`(
            textView: TextView, valueViews: ArrayList<*>, container: ViewGroup,
            percentageViews: ArrayList<*>, percentageContainer: ViewGroup,
            percentageLabel: TextView, labelViews: ArrayList<*>,
            multipliers: IntArray, targetRates: IntArray, flowScales: IntArray
        ) {
            val on = BooleanSetting.RENDERER_FRAME_GEN.getBoolean(false)
            val auto = BooleanSetting.RENDERER_FRAME_GEN_FLOW_SCALE_AUTO.getBoolean(false)
            val flowScale = IntSetting.RENDERER_FRAME_GEN_FLOW_SCALE.getInt(false)
            textView.setText(if (on) R.string.frame_generation_on else R.string.frame_generation_off)
            container.isVisible = on
            percentageContainer.isVisible = on
            percentageLabel.isVisible = on
            percentageLabel.text = if (auto) textView.context.getString(R.string.frame_generation_flow_auto) else "$flowScale%"
            valueViews.forEachIndexed { i, v -> (v as View).isSelected = multipliers[i] == IntSetting.RENDERER_FRAME_GEN_MULTIPLIER.getInt(false) }
            percentageViews.forEachIndexed { i, v -> (v as View).isSelected = targetRates[i] == IntSetting.RENDERER_FRAME_GEN_TARGET_RATE.getInt(false) }
            labelViews.forEachIndexed { i, v -> (v as View).isSelected = !auto && flowScales[i] == flowScale }
        }
    }
}
