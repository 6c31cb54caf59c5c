/*
 * Drives OverlayColorActivity through its start-destination extra, opened here at 0, 1 and 2, and
 * checks OVERLAY_COLOR, the OverlayColors overrides and OverlayPresetLibrary. Rows are reached by
 * adapter position after the list is measured, and the trailing comments name the row each
 * position is expected to be. Further tests export and import preset files through activity
 * results carrying file Uris, render a thumbnail, step back from the editor, and start
 * EmulationActivity in an edit mode without a game.
 */
package org.galsatia.yuzu_emu.overlay

import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import org.galsatia.yuzu_emu.features.settings.model.IntSetting
import org.galsatia.yuzu_emu.features.settings.ui.SettingsFunction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import android.app.Activity
import android.net.Uri
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class OverlayColorActivityTest {
    private fun open(destination: Int): OverlayColorActivity {
        // The intent comes from SettingsFunction.OVERLAY_COLOR_INTENT; the extra then chooses the
        // starting page.
        val intent = SettingsFunction.OVERLAY_COLOR_INTENT.invoke(RuntimeEnvironment.getApplication()) as Intent
        intent.putExtra(OverlayColorActivity.EXTRA_OVERLAY_COLOR_START_DESTINATION, destination)
        return Robolectric.buildActivity(OverlayColorActivity::class.java, intent).setup().get()
    }

    /**
     * Idles, measures with unspecified specs and lays out 20000 pixels tall so holders exist for
     * every position.
     */
    private fun list(a: OverlayColorActivity) = a.findViewById<RecyclerView>(club.nordalix.mobile.R.id.list_overlay_color)!!.also {
        ShadowLooper.idleMainLooper(); it.measure(0, 0); it.layout(0, 0, 1080, 20000)
    }

    @Test
    fun appliesBuiltInPalette() {
        val a = open(1)
        val rv = list(a)
        // rows: header, app theme, original, eden, joycon
        rv.findViewHolderForAdapterPosition(4)!!.itemView.performClick()
        // The palette at position 4 must be written as the overlay colour.
        assertEquals(0xFF0AB9E6.toInt(), IntSetting.OVERLAY_COLOR.getInt(false))
    }

    @Test
    fun editsByHexIgnoresShortHexAndMatchesBase() {
        val a = open(2)
        list(a).findViewHolderForAdapterPosition(3)!!.itemView.performClick() // first control
        val id = OverlayColors.targets.first().id
        val hex = a.findViewById<EditText>(club.nordalix.mobile.R.id.hex_input)!!
        // Six hex digits store an opaque override, 0xFFFF8000. The three-digit "FFF" is ignored,
        // so the override stays unchanged.
        hex.setText("FF8000")
        assertEquals(0xFFFF8000.toInt(), OverlayColors.loadOverrides()[id])
        hex.setText("FFF")
        assertEquals(0xFFFF8000.toInt(), OverlayColors.loadOverrides()[id])
        // Matching the base colour removes the override instead of storing a colour.
        a.findViewById<android.view.View>(club.nordalix.mobile.R.id.match_base_color_button)!!.performClick()
        assertFalse(OverlayColors.loadOverrides().containsKey(id))
    }

    @Test
    fun editsBySliderDrag() {
        val a = open(2)
        list(a).findViewHolderForAdapterPosition(3)!!.itemView.performClick() // first control
        val id = OverlayColors.targets.first().id
        // Starts from black so that dragging red fully right gives exactly FF0000.
        a.findViewById<EditText>(club.nordalix.mobile.R.id.hex_input)!!.setText("000000")
        val red = a.findViewById<com.google.android.material.slider.Slider>(club.nordalix.mobile.R.id.red_slider)!!
        // (1 shl 30) is MeasureSpec.EXACTLY. The decor view needs a real size so the slider has a
        // width for the touch coordinates.
        a.window.decorView.let { it.measure(1080 or (1 shl 30), 1920 or (1 shl 30)); it.layout(0, 0, 1080, 1920) }
        val y = red.height / 2f
        // Actions 0, 2 and 1 are DOWN, MOVE and UP: the drag presses near the left end and moves
        // and releases at the right end.
        for ((action, x) in listOf(0 to 1f, 2 to red.width - 1f, 1 to red.width - 1f))
            red.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action, x, y, 0))
        assertEquals(0xFFFF0000.toInt(), OverlayColors.loadOverrides()[id])
        assertEquals("FF0000", a.findViewById<EditText>(club.nordalix.mobile.R.id.hex_input)!!.text.toString())
    }

    @Test
    fun savesAndDeletesNamedPreset() {
        val a = open(2)
        // Sets a base colour, returns to the list, then row 0 opens the dialog that names the new
        // preset.
        list(a).findViewHolderForAdapterPosition(2)!!.itemView.performClick() // base colour
        a.findViewById<EditText>(club.nordalix.mobile.R.id.hex_input)!!.setText("123456")
        a.onBackPressedDispatcher.onBackPressed()
        list(a).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        d.findViewById<EditText>(club.nordalix.mobile.R.id.modal_input)!!.setText("Mine")
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); ShadowLooper.idleMainLooper()
        assertTrue(OverlayPresetLibrary.load().any { it.name == "Mine" })
        list(open(1)).findViewHolderForAdapterPosition(1)!!.itemView.performClick() // app theme: automatic colour
        val p = open(1)
        val rv = list(p)
        (0 until rv.adapter!!.itemCount).map { rv.findViewHolderForAdapterPosition(it)!!.itemView }
            .first { it.findViewById<android.widget.TextView>(club.nordalix.mobile.R.id.preset_name)?.text == "Mine" }.performLongClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); ShadowLooper.idleMainLooper()
        assertFalse(OverlayPresetLibrary.load().any { it.name == "Mine" })
    }

    @Test
    fun exportsEdenovlImportsItBackAndRefusesJson() {
        // Seeds a preset named Imp to export.
        OverlayPresetLibrary.save("Imp", 0xFF00FF00.toInt(), "letters", emptyMap())
        val a = open(0)
        val file = File(RuntimeEnvironment.getApplication().filesDir, "Imp.edenovl")
        // Clicks a row that starts a document request and answers it with the given file's Uri.
        fun answer(row: Int, f: File) {
            list(a).findViewHolderForAdapterPosition(row)!!.itemView.performClick()
            ShadowLooper.idleMainLooper()
            shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
            ShadowLooper.idleMainLooper()
        }
        // Clicks the first row in the list of the newest dialog.
        fun pickFirst() {
            val rv = (ShadowDialog.getLatestDialog() as AlertDialog).window!!.decorView.firstRecyclerView()
            rv.measure(0, 0); rv.layout(0, 0, 1080, 2000)
            rv.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
            ShadowLooper.idleMainLooper()
        }
        // Row 6 exports: the first preset is picked, then the returned Uri receives the file.
        list(a).findViewHolderForAdapterPosition(6)!!.itemView.performClick() // export
        pickFirst()
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        ShadowLooper.idleMainLooper()
        assertTrue(file.readText().contains("Imp"))
        // Deleted so that only a successful import can bring Imp back.
        OverlayPresetLibrary.deleteByName("Imp")
        // The same content under a .json name is refused with a toast and adds no preset.
        answer(5, File(file.parentFile, "Imp.json").apply { writeText(file.readText()) })
        assertEquals(a.getString(club.nordalix.mobile.R.string.overlay_import_edenovl_only), ShadowToast.getTextOfLatestToast())
        assertFalse(OverlayPresetLibrary.load().any { it.name == "Imp" })
        // Importing the .edenovl file shows a choice, and picking its first row restores Imp.
        answer(5, file)
        pickFirst()
        assertTrue(OverlayPresetLibrary.load().any { it.name == "Imp" })
    }

    private fun android.view.View.firstRecyclerView(): RecyclerView =
        if (this is RecyclerView) this else (this as android.view.ViewGroup).let { g ->
            (0 until g.childCount).firstNotNullOf { runCatching { g.getChildAt(it).firstRecyclerView() }.getOrNull() }
        }

    @Test
    fun rendersThumbnail() {
        // A preset with one red override must render at least 480 by 270 pixels.
        val bmp = OverlayPresetThumbnailCache.renderBitmap(RuntimeEnvironment.getApplication(), 0, "mine", mapOf(OverlayColors.targets.first().id to 0xFFFF0000.toInt()))
        assertTrue(bmp.width >= 480 && bmp.height >= 270)
    }

    @Test
    fun toolbarArrowAndSystemBackStepBackFromEditorThenFinish() {
        val a = open(2)
        list(a).findViewHolderForAdapterPosition(3)!!.itemView.performClick() // first control
        val toolbar = a.findViewById<android.view.ViewGroup>(club.nordalix.mobile.R.id.toolbar_overlay_color)!!
        val arrow = (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is android.widget.ImageButton }
        // From the editor, the arrow only hides editor_scroll; system back does the same. Only the
        // arrow pressed on the list finishes the activity.
        arrow.performClick()
        assertEquals(android.view.View.GONE, a.findViewById<android.view.View>(club.nordalix.mobile.R.id.editor_scroll)!!.visibility)
        assertFalse(a.isFinishing)
        list(a).findViewHolderForAdapterPosition(3)!!.itemView.performClick()
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals(android.view.View.GONE, a.findViewById<android.view.View>(club.nordalix.mobile.R.id.editor_scroll)!!.visibility)
        assertFalse(a.isFinishing)
        arrow.performClick()
        assertTrue(a.isFinishing)
    }

    @Test
    fun hubOpensOverlayEditWithoutAGame() {
        val a = open(0)
        // Row 3 must start EmulationActivity with overlayGamelessEditMode set.
        list(a).findViewHolderForAdapterPosition(3)!!.itemView.performClick() // after presets and template
        val intent = shadowOf(a).nextStartedActivity
        assertTrue(intent.getBooleanExtra("overlayGamelessEditMode", false))
        // Starting emulation with that intent must show an InputOverlay while the native library
        // is not running.
        val emu = Robolectric.buildActivity(org.galsatia.yuzu_emu.activities.EmulationActivity::class.java, intent).setup().get()
        assertTrue(emu.findViewById<android.view.View>(club.nordalix.mobile.R.id.surface_input_overlay) is InputOverlay)
        assertFalse(org.galsatia.yuzu_emu.NativeLibrary.isRunning())
    }
}
