/*
 * Drives the settings screens under Robolectric and checks that each interaction reaches the
 * native-backed config objects. A test opens SettingsActivity on one subscreen, finds rows by
 * title in the fragment's adapter, and forces a layout so their view holders exist. It then acts
 * through clicks, dialog text fields or sliders, and idles the main looper after each step so
 * posted work and dialog transactions finish before the assertions run. The @Before hook puts
 * controller, input, clock and post-processing state back to fixed values, so each test starts
 * from the same state whatever an earlier test wrote.
 */
package org.galsatia.yuzu_emu.features.settings.ui

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import club.nordalix.mobile.R
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.slider.Slider
import com.google.android.material.timepicker.MaterialTimePicker
import org.galsatia.yuzu_emu.features.input.NativeInput
import org.galsatia.yuzu_emu.features.settings.model.IntSetting
import org.galsatia.yuzu_emu.features.input.model.NpadStyleIndex
import org.galsatia.yuzu_emu.features.input.model.PlayerInput
import org.galsatia.yuzu_emu.utils.NativeConfig
import org.galsatia.yuzu_emu.utils.NativePostProcessing
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    /**
     * Both fields are reassigned on every open call, and all helpers read the latest pair, so
     * after a second open they act on the newer screen.
     */
    private lateinit var fragment: SettingsFragment
    private lateinit var screen: org.robolectric.android.controller.ActivityController<SettingsActivity>

    @Before
    fun resetEngine() {
        // Player one starts connected with the full-key style, which is the state the Connected
        // and Controller type tests change.
        NativeInput.connectControllers(0, true)
        NativeInput.setStyleIndex(0, NpadStyleIndex.Fullkey)
        // Eight default PlayerInput entries, one for each player page that
        // settingsListOpensEveryPlayersPage expects to find.
        NativeConfig.setInputSettings(Array(8) { PlayerInput() }, true)
        NativeConfig.setLong("custom_rtc", 0)
        NativePostProcessing.clearChain()
        // Deletes every saved preset, so the preset test can assert an empty list before it saves
        // one.
        NativePostProcessing.listPresets().forEach { NativePostProcessing.deletePreset(it) }
    }

    /**
     * Puts the subscreen under the "destination" extra, which is how each test picks the page to
     * show.
     */
    private fun open(destination: SettingsSubscreen) = open(
        Intent(RuntimeEnvironment.getApplication(), SettingsActivity::class.java).putExtra("destination", destination)
    )

    private fun open(intent: Intent) {
        // setup() runs create, start and resume so the fragment is attached. The first fragment is
        // cast to SettingsFragment, and the cast throws if the activity hosts anything else first.
        screen = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup()
        fragment = screen.get().supportFragmentManager.fragments.first() as SettingsFragment
    }

    /**
     * findViewHolderForAdapterPosition only returns holders for rows that are laid out. The list
     * is therefore measured at exactly 1080 by 20000 pixels so rows far down the list are bound
     * too, and without this lower rows would come back null.
     */
    private fun row(title: String): View {
        idle()
        val list = fragment.view as RecyclerView
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 20000)
        // The first row with a matching title wins, so a duplicate title always resolves to the
        // upper row.
        val position = fragment.settingsAdapter.items.indexOfFirst { it.title == title }
        assertTrue("no row $title", position >= 0)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun titles(): List<String> {
        idle()
        return fragment.settingsAdapter.items.map { it.title }
    }

    private fun click(title: String) {
        row(title).performClick()
        idle()
    }

    private fun clickButton(title: String, index: Int) {
        row(title).findViewById<LinearLayout>(R.id.buttons)!!.getChildAt(index).performClick()
        idle()
    }

    /**
     * Runs pending child-fragment transactions first so a dialog fragment that was just shown can
     * be found by its tag, then drains the main looper.
     */
    private fun idle() {
        fragment.childFragmentManager.executePendingTransactions()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Expects the dialog fragment to have created its dialog and that dialog to be an AlertDialog;
     * either cast fails otherwise.
     */
    private fun dialog(tag: String = "SettingsDialogFragment") =
        (fragment.childFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog as AlertDialog

    /**
     * Depth-first search that checks the view itself before its children, in child order, and
     * returns the first view of the requested type.
     */
    private fun <T : View> find(view: View, type: Class<T>): T? {
        if (type.isInstance(view)) return type.cast(view)
        if (view is ViewGroup) (0 until view.childCount).forEach { i -> find(view.getChildAt(i), type)?.let { return it } }
        return null
    }

    /**
     * Opens the row's dialog, types into the first EditText found in it and confirms with the
     * positive button.
     */
    private fun type(title: String, text: String) {
        click(title)
        val dialog = dialog()
        find(dialog.window!!.decorView, EditText::class.java)!!.setText(text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    /**
     * Sets the slider value directly instead of dragging it, then confirms the dialog the same way
     * type does.
     */
    private fun slide(title: String, value: Float) {
        click(title)
        val dialog = dialog()
        find(dialog.window!!.decorView, Slider::class.java)!!.value = value
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun connectedSwitchDisconnectsAndReconnectsPlayerOne() {
        open(SettingsSubscreen.PLAYER_1_INPUT)
        // resetEngine left player one connected, so the first click disconnects and the second
        // reconnects.
        click("Connected")
        assertFalse(NativeInput.getIsConnected(0))
        assertEquals(R.drawable.ic_controller_disconnected, fragment.settingsAdapter.items.first { it.title == "Connected" }.icon)
        click("Connected")
        assertTrue(NativeInput.getIsConnected(0))
    }

    @Test
    fun vibrationStrengthWritesOnlyThePlayersEntry() {
        open(SettingsSubscreen.PLAYER_1_INPUT)
        // Writing 40 for player one while players[1] stays default shows the write touches only
        // index 0.
        slide("Vibration strength", 40f)
        val players = NativeConfig.getInputSettings(true)
        assertEquals(PlayerInput(vibrationStrength = 40), players[0])
        assertEquals(PlayerInput(), players[1])
    }

    @Test
    fun resetToDefaultAsksFirst() {
        open(SettingsSubscreen.PLAYER_1_INPUT)
        slide("Vibration strength", 40f)
        // The negative button must keep 40; the positive button then resets the value to 100, the
        // default strength this test expects.
        for ((button, strength) in listOf(DialogInterface.BUTTON_NEGATIVE to 40, DialogInterface.BUTTON_POSITIVE to 100)) {
            click("Reset to default")
            (org.robolectric.shadows.ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
            idle()
            assertEquals(strength, NativeConfig.getInputSettings(true)[0].vibrationStrength)
        }
    }

    @Test
    fun controllerTypeChoiceSetsStyle() {
        open(SettingsSubscreen.PLAYER_1_INPUT)
        click("Controller type")
        val choices = dialog().listView
        // performItemClick needs a row view, so one is built from the adapter for item 2, which
        // the test expects to select JoyconDual.
        choices.performItemClick(choices.adapter.getView(2, null, choices), 2, 2L)
        idle()
        assertEquals(NpadStyleIndex.JoyconDual, NativeInput.getStyleIndex(0))

    }

    @Test
    fun shaderIsAddedExpandedResetAndRemoved() {
        open(SettingsSubscreen.POST_PROCESSING)
        // Button 0 of the Shader chain row opens the picker, which adds the available shaders as
        // rows.
        clickButton("Shader chain", 0)
        assertTrue(titles().containsAll(listOf("Sharpen", "ColorAdjust")))
        // Picking Sharpen appends it to the chain and closes the picker.
        click("Sharpen")
        assertEquals(listOf("Sharpen"), NativePostProcessing.chain().map { it.technique })
        assertFalse(fragment.presenter.shaderPickerOpen)

        // Clicking the row of the added shader expands slot 0, which adds its parameter rows such
        // as "strength".
        click("Sharpen")
        assertTrue(0 in fragment.presenter.expandedShaderSlots)
        slide("strength", 2f)
        assertEquals(0.1f, NativePostProcessing.getValue(0, "strength", 0), 0.001f)
        // Button 1 of the shader row restores its parameter to 0.5 and leaves the slot expanded.
        clickButton("Sharpen", 1)
        assertEquals(0.5f, NativePostProcessing.getValue(0, "strength", 0), 0.001f)
        assertTrue(0 in fragment.presenter.expandedShaderSlots)

        // Button 0 removes the shader, which also clears the expanded slots, so its parameter rows
        // disappear.
        clickButton("Sharpen", 0)
        assertTrue(NativePostProcessing.chain().isEmpty())
        assertTrue(fragment.presenter.expandedShaderSlots.isEmpty())
        assertFalse("strength" in titles())
    }

    @Test
    fun presetNameMustBeNonBlankWithoutEquals() {
        open(SettingsSubscreen.POST_PROCESSING)
        // Button 2 of the chain row opens the dialog that asks for a preset name.
        clickButton("Shader chain", 2)
        val dialog = dialog()
        val input = find(dialog.window!!.decorView, EditText::class.java)!!
        // A blank name and a name containing '=' are both refused: the dialog stays open and
        // nothing is saved.
        for (refused in listOf(" ", "a=b")) {
            input.setText(refused)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idle()
            assertTrue(dialog.isShowing)
            assertTrue(NativePostProcessing.listPresets().isEmpty())
        }
        input.setText("warm")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertFalse(dialog.isShowing)
        assertEquals(listOf("warm"), NativePostProcessing.listPresets())
        // Button 1 opens preset selection, where "Clear preset" sets post_processing_preset to an
        // empty string.
        clickButton("Shader chain", 1)
        click("Clear preset")
        assertEquals("", NativeConfig.getString("post_processing_preset", true))
    }

    @Test
    fun customRtcCombinesPickedDateAndTime() {
        // Day 10 at 05:00 in seconds: 10 × 86400 + 5 × 3600 = 882000.
        NativeConfig.setLong("custom_rtc", 10 * 86_400L + 5 * 3600L)
        open(SettingsSubscreen.SYSTEM)
        click("Custom RTC")
        val datePicker = fragment.childFragmentManager.findFragmentByTag("DatePicker") as MaterialDatePicker<*>
        // Confirming the date picker opens the time picker, which the test expects to be seeded
        // with hour 5 from the stored value.
        datePicker.requireView().findViewById<View>(com.google.android.material.R.id.confirm_button)!!.performClick()
        idle()
        val timePicker = fragment.childFragmentManager.findFragmentByTag("TimePicker") as MaterialTimePicker
        assertEquals(5, timePicker.hour)
        timePicker.hour = 13
        timePicker.minute = 30
        timePicker.requireView().findViewById<View>(com.google.android.material.R.id.material_timepicker_ok_button)!!.performClick()
        idle()
        // The kept day plus the newly picked time: 864000 + 13 × 3600 + 30 × 60 = 912600.
        assertEquals(10 * 86_400L + 13 * 3600L + 30 * 60L, NativeConfig.getLong("custom_rtc", false))
    }

    @Test
    fun directoryRowsStoreTypedPaths() {
        open(SettingsSubscreen.SYSTEM)
        // Maps each row title to its config key, so every typed path can be read back under that
        // key.
        val keys = mapOf("Save directory" to "save_directory", "NAND directory" to "nand_directory", "SD card directory" to "sdmc_directory")
        keys.forEach { (title, key) ->
            type(title, "/data/$key")
            assertEquals("/data/$key", NativeConfig.getString(key, false))
        }
    }

    @Test
    fun leavingTheScreenSavesItsValues() {
        open(SettingsSubscreen.SYSTEM)
        type("Save directory", "/data/kept")
        // The path must survive destroying the activity and the later reinitialisation of the
        // global config.
        screen.pause().stop().destroy()
        open(SettingsSubscreen.PLAYER_1_INPUT)
        slide("Vibration strength", 40f)
        screen.pause().stop().destroy()
        NativeConfig.initializeGlobalConfig()
        assertEquals("/data/kept", NativeConfig.getString("save_directory", false))
        assertEquals(40, NativeConfig.getInputSettings(true)[0].vibrationStrength)
    }

    @Test
    fun settingsListOpensEveryPlayersPage() {
        open(SettingsSubscreen.SETTINGS_LIST)
        // The list holds one row for each of the players 1 to 8.
        assertTrue(titles().containsAll((1..8).map { "Player $it" }))
        click("Player 8")
        // Clicking Player 8 starts another SettingsActivity. Reopening that started intent
        // replaces screen and fragment with player eight's page.
        open(shadowOf(screen.get()).nextStartedActivity)
        // Compares with the earlier state instead of a fixed value, because resetEngine sets the
        // connection only for player one.
        val connected = NativeInput.getIsConnected(7)
        click("Connected")
        assertEquals(!connected, NativeInput.getIsConnected(7))
    }

    @Test
    fun gpuUnswizzleResetRestoresDefaultsAndDropdowns() {
        // Non-default sizes are stored first, so the reset has something to restore.
        IntSetting.GPU_UNSWIZZLE_TEXTURE_SIZE.setInt(1024)
        IntSetting.GPU_UNSWIZZLE_CHUNK_SIZE.setInt(32)
        open(SettingsSubscreen.SYSTEM)
        click("GPU unswizzle")
        val dialog = fragment.childFragmentManager.findFragmentByTag(GpuUnswizzleDialogFragment.TAG) as GpuUnswizzleDialogFragment
        assertEquals("1024 MiB", dialog.binding.dropdownTextureSize.text.toString())
        dialog.binding.buttonReset.performClick()
        idle()
        // The reset must write 256 and 4 and also refresh the text of both dropdowns.
        assertEquals(256, IntSetting.GPU_UNSWIZZLE_TEXTURE_SIZE.getInt(false))
        assertEquals(4, IntSetting.GPU_UNSWIZZLE_CHUNK_SIZE.getInt(false))
        assertEquals("256 MiB", dialog.binding.dropdownTextureSize.text.toString())
        assertEquals("4 MiB", dialog.binding.dropdownChunkSize.text.toString())
    }

    @Test
    fun systemPageSwitchInvertsConfirmAndBackButtons() {
        // Resetting first means a single click must turn the setting on.
        org.galsatia.yuzu_emu.features.settings.model.BooleanSetting.INVERT_CONFIRM_BACK_CONTROLLER_BUTTONS.reset()
        open(SettingsSubscreen.SYSTEM)
        click("Swap confirm and back controller buttons")
        assertTrue(org.galsatia.yuzu_emu.features.settings.model.BooleanSetting.INVERT_CONFIRM_BACK_CONTROLLER_BUTTONS.getBoolean(false))
    }
}
