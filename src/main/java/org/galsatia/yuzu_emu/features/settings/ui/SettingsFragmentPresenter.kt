/*
 * Builds the rows of one settings page, and keeps the page's own state: which picker of the
 * post-processing page is open and which shader slots are expanded.
 */
package org.galsatia.yuzu_emu.features.settings.ui

import android.content.Context
import android.view.InputDevice
import club.nordalix.mobile.R
import org.galsatia.yuzu_emu.features.input.model.NpadStyleIndex
import org.galsatia.yuzu_emu.features.settings.model.AbstractLongSetting
import org.galsatia.yuzu_emu.features.settings.model.AbstractSetting
import org.galsatia.yuzu_emu.features.settings.model.BooleanSetting
import org.galsatia.yuzu_emu.features.settings.model.FxUniformSliderSetting
import org.galsatia.yuzu_emu.features.settings.model.IntSetting
import org.galsatia.yuzu_emu.features.settings.model.view.DateTimeSetting
import org.galsatia.yuzu_emu.features.settings.model.view.FxPresetSetting
import org.galsatia.yuzu_emu.features.settings.model.view.FxShaderCardSetting
import org.galsatia.yuzu_emu.features.settings.model.view.FxToolbarSetting
import org.galsatia.yuzu_emu.features.settings.model.view.GpuUnswizzleSetting
import org.galsatia.yuzu_emu.features.settings.model.view.SettingsItem
import org.galsatia.yuzu_emu.features.settings.model.view.StringInputSetting
import org.galsatia.yuzu_emu.model.Game
import org.galsatia.yuzu_emu.utils.NativeConfig
import org.galsatia.yuzu_emu.utils.NativePostProcessing
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1

/**
 * The picker flags and expandedShaderSlots are read each time loadSettingsList runs, and the row
 * actions receive this presenter. A change to them shows only once the view model asks for the
 * list again.
 */
class SettingsFragmentPresenter(
    val settingsViewModel: SettingsViewModel,
    private val destination: SettingsSubscreen,
    private val game: Game?
) {
    var shaderPickerOpen = false
    var presetPickerOpen = false
    /**
     * Holds positions in the current shader chain. Duplicates collapse, and membership is checked
     * against chain() indices on every build.
     */
    val expandedShaderSlots = LinkedHashSet<Int>()

    fun loadSettingsList(context: Context): List<SettingsItem> {
        val items = ArrayList<SettingsItem>()
        // Negative for every page before the player pages. Example: PLAYER_3_INPUT has ordinal 5
        // and PLAYER_1_INPUT has 3, which gives player 2. SETTINGS_LIST gives -3.
        val player = destination.ordinal - SettingsSubscreen.PLAYER_1_INPUT.ordinal
        // SYSTEM and POST_PROCESSING are matched before the player test, so only SETTINGS_LIST
        // reaches else.
        when {
            destination == SettingsSubscreen.SYSTEM -> addSystemSettings(context, items)
            destination == SettingsSubscreen.POST_PROCESSING -> addPostProcessingSettings(context, items)
            player >= 0 -> addInputPlayer(context, items, player)
            else -> addSettingsList(context, items)
        }
        return items
    }

    private fun addSettingsList(context: Context, items: ArrayList<SettingsItem>) {
        // Enum comparison uses ordinals, so this keeps the eight player pages in player order.
        val players = SettingsSubscreen.values().filter { it >= SettingsSubscreen.PLAYER_1_INPUT }
        val pages = listOf(SettingsSubscreen.SYSTEM, SettingsSubscreen.POST_PROCESSING) + players
        // The titles line up by index with pages: two fixed titles, then players numbered from 1
        // (index 0 is shown as player 1).
        val titles = listOf(
            context.getString(R.string.settings_system),
            context.getString(R.string.settings_post_processing)
        ) + players.indices.map { context.getString(R.string.settings_player, it + 1) }
        // Each row starts a settings screen for its page and carries the same game along.
        pages.forEachIndexed { i, page ->
            items.add(SettingsItem(null, titles[i], SettingsItem.TYPE_RUNNABLE, action = {
                SettingsActivity.launch(context, page, game)
            }))
        }
        items.add(runnable(context.getString(R.string.settings_reset_to_default), action(InputPlayerActions(this, 1))))
    }

    private fun addSystemSettings(context: Context, items: ArrayList<SettingsItem>) {
        items.add(header(context.getString(R.string.settings_system)))
        // The date row edits customRtc, which PathViewHolder formats as a UTC date and time.
        items.add(DateTimeSetting(customRtc, context.getString(R.string.settings_custom_rtc)))
        // Each path row reads its value again through the lambda each time the row is bound. A
        // null from NativeConfig is shown as an empty string.
        items.add(StringInputSetting(context.getString(R.string.settings_save_dir), { NativeConfig.getString("save_directory", false) ?: "" }, function(SettingsFunction.SET_SAVE_DIR)))
        items.add(StringInputSetting(context.getString(R.string.settings_nand_dir), { NativeConfig.getString("nand_directory", false) ?: "" }, function(SettingsFunction.SET_NAND_DIR)))
        items.add(StringInputSetting(context.getString(R.string.settings_sdmc_dir), { NativeConfig.getString("sdmc_directory", false) ?: "" }, function(SettingsFunction.SET_SDMC_DIR)))
        items.add(GpuUnswizzleSetting(gpuUnswizzle, context.getString(R.string.settings_gpu_unswizzle)))
        items.add(SettingsItem(BooleanSetting.INVERT_CONFIRM_BACK_CONTROLLER_BUTTONS, context.getString(R.string.settings_invert_confirm_back), SettingsItem.TYPE_SWITCH))
    }

    private fun addPostProcessingSettings(context: Context, items: ArrayList<SettingsItem>) {
        items.add(header(context.getString(R.string.settings_post_processing)))
        // The input starts empty. On save it stores a preset under the typed name and asks for a
        // full rebuild, so the new preset appears in the preset picker. The last function is
        // handed over as the name check.
        val createPreset = StringInputSetting(
            context.getString(R.string.fx_preset_name),
            { "" },
            {
                NativePostProcessing.savePreset(it as String)
                settingsViewModel.setReloadListAndNotifyDataset(true)
            },
            function(SettingsFunction.IS_VALID_PRESET_NAME)
        )
        items.add(
            FxToolbarSetting(
                context.getString(R.string.fx_shader_chain),
                action(InputPlayerActions(this, 2)),
                action(InputPlayerActions(this, 3)),
                createPreset,
                action(InputPlayerActions(this, 4))
            )
        )
        // files and techniques are filled in step, so index it names the same shader in both lists
        // that AppendShaderAction receives.
        if (shaderPickerOpen) {
            val files = ArrayList<String>()
            val techniques = ArrayList<String>()
            NativePostProcessing.listShaders().forEach {
                files.add(it.file)
                techniques.add(it.technique)
            }
            techniques.indices.forEach { items.add(runnable(techniques[it], action(AppendShaderAction(files, it, techniques, this)))) }
        }
        // Applying a preset clears presetPickerOpen before the rebuild, so the rebuilt list no
        // longer shows the picker. Deleting leaves the picker open, so the remaining presets are
        // listed again.
        if (presetPickerOpen) {
            NativePostProcessing.listPresets().forEach { name ->
                items.add(FxPresetSetting(name, {
                    NativePostProcessing.applyPreset(name)
                    presetPickerOpen = false
                    settingsViewModel.setReloadListAndNotifyDataset(true)
                }, {
                    NativePostProcessing.deletePreset(name)
                    settingsViewModel.setReloadListAndNotifyDataset(true)
                }))
            }
            items.add(runnable(context.getString(R.string.fx_clear_preset), action(InputPlayerActions(this, 5))))
        }
        // One card per chain slot, in chain order. An expanded card is followed by one slider per
        // component of each of its uniforms, with max set to the uniform's steps. Example: a slot
        // whose uniforms have 3 and 1 components adds four sliders.
        NativePostProcessing.chain().forEachIndexed { index, slot ->
            val expanded = index in expandedShaderSlots
            items.add(
                FxShaderCardSetting(
                    slot.technique, slot.file, expanded,
                    action(ToggleShaderSlotAction(expanded, this, index)),
                    action(ShaderSlotAction(index, this, 0)),
                    action(ShaderSlotAction(index, this, 1))
                )
            )
            if (expanded) {
                slot.uniforms.forEach { uniform ->
                    (0 until uniform.components).forEach { component ->
                        val setting = FxUniformSliderSetting(index, uniform, component)
                        items.add(SettingsItem(setting, uniform.name, SettingsItem.TYPE_SLIDER, max = uniform.steps))
                    }
                }
            }
        }
    }

    private fun addInputPlayer(context: Context, items: ArrayList<SettingsItem>, player: Int) {
        // The choices row is built from the same styleTags list that NpadTypeSetting gets, so both
        // agree on the position of each style.
        val styleTags = ArrayList(NpadStyleIndex.values().toList())
        // Position 0 is the all-devices entry. Ids whose device getDevice cannot find are dropped,
        // so positions after 0 follow the devices present when the list is built.
        val devices = listOf(context.getString(R.string.settings_all_devices)) +
            InputDevice.getDeviceIds().toList().mapNotNull { InputDevice.getDevice(it)?.name }
        items.add(header(context.getString(R.string.settings_player, player + 1)))
        items.add(
            SettingsItem(
                ConnectedSetting(player, 0), context.getString(R.string.settings_connected), SettingsItem.TYPE_SWITCH,
                icon = SettingsFunction.CONTROLLER_ICON.invoke(player) as Int
            )
        )
        items.add(
            SettingsItem(
                NpadTypeSetting(player, styleTags, this), context.getString(R.string.settings_controller_type),
                SettingsItem.TYPE_SINGLE_CHOICE, choices = styleTags.map { it.name }
            )
        )
        items.add(
            SettingsItem(
                MappingFilterSetting(this), context.getString(R.string.settings_input_device),
                SettingsItem.TYPE_SINGLE_CHOICE, choices = devices
            )
        )
        items.add(header(context.getString(R.string.settings_vibration)))
        items.add(SettingsItem(VibrationEnabledSetting(player), context.getString(R.string.settings_vibration), SettingsItem.TYPE_SWITCH))
        items.add(SettingsItem(VibrationStrengthSetting(player), context.getString(R.string.settings_vibration_strength), SettingsItem.TYPE_SLIDER))
        items.add(SettingsItem(ConnectedSetting(player, 1), context.getString(R.string.settings_system_vibrator), SettingsItem.TYPE_SWITCH))
        items.add(runnable(context.getString(R.string.settings_reset_to_default), action(InputPlayerActions(this, 0))))
    }

    /** Resets every setting the page shows. */
    fun resetPage(items: List<SettingsItem>) {
        // Rows without a setting, such as headers and runnables, are skipped. A setting shown on
        // several rows is reset once per row.
        items.forEach { it.setting?.reset() }
    }

    /** Resets every setting of the settings model. */
    fun resetAll() {
        // Walks every constant of both enums, whatever page is open.
        BooleanSetting.values().forEach { it.reset() }
        IntSetting.values().forEach { it.reset() }
    }

    /** The custom clock, in seconds since the epoch. */
    private val customRtc = object : AbstractLongSetting {
        override val key = "custom_rtc"
        // Calls getLong with no argument, which relies on a default for needsGlobal declared in
        // AbstractLongSetting, because an override cannot declare one.
        override val valueAsString: String get() = getLong().toString()
        override fun getLong(needsGlobal: Boolean) = NativeConfig.getLong(key, needsGlobal)
        override fun setLong(value: Long) = NativeConfig.setLong(key, value)
        override fun setGlobal() = NativeConfig.setGlobal(key, true)
        // Writing 0 makes PathViewHolder show 1970-01-01 00:00.
        override fun reset() = setLong(0)
    }

    /** The three GPU unswizzle sizes, reset together. */
    private val gpuUnswizzle = object : AbstractSetting {
        private val sizes = listOf(
            IntSetting.GPU_UNSWIZZLE_TEXTURE_SIZE,
            IntSetting.GPU_UNSWIZZLE_STREAM_SIZE,
            IntSetting.GPU_UNSWIZZLE_CHUNK_SIZE
        )
        override val key = "gpu_unswizzle"
        // Example: sizes 128, 64 and 32 are shown as "128 MiB / 64 MiB / 32 MiB".
        override val valueAsString: String get() = sizes.joinToString(" / ") { "${it.getInt()} MiB" }
        override fun setGlobal() = sizes.forEach { it.setGlobal() }
        override fun reset() = sizes.forEach { it.reset() }
    }

    // The actions are kotlin.jvm.functions types, which Kotlin code takes as function types
    // only through a call.
    private fun action(f: Function0<Any?>): () -> Any? = { f.invoke() }

    /**
     * Same wrapping as action, for one-argument functions such as the path setters and the preset
     * name check.
     */
    private fun function(f: Function1<Any?, Any?>): (Any?) -> Any? = { f.invoke(it) }

    /**
     * Header and runnable rows carry no setting, so resetPage and the switch handling never touch
     * them.
     */
    private fun header(title: String) = SettingsItem(null, title, SettingsItem.TYPE_HEADER)

    private fun runnable(title: String, action: () -> Any?) =
        SettingsItem(null, title, SettingsItem.TYPE_RUNNABLE, action = action)
}
