/*
 * Click listener for one choice button in the frame-generation panel. It writes values[index] to
 * the multiplier, target-rate or flow-scale setting depending on classId, saves, and redraws the
 * panel through refreshFrameGen. That call takes the multiplier, target-rate and flow-scale
 * arrays in that fixed order, so each branch puts its own values array in its slot and fills the
 * other two from firstOtherValues and secondOtherValues.
 */
package org.galsatia.yuzu_emu.dialogs

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.util.ArrayList
import org.galsatia.yuzu_emu.features.settings.model.BooleanSetting
import org.galsatia.yuzu_emu.features.settings.model.IntSetting

class FrameGenChoiceClickListener(
    private val values: IntArray,
    private val index: Int,
    private val owner: QuickSettings,
    private val toggle: TextView,
    private val multiplierButtons: ArrayList<*>,
    private val choices: ViewGroup,
    private val rateButtons: ArrayList<*>,
    private val flowRow: ViewGroup,
    private val flowLabel: TextView,
    private val flowButtons: ArrayList<*>,
    private val firstOtherValues: IntArray,
    private val secondOtherValues: IntArray,
    private val classId: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (classId) {
            0 -> {
                // Choosing a multiplier also resets the target rate to 0. index must lie within
                // values or the read throws.
                IntSetting.RENDERER_FRAME_GEN_MULTIPLIER.setInt(values[index])
                IntSetting.RENDERER_FRAME_GEN_TARGET_RATE.setInt(0)
                owner.saveSettings()
                QuickSettings.refreshFrameGen(
                    toggle, multiplierButtons, choices,
                    rateButtons, flowRow,
                    flowLabel, flowButtons,
                    values, firstOtherValues, secondOtherValues
                )
            }

            1 -> {
                // Only the target rate changes here; the multiplier is left as it is.
                IntSetting.RENDERER_FRAME_GEN_TARGET_RATE.setInt(values[index])
                owner.saveSettings()
                QuickSettings.refreshFrameGen(
                    toggle, multiplierButtons, choices,
                    rateButtons, flowRow,
                    flowLabel, flowButtons,
                    firstOtherValues, values, secondOtherValues
                )
            }

            else -> {
                // A fixed flow-scale choice also clears the auto flag that the auto button in
                // SettingsButtonClickListener sets.
                IntSetting.RENDERER_FRAME_GEN_FLOW_SCALE.setInt(values[index])
                BooleanSetting.RENDERER_FRAME_GEN_FLOW_SCALE_AUTO.setBoolean(false)
                owner.saveSettings()
                QuickSettings.refreshFrameGen(
                    toggle, multiplierButtons, choices,
                    rateButtons, flowRow,
                    flowLabel, flowButtons,
                    firstOtherValues, secondOtherValues, values
                )
            }
        }
    }
}
