/*
 * The quick-settings panel of the emulation drawer. fragment is the EmulationFragment that hosts it
 * and expandedCards the set of expanded card positions. build fills a container with cards, each
 * opened and closed by its header: graphics (profiles, resolution, docked mode), frame generation,
 * overlay (opacity, scale, shown controls, side panels) and post-processing (switch, presets,
 * uniform sliders of the chain), wired to the listeners of this package; each change is saved
 * through saveSettings. A rebuild keeps the expanded cards open.
 */
package org.galsatia.yuzu_emu.dialogs

import android.content.Context
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import club.nordalix.Laterais
import club.nordalix.SwitchGraficos
import club.nordalix.mobile.R
import com.google.android.material.button.MaterialButton
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.slider.Slider
import kotlin.jvm.internal.Ref
import org.galsatia.yuzu_emu.features.settings.model.BooleanSetting
import org.galsatia.yuzu_emu.features.settings.model.FxUniformSliderSetting
import org.galsatia.yuzu_emu.features.settings.model.IntSetting
import org.galsatia.yuzu_emu.overlay.OverlayPresetThumbnailCache
import org.galsatia.yuzu_emu.utils.NativeConfig
import org.galsatia.yuzu_emu.utils.NativePostProcessing

/**
 * A function type that takes an Int and returns Any, so any lambda taking an Int fits.
 */
typealias QuickSettingsIntCallback = (Int) -> Any

/**
 * Both constructor values are typed Any. addCard casts expandedCards to a Set and looks up card
 * positions 0 to 3 in it, so it must be a Set of those positions.
 */
class QuickSettings(val fragment: Any, val expandedCards: Any) {

    /**
     * Writes to the per-game config when one is loaded and to the global config otherwise. A
     * change made while a game has its own settings therefore stays with that game.
     */
    fun saveSettings() {
        if (NativeConfig.isPerGameConfigLoaded()) NativeConfig.savePerGameConfig() else NativeConfig.saveGlobalConfig()
    }

    fun build(container: ViewGroup) {
        // The container is cleared first, so a rebuild, such as the one a chosen preset triggers,
        // replaces the cards instead of adding a second set.
        container.removeAllViews()
        // Card positions 0 to 3 are the keys addCard looks up in expandedCards. Changing their
        // order would open the wrong cards after a rebuild.
        val graphics = addCard(container, 0, R.string.graphics)
        addProfiles(graphics)
        // Only the values 1, 2 and 3 are offered. A saved value outside them leaves no choice
        // checked.
        addChoice(graphics, R.string.resolution_n, IntSetting.RENDERER_RESOLUTION, intArrayOf(1, 2, 3))
        // The switch starts from the saved docked mode. Its listener is given the setting, 2 and
        // this panel.
        addSwitch(graphics, R.string.use_docked_mode, BooleanSetting.USE_DOCKED_MODE.getBoolean(false),
            SwitchCheckedChangeListener(BooleanSetting.USE_DOCKED_MODE, 2, this))
        addFrameGen(addCard(container, 1, R.string.frame_generation))
        val overlay = addCard(container, 2, R.string.overlay)
        addOpacity(overlay)
        addScale(overlay)
        addOverlayControls(overlay)
        addSidePanels(overlay)
        val effects = addCard(container, 3, R.string.post_processing_effects)
        // The switch starts from the native post-processing state. Each toggle runs
        // PostProcessingToggle with the new state.
        addSwitch(effects, R.string.post_processing, NativePostProcessing.isEnabled(),
            SwitchCheckedChangeListener({ on: Boolean -> PostProcessingToggle(on, 0).invoke(); Unit }, this))
        // The whole container is passed along so that choosing a preset can rebuild every card.
        addPresets(effects, container)
        addUniformSliders(effects)
    }

    /** A card: its header opens and closes the returned body and records it in expandedCards. */
    private fun addCard(parent: ViewGroup, position: Int, title: Int): ViewGroup {
        val ctx = parent.context
        // A BooleanRef is used so the header's click listener flips the same value the card was
        // built with. Starting from expandedCards is what keeps a card open across build.
        val expanded = Ref.BooleanRef().apply { element = position in (expandedCards as Set<*>) }
        val body = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        val chevron = addHeader(parent, TextView(ctx).apply { setText(title) }, body, expanded.element)
        (chevron.parent as View).setOnClickListener(CardOrDateTimeClickListener(expanded, this, position, body, chevron))
        return body
    }

    /** Adds a row of label and arrow, then body, shown and turned to match open; gives the arrow. */
    private fun addHeader(parent: ViewGroup, label: TextView, body: View, open: Boolean): ImageView {
        // An open card turns the arrow 180 degrees and a closed one leaves it at 0, so the arrow
        // matches the body on the first draw.
        val arrow = ImageView(parent.context).apply { setImageResource(R.drawable.ic_expand); rotation = if (open) 180f else 0f }
        body.isVisible = open
        // The header row is added before the body, so the body always sits just below it.
        parent.addView(row(parent.context).apply { addView(label); addView(arrow) })
        parent.addView(body)
        return arrow
    }

    /** A choice group under a header that shows the chosen value; each choice writes values[i] to setting. */
    private fun addChoice(parent: ViewGroup, labelRes: Int, setting: IntSetting, values: IntArray) {
        val ctx = parent.context
        // The header shows the saved value through the format string, for example resolution_n
        // with 2.
        val label = TextView(ctx).apply { text = ctx.getString(labelRes, setting.getInt(false)) }
        val group = RadioGroup(ctx)
        values.forEachIndexed { index, value ->
            RadioButton(ctx).apply {
                group.addView(this)
                text = "$value"
                // Only the button whose value equals the saved value starts checked.
                isChecked = value == setting.getInt(false)
                // Each listener gets the header text for its own value, ready to show when that
                // choice is picked.
                setOnCheckedChangeListener(IntSettingChoiceListener(setting, values, index, this@QuickSettings,
                    label, ctx.getString(labelRes, value), null))
            }
        }
        // The group starts closed whatever is chosen, and the new BooleanRef starts false to
        // match.
        val arrow = addHeader(parent, label, group, false)
        (arrow.parent as View).setOnClickListener(ListClickListener(Ref.BooleanRef(), group, arrow, 0))
    }

    private fun addProfiles(parent: ViewGroup) {
        val ctx = parent.context
        // The profile list starts hidden, and the button added below opens it.
        val list = RadioGroup(ctx).apply { visibility = View.GONE }
        for (perfil in 0..3) {
            list.addView(RadioButton(ctx).apply {
                text = ctx.getString(R.string.graphics_profile_n, perfil)
                // Each profile button calls SwitchGraficos.aplicar with its index, 0 to 3. No
                // button starts checked.
                setOnCheckedChangeListener(ChoiceCallbackListener({ p: Int -> SwitchGraficos.aplicar(p) }, perfil))
            })
        }
        // An IntRef holds the button's text resource, so the toggle listener can swap it.
        val label = Ref.IntRef().apply { element = R.string.graphics_profile }
        val toggle = MaterialButton(ctx).apply { setText(label.element); setIconResource(R.drawable.ic_add) }
        toggle.setOnClickListener(ListToggleClickListener(Ref.BooleanRef(), list, 24f, toggle, label))
        parent.addView(toggle)
        parent.addView(list)
    }

    private fun addFrameGen(parent: ViewGroup) {
        val ctx = parent.context
        // The three value sets line up with rows 0, 1 and 2 below: multipliers, target rates and
        // flow scales.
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
        // A row's index is also the classId its buttons pass on, so each listener is told which of
        // the three rows it belongs to.
        val rows = listOf(multiplierButtons to multipliers, rateButtons to targetRates, flowButtons to flowScales)
        rows.forEachIndexed { classId, (buttons, values) ->
            val row = if (classId == 2) flowRow else row(ctx).also { choices.addView(it) }
            values.forEachIndexed { index, value ->
                val others = rows.filterIndexed { i, _ -> i != classId }.map { it.second }
                buttons.add(MaterialButton(ctx).apply {
                    // The labels read 2x, 3x and 4x; then 0, 60 and 120; then 50%, 75% and 100%.
                    text = if (classId == 0) "${value}x" else if (classId == 1) "$value" else "$value%"
                    // Every listener gets all the views and lists, so it can write its choice and
                    // redraw the whole card.
                    setOnClickListener(FrameGenChoiceClickListener(values, index, this@QuickSettings, toggle,
                        multiplierButtons, choices, rateButtons, flowRow, flowLabel, flowButtons, others[0], others[1], classId))
                    row.addView(this)
                })
            }
        }
        // The auto button goes last in flowRow but is not in flowButtons, so refreshFrameGen never
        // marks it selected. The flow label shows auto instead.
        flowRow.addView(MaterialButton(ctx).apply {
            setText(R.string.frame_generation_flow_auto)
            setOnClickListener(SettingsButtonClickListener(this@QuickSettings, toggle, multiplierButtons, choices,
                rateButtons, flowRow, flowLabel, flowButtons, multipliers, targetRates, flowScales))
        })
        // The toggle uses the same listener class as the auto button, built with a different
        // argument list.
        toggle.setOnClickListener(SettingsButtonClickListener(multipliers, this, toggle, multiplierButtons, choices,
            rateButtons, flowRow, flowLabel, flowButtons, targetRates, flowScales))
        // The views are added in the order toggle, choices, flow label, flow row, so the flow
        // controls sit below the other two rows.
        parent.addView(toggle)
        parent.addView(choices)
        parent.addView(flowLabel)
        parent.addView(flowRow)
        // A first refresh makes the card match the saved settings before any tap.
        refreshFrameGen(toggle, multiplierButtons, choices, rateButtons, flowRow, flowLabel, flowButtons,
            multipliers, targetRates, flowScales)
    }

    private fun addOpacity(parent: ViewGroup) {
        val ctx = parent.context
        // The value is clamped to 0 to 100, so the label shows the same value the slider will
        // hold.
        val value = IntSetting.OVERLAY_OPACITY.getInt(false).coerceIn(0, 100)
        val label = TextView(ctx).apply { text = "$value%" }
        addSlider(parent, ctx.getString(R.string.overlay_opacity), 100, value, label).apply {
            // The change listener is given the opacity setting, this panel, the label and 0. The
            // touch listener is given 0 and this panel.
            addOnChangeListener(SliderChangeListener(IntSetting.OVERLAY_OPACITY, this@QuickSettings, label, 0))
            setOnTouchListener(QuickSettingsTouchListener(0, this@QuickSettings))
        }
    }

    /** Slider for the overlay scale, written when the finger lifts. */
    private fun addScale(parent: ViewGroup) {
        val ctx = parent.context
        val label = TextView(ctx).apply { text = "${IntSetting.OVERLAY_SCALE.getInt(false)}%" }
        val slider = addSlider(parent, ctx.getString(R.string.overlay_scale), 100, IntSetting.OVERLAY_SCALE.getInt(false), label)
        // The callback gets the slider's whole value when the finger lifts. The label changes only
        // there, not during a drag.
        slider.setOnTouchListener(SliderCommitTouchListener(this, Ref.FloatRef(), slider) { scale: Int ->
            IntSetting.OVERLAY_SCALE.setInt(scale)
            saveSettings()
            label.text = "$scale%"
        })
    }

    /** Adds a titled slider of whole steps from 0 to max, at value, and its value label under it. */
    private fun addSlider(parent: ViewGroup, title: String, max: Int, value: Int, label: TextView): Slider {
        val slider = Slider(parent.context).apply {
            valueFrom = 0f
            valueTo = max.toFloat()
            stepSize = 1f
            // The value is clamped because a Material Slider rejects a value outside valueFrom to
            // valueTo. With steps of 1, any int in range also fits the step.
            this.value = value.coerceIn(0, max).toFloat()
            contentDescription = title
        }
        // The title, slider and value label are stacked one under another.
        parent.addView(TextView(parent.context).apply { text = title })
        parent.addView(slider)
        parent.addView(label)
        return slider
    }

    /** A button opening the list of on-screen controls to show, with "check all"; OK stores them. */
    private fun addOverlayControls(parent: ViewGroup) {
        parent.addView(MaterialButton(parent.context).apply {
            setText(R.string.overlay_controls)
            setOnClickListener {
                // Each control is copied, so ticks in the dialog change only these copies. Cancel
                // leaves the stored data as it was.
                val overlays = OverlayPresetThumbnailCache.snapshotControlData().map { it.copy() }.toTypedArray()
                // Each box starts ticked when its control is enabled.
                val checked = BooleanArray(overlays.size) { overlays[it].enabled }
                val dialog = AlertDialog.Builder(context)
                    .setTitle(R.string.overlay_controls)
                    .setMultiChoiceItems(overlays.map { it.id }.toTypedArray(), checked) { _, i, on ->
                        checked[i] = on
                        // checked and the copies are kept in step, so OK stores exactly what the
                        // boxes show.
                        overlays[i].enabled = on
                    }
                    .setPositiveButton(android.R.string.ok) { _, _ ->
                        NativeConfig.setOverlayControlData(overlays)
                        saveSettings()
                    }
                    .setNegativeButton(android.R.string.cancel, null)
                    .setNeutralButton(R.string.overlay_check_all, null)
                    .show()
                // The neutral button exists only after show, so its listener is replaced here. Set
                // this way, a tap runs ListClickListener over both arrays without closing the
                // dialog.
                dialog.getButton(AlertDialog.BUTTON_NEUTRAL)
                    .setOnClickListener(ListClickListener(checked, overlays, dialog, 4))
            }
        })
    }

    /** The side panels' choice ("switchLaterais"), read by Laterais and SwitchGraficos. */
    private fun addSidePanels(parent: ViewGroup) {
        val ctx = parent.context
        // The choice is written to the private "nordalix" preferences file.
        val prefs = ctx.getSharedPreferences("nordalix", Context.MODE_PRIVATE)
        // The stored values, in the same order as the two buttons.
        val values = arrayOf("escuras", "transparentes")
        val group = RadioGroup(ctx)
        intArrayOf(R.string.side_panels_dark, R.string.side_panels_transparent).forEachIndexed { index, text ->
            RadioButton(ctx).apply {
                group.addView(this)
                setText(text)
                // A button is checked when its side matches the current state. With transparent
                // panels, index 1 starts checked and index 0 does not.
                isChecked = (index == 1) == Laterais.transparentes(ctx)
                // Picking a button stores its value. apply writes the file in the background.
                setOnCheckedChangeListener(ChoiceCallbackListener({ i: Int ->
                    prefs.edit().putString("switchLaterais", values[i]).apply()
                }, index))
            }
        }
        parent.addView(TextView(ctx).apply { setText(R.string.side_panels) })
        parent.addView(group)
    }

    /** Dropdown of the saved post-processing presets; choosing one applies it and rebuilds the panel. */
    private fun addPresets(parent: ViewGroup, panel: ViewGroup) {
        // The preset list is read once per build, and a rebuild reads it again.
        val presets = NativePostProcessing.listPresets()
        val view = AutoCompleteTextView(parent.context)
        view.setHint(R.string.fx_presets)
        // TYPE_NULL keeps the keyboard away, so the field acts only as a picker.
        view.inputType = InputType.TYPE_NULL
        view.setAdapter(ArrayAdapter(parent.context, android.R.layout.simple_list_item_1, presets))
        // Touches go through QuickSettingsTouchListener with 1 and a DropdownPopup over this view.
        view.setOnTouchListener(QuickSettingsTouchListener(1, DropdownPopup(view)))
        view.setOnItemClickListener { _, _, position, _ ->
            NativePostProcessing.applyPreset(presets[position])
            // The rebuild lets the uniform sliders show the preset's values. expandedCards keeps
            // the open cards open.
            build(panel)
        }
        parent.addView(view)
    }

    /** A slider for each component of each uniform of the chain's shaders, stored when the finger lifts. */
    private fun addUniformSliders(parent: ViewGroup) {
        val ctx = parent.context
        // Each component of each uniform, in each slot of the chain by index, gets its own slider.
        // A uniform with 3 components gets three sliders with the same title.
        NativePostProcessing.chain().forEachIndexed { idx, slot ->
            slot.uniforms.forEach { uniform ->
                for (component in 0 until uniform.components) {
                    // The slider's start position is the stored value for this slot, uniform and
                    // component.
                    val position = FxUniformSliderSetting(idx, uniform, component).getInt()
                    val label = TextView(ctx).apply { text = uniform.describe(position) }
                    // The slider runs from 0 to the uniform's step count.
                    val slider = addSlider(parent, "${slot.technique} ${uniform.name}", uniform.steps, position, label)
                    // During a drag, each change is handed to a UniformValueWriter for this
                    // component, and the label is rewritten through describe.
                    slider.addOnChangeListener(SliderChangeListener(UniformValueWriter(idx, uniform, component),
                        label) { p: Int -> uniform.describe(p) })
                    // On lift, the whole post-processing state is stored. The callback ignores the
                    // value.
                    slider.setOnTouchListener(SliderCommitTouchListener(this, Ref.FloatRef(), slider) { _: Int ->
                        NativePostProcessing.store()
                    })
                }
            }
        }
    }

    /** A row with the label and the switch; a tap anywhere on the row toggles it. */
    private fun addSwitch(parent: ViewGroup, text: Int, checked: Boolean, listener: SwitchCheckedChangeListener) {
        val switch = MaterialSwitch(parent.context).apply {
            isChecked = checked
            // isChecked is set before the listener, so building the row does not fire it.
            setOnCheckedChangeListener(listener)
        }
        parent.addView(row(parent.context).apply {
            addView(TextView(context).apply { setText(text) })
            addView(switch)
            // A tap on the row goes to SwitchRowClickListener with the switch and 0.
            setOnClickListener(SwitchRowClickListener(switch, 0))
        })
    }

    private fun row(ctx: Context) = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }

    /**
     * refreshFrameGen is static, so it can be called with only the views and value arrays, without
     * a QuickSettings instance.
     */
    companion object {
        /** Shows the frame-generation state: the toggle's text, the choices while it is on, and the chosen values. */
        @JvmStatic
        fun refreshFrameGen(
            toggle: TextView, multiplierButtons: ArrayList<*>, choices: ViewGroup,
            rateButtons: ArrayList<*>, flowRow: ViewGroup,
            flowLabel: TextView, flowButtons: ArrayList<*>,
            multipliers: IntArray, targetRates: IntArray, flowScales: IntArray
        ) {
            val on = BooleanSetting.RENDERER_FRAME_GEN.getBoolean(false)
            val auto = BooleanSetting.RENDERER_FRAME_GEN_FLOW_SCALE_AUTO.getBoolean(false)
            val flowScale = IntSetting.RENDERER_FRAME_GEN_FLOW_SCALE.getInt(false)
            toggle.setText(if (on) R.string.frame_generation_on else R.string.frame_generation_off)
            // The choices, flow row and flow label all hide together when frame generation is off.
            choices.isVisible = on
            flowRow.isVisible = on
            flowLabel.isVisible = on
            // Auto mode shows the auto text. Otherwise the label shows the saved scale, for
            // example 75%.
            flowLabel.text = if (auto) toggle.context.getString(R.string.frame_generation_flow_auto) else "$flowScale%"
            // Marks the button whose value equals the saved setting: a multiplier of 3 marks the
            // second of 2x, 3x and 4x.
            multiplierButtons.forEachIndexed { i, v -> (v as View).isSelected = multipliers[i] == IntSetting.RENDERER_FRAME_GEN_MULTIPLIER.getInt(false) }
            rateButtons.forEachIndexed { i, v -> (v as View).isSelected = targetRates[i] == IntSetting.RENDERER_FRAME_GEN_TARGET_RATE.getInt(false) }
            // In auto mode no flow button is marked, even one whose value equals the saved scale.
            flowButtons.forEachIndexed { i, v -> (v as View).isSelected = !auto && flowScales[i] == flowScale }
        }
    }
}
