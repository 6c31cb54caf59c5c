/*
 * Click listener for three buttons: turning frame generation on or off, switching frame-generation
 * flow scale back to automatic, and resetting the GPU unswizzle settings to their defaults while
 * syncing that dialog's three dropdowns. The first two branches write settings, save through the
 * QuickSettings owner and call refreshFrameGen with the same view lists and value arrays
 * so the frame-generation controls redraw. The fields are untyped and take different meanings per
 * constructor, so each branch must cast them exactly as its constructor stored them.
 */
package org.galsatia.yuzu_emu.dialogs

import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import java.util.ArrayList
import org.galsatia.yuzu_emu.features.settings.model.BooleanSetting
import org.galsatia.yuzu_emu.features.settings.model.IntSetting
import org.galsatia.yuzu_emu.features.settings.model.view.GpuUnswizzleSetting
import org.galsatia.yuzu_emu.features.settings.ui.GpuUnswizzleDialogFragment

class SettingsButtonClickListener : View.OnClickListener {
    /**
     * 0 toggles frame generation, 1 turns automatic flow scale on, and any other value (2 from its
     * constructor) resets GPU unswizzle.
     */
    private val classId: Int
    /**
     * In branches 0 and 1 the three IntArrays are, in order, the multiplier, target-rate and
     * flow-scale choices, matching the argument order of refreshFrameGen. In the unswizzle
     * branch they are the texture, stream and chunk size values.
     */
    private val firstValues: IntArray
    private val owner: Any
    private val target: Any
    private val firstItems: Any
    private val firstContainer: Any
    private val secondItems: Any
    private val secondContainer: Any
    private val label: Any
    private val thirdItems: Any
    private val secondValues: IntArray
    private val thirdValues: IntArray

    /**
     * Builds classId 1. It takes the same argument types as the classId 0 constructor below and is
     * told apart only by where the first IntArray sits: third from last here, first there.
     */
    constructor(owner: QuickSettings, target: TextView, firstItems: ArrayList<*>, firstContainer: ViewGroup, secondItems: ArrayList<*>, secondContainer: ViewGroup, label: TextView, thirdItems: ArrayList<*>, firstValues: IntArray, secondValues: IntArray, thirdValues: IntArray) {
        this.classId = 1
        this.owner = owner
        this.target = target
        this.firstItems = firstItems
        this.firstContainer = firstContainer
        this.secondItems = secondItems
        this.secondContainer = secondContainer
        this.label = label
        this.thirdItems = thirdItems
        this.firstValues = firstValues
        this.secondValues = secondValues
        this.thirdValues = thirdValues
    }

    /**
     * Stores the unswizzle arguments in fields named for the frame-generation layout. The texture
     * entry strings go in label, the stream and chunk strings in firstItems and secondItems, and
     * the three adapters in thirdItems, firstContainer and secondContainer; the else branch reads
     * them back with that mapping.
     */
    constructor(setting: GpuUnswizzleSetting, textureSizeEntryValues: IntArray, fragment: GpuUnswizzleDialogFragment, textureSizeEntries: Array<String>, streamSizeEntryValues: IntArray, streamSizeEntries: Array<String>, chunkSizeEntryValues: IntArray, chunkSizeEntries: Array<String>, textureSizeAdapter: ArrayAdapter<*>, streamSizeAdapter: ArrayAdapter<*>, chunkSizeAdapter: ArrayAdapter<*>) {
        this.classId = 2
        this.owner = setting
        this.firstValues = textureSizeEntryValues
        this.target = fragment
        this.label = textureSizeEntries
        this.secondValues = streamSizeEntryValues
        this.firstItems = streamSizeEntries
        this.thirdValues = chunkSizeEntryValues
        this.secondItems = chunkSizeEntries
        this.thirdItems = textureSizeAdapter
        this.firstContainer = streamSizeAdapter
        this.secondContainer = chunkSizeAdapter
    }

    constructor(firstValues: IntArray, owner: QuickSettings, target: TextView, firstItems: ArrayList<*>, firstContainer: ViewGroup, secondItems: ArrayList<*>, secondContainer: ViewGroup, label: TextView, thirdItems: ArrayList<*>, secondValues: IntArray, thirdValues: IntArray) {
        this.classId = 0
        this.firstValues = firstValues
        this.owner = owner
        this.target = target
        this.firstItems = firstItems
        this.firstContainer = firstContainer
        this.secondItems = secondItems
        this.secondContainer = secondContainer
        this.label = label
        this.thirdItems = thirdItems
        this.secondValues = secondValues
        this.thirdValues = thirdValues
    }

    override fun onClick(v: View) {
        when (this.classId) {
            0 -> {
                val result = owner as QuickSettings
                val toggle = target as TextView
                val multiplierButtons = firstItems as ArrayList<*>
                val choices = firstContainer as ViewGroup
                val rateButtons = secondItems as ArrayList<*>
                val flowRow = secondContainer as ViewGroup
                val flowLabel = label as TextView
                val flowButtons = thirdItems as ArrayList<*>
                val isEnabled = BooleanSetting.RENDERER_FRAME_GEN.getBoolean(false)
                // Turning off only clears the flag and keeps the chosen multiplier and target
                // rate. Turning on first resets the multiplier to the first choice and the target
                // rate to 0, then sets the flag. firstValues must be non-empty or first() throws.
                if (isEnabled) {
                    BooleanSetting.RENDERER_FRAME_GEN.setBoolean(false)
                } else {
                    IntSetting.RENDERER_FRAME_GEN_MULTIPLIER.setInt(firstValues.first())
                    IntSetting.RENDERER_FRAME_GEN_TARGET_RATE.setInt(0)
                    BooleanSetting.RENDERER_FRAME_GEN.setBoolean(true)
                }
                result.saveSettings()
                // The refresh runs after the save with the unchanged arrays, so it sees the
                // settings just written.
                QuickSettings.refreshFrameGen(
                    toggle, multiplierButtons, choices,
                    rateButtons, flowRow,
                    flowLabel, flowButtons,
                    firstValues, secondValues, thirdValues
                )
            }

            1 -> {
                val result = owner as QuickSettings
                val toggle = target as TextView
                val multiplierButtons = firstItems as ArrayList<*>
                val choices = firstContainer as ViewGroup
                val rateButtons = secondItems as ArrayList<*>
                val flowRow = secondContainer as ViewGroup
                val flowLabel = label as TextView
                val flowButtons = thirdItems as ArrayList<*>
                // Only the auto flag changes; the stored fixed flow scale is left as it is.
                BooleanSetting.RENDERER_FRAME_GEN_FLOW_SCALE_AUTO.setBoolean(true)
                result.saveSettings()
                QuickSettings.refreshFrameGen(
                    toggle, multiplierButtons, choices,
                    rateButtons, flowRow,
                    flowLabel, flowButtons,
                    firstValues, secondValues, thirdValues
                )
            }

            else -> {
                val gpuUnswizzleSetting = owner as GpuUnswizzleSetting
                val fragment = target as GpuUnswizzleDialogFragment
                val textureSizeEntries = label as Array<String>
                val streamSizeEntries = firstItems as Array<String>
                val chunkSizeEntries = secondItems as Array<String>
                val textureSizeAdapter = thirdItems as ArrayAdapter<*>
                val streamSizeAdapter = firstContainer as ArrayAdapter<*>
                val chunkSizeAdapter = secondContainer as ArrayAdapter<*>
                // The reset comes first, so the getInt reads below return the defaults each
                // dropdown must now show.
                gpuUnswizzleSetting.setting.reset()
                // Rebuild text for the three settings
                run {
                    val value = IntSetting.GPU_UNSWIZZLE_TEXTURE_SIZE.getInt(false)
                    // Maps the stored value to its entry by its position in the values array. With
                    // values [128, 256, 512] and a stored 256, index is 1 and
                    // textureSizeEntries[1] is shown. A value not in the array gives -1 and leaves
                    // the dropdown text unchanged.
                    val index = firstValues.indexOf(value)
                    if (index >= 0) {
                        // setText with filter set to false puts the text in without running the
                        // adapter's filter.
                        val binding = fragment.binding
                        (binding.dropdownTextureSize as MaterialAutoCompleteTextView).setText(textureSizeEntries[index], false)
                    }
                }
                run {
                    val value = IntSetting.GPU_UNSWIZZLE_STREAM_SIZE.getInt(false)
                    // Same lookup, pairing secondValues with the stream entries; each values array
                    // and its entries array must line up index for index.
                    val index = secondValues.indexOf(value)
                    if (index >= 0) {
                        val binding = fragment.binding
                        (binding.dropdownStreamSize as MaterialAutoCompleteTextView).setText(streamSizeEntries[index], false)
                    }
                }
                run {
                    val value = IntSetting.GPU_UNSWIZZLE_CHUNK_SIZE.getInt(false)
                    val index = thirdValues.indexOf(value)
                    if (index >= 0) {
                        val binding = fragment.binding
                        (binding.dropdownChunkSize as MaterialAutoCompleteTextView).setText(chunkSizeEntries[index], false)
                    }
                }

                // Refresh adapters
                textureSizeAdapter.filter.filter(null)
                // As with the texture adapter just above, a null constraint resets each
                // ArrayAdapter's filter, so its dropdown lists every entry again instead of a
                // subset left by earlier text.
                streamSizeAdapter.filter.filter(null)
                chunkSizeAdapter.filter.filter(null)

                // The view model is told which row changed and that the whole settings list should
                // reload, so the list picks up the reset values.
                fragment.settingsViewModel.setAdapterItemChanged(fragment.position)
                fragment.settingsViewModel.setShouldReloadSettingsList(true)
            }
        }
    }
}
