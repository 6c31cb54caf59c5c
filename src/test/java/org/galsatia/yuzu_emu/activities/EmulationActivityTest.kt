/*
 * Robolectric tests for EmulationActivity. Games are opened through MainActivity.abrirJogo with
 * system "switch", then the quick-settings drawer, the cheats list, gamepad input and the input
 * overlay are driven. Results are read back from NativeConfig, IntSetting, BooleanSetting,
 * NativePostProcessing and NativeLibrary. The global config is reinitialised before each test and
 * emulation is stopped after it. Many checks reinitialise the config mid-test so values come back
 * from what was stored, as they would after a restart.
 */
package org.galsatia.yuzu_emu.activities

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Looper
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import club.nordalix.Laterais
import club.nordalix.mobile.MainActivity
import club.nordalix.mobile.R
import com.google.android.material.button.MaterialButton
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.slider.Slider
import java.io.File
import java.time.Duration
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.roundToInt
import org.galsatia.yuzu_emu.NativeLibrary
import org.galsatia.yuzu_emu.features.settings.model.BooleanSetting
import org.galsatia.yuzu_emu.features.settings.model.IntSetting
import org.galsatia.yuzu_emu.overlay.InputOverlay
import org.galsatia.yuzu_emu.overlay.OverlayColors
import org.galsatia.yuzu_emu.overlay.model.OverlayControl
import org.galsatia.yuzu_emu.overlay.model.OverlayControlData
import org.galsatia.yuzu_emu.overlay.model.OverlayLayout
import org.galsatia.yuzu_emu.utils.ControllerNavigationGlobalHook
import org.galsatia.yuzu_emu.utils.ForegroundService
import org.galsatia.yuzu_emu.utils.NativeConfig
import org.galsatia.yuzu_emu.utils.NativePostProcessing
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class EmulationActivityTest {

    /**
     * A getter, so each read returns the current test's application.
     */
    private val ctx: Context get() = RuntimeEnvironment.getApplication()

    /**
     * Each test starts from the stored global config.
     */
    @Before fun freshConfig() = NativeConfig.initializeGlobalConfig()

    /**
     * Stops emulation after every test so a running game never carries into the next.
     */
    @After fun stopGame() = NativeLibrary.stopEmulation()

    /**
     * Runs main-looper tasks that are due within the next second of fake time.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /**
     * Depth-first list of root and all its descendants, with root first.
     */
    private fun views(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /**
     * First view whose text matches exactly; first throws NoSuchElementException if none matches.
     */
    private fun withText(root: View, text: String) = views(root).first { (it as? TextView)?.text?.toString() == text }

    /** Taps the header of the quick-settings card titled title. */
    private fun openCard(panel: View, title: Int) = (withText(panel, ctx.getString(title)).parent as View).performClick().also { idle() }

    /** Drags the slider described by description from its middle to the fraction to of its width. */
    private fun drag(panel: View, description: String, to: Float) = views(panel).first { it.contentDescription == description }.let { s ->
        listOf(MotionEvent.ACTION_DOWN to 0.5f, MotionEvent.ACTION_MOVE to to, MotionEvent.ACTION_UP to to).forEachIndexed { i, (action, x) ->
            s.dispatchTouchEvent(MotionEvent.obtain(0, i * 10L, action, s.width * x, s.height / 2f, 0))
        }
    }

    /** A shader chain with Sharpen, saved as preset "sharp", post-processing off. */
    private fun sharpenChain() = NativePostProcessing.run {
        // Clearing first makes Sharpen the only effect in the chain, so getValue(0, ...) later
        // reads its values.
        clearChain(); append("Sharpen.fx", "Sharpen"); savePreset("sharp"); setEnabled(false)
    }

    /** Opens the game from the main page as the app does; the console game goes to EmulationActivity. */
    private fun openGame(file: String) = Robolectric.buildActivity(MainActivity::class.java).setup().get().let { main ->
        val game = JSONObject().put("id", "g1").put("system", "switch").put("file", file)
        // abrirJogo must accept the game and start EmulationActivity; the activity is then built
        // from that intent.
        assertTrue(main.abrirJogo(game))
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(EmulationActivity::class.java.name, intent.component!!.className)
        Robolectric.buildActivity(EmulationActivity::class.java, intent).setup()
    }

    private fun install(file: String, cheats: String = "") = File(ctx.filesDir, "jogos/switch/$file").apply {
        // A sibling cheats file is written next to the game, so jogo.nsp gets jogo.cheats.txt. It
        // is empty unless cheats are given.
        parentFile!!.mkdirs(); writeText("rom")
        File(parentFile, file.substringBeforeLast('.') + ".cheats.txt").writeText(cheats)
    }

    @Test fun opensHostAppliesProfileThatSurvivesRestartAndStopsService() {
        // switchLaterais is stored as "transparentes" before the game opens, and both side panels
        // must then be GONE.
        ctx.getSharedPreferences("nordalix", Context.MODE_PRIVATE).edit().putString("switchLaterais", "transparentes").commit()
        install("jogo.nsp")
        val controller = openGame("jogo.nsp")
        val act = controller.get()
        assertEquals(View.GONE, act.findViewById<View>(R.id.painel_nordalix_esq)!!.visibility)
        assertEquals(View.GONE, act.findViewById<View>(R.id.painel_nordalix_dir)!!.visibility)
        // The game must be running and ForegroundService must have been started. Creating that
        // service must post a foreground notification.
        assertTrue(NativeLibrary.isRunning())
        val started = shadowOf(ctx as android.app.Application).nextStartedService
        assertEquals(ForegroundService::class.java.name, started.component!!.className)
        val service = Robolectric.buildService(ForegroundService::class.java, started).create().startCommand(0, 1).get()
        assertNotNull(shadowOf(service).lastForegroundNotification)

        val panel = act.findViewById<ViewGroup>(R.id.quick_settings_container)!!
        openCard(panel, R.string.graphics)
        withText(panel, ctx.getString(R.string.graphics_profile)).performClick()
        (withText(panel, ctx.getString(R.string.graphics_profile_n, 2)) as RadioButton).performClick()
        // After profile 2 is chosen, the reloaded config must hold resolution 3, anti-aliasing 1,
        // aspect ratio 4 and docked mode off.
        NativeConfig.initializeGlobalConfig()
        assertEquals(3, IntSetting.RENDERER_RESOLUTION.getInt(false))
        assertEquals(1, IntSetting.RENDERER_ANTI_ALIASING.getInt(false))
        assertEquals(4, IntSetting.RENDERER_ASPECT_RATIO.getInt(false))
        assertFalse(BooleanSetting.USE_DOCKED_MODE.getBoolean(false))

        // Finishing and destroying the activity must send a "stop" action to the service and end
        // emulation.
        act.finish()
        controller.pause().stop().destroy()
        assertEquals("stop", shadowOf(ctx as android.app.Application).nextStartedService.action)
        assertFalse(NativeLibrary.isRunning())
    }

    @Test fun quickSettingsTogglesFrameGenerationAndSlider() {
        // Built directly, with no game intent from MainActivity.
        val act = Robolectric.buildActivity(EmulationActivity::class.java).setup().get()
        val panel = act.findViewById<ViewGroup>(R.id.quick_settings_container)!!
        openCard(panel, R.string.frame_generation)
        openCard(panel, R.string.overlay)
        // The toggle's label switches from the off text to the on text as frame generation turns
        // on.
        val toggle = withText(panel, ctx.getString(R.string.frame_generation_off)) as MaterialButton
        toggle.performClick()
        assertTrue(BooleanSetting.RENDERER_FRAME_GEN.getBoolean(false))
        assertEquals(ctx.getString(R.string.frame_generation_on), toggle.text.toString())
        // Choosing "3x" must store multiplier 3, read back after reloading.
        withText(panel, "3x").performClick()
        NativeConfig.initializeGlobalConfig()
        assertEquals(3, IntSetting.RENDERER_FRAME_GEN_MULTIPLIER.getInt(false))

        // A tap at 30% of the slider's width must move opacity away from 100. The stored value
        // must equal the slider's value and be shown as "<n>%".
        val slider = views(panel).first { it is Slider } as Slider
        val y = slider.height / 2f
        val x = slider.width * 0.3f
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0))
        val opacity = IntSetting.OVERLAY_OPACITY.getInt(false)
        assertNotEquals(100, opacity)
        assertEquals(slider.value.toInt(), opacity)
        assertNotNull(withText(panel, "$opacity%"))
    }

    @Test fun drawerControlsAreReadBackAfterRestart() {
        sharpenChain()
        install("jogo.nsp")
        val panel = openGame("jogo.nsp").get().findViewById<ViewGroup>(R.id.quick_settings_container)!!
        listOf(R.string.graphics, R.string.overlay, R.string.post_processing_effects).forEach { openCard(panel, it) }
        (withText(panel, ctx.getString(R.string.resolution_n, 2)).parent as View).performClick()
        (withText(panel, "3") as RadioButton).performClick()
        // After 3 is chosen the row reads resolution 3 and the radio group is still shown.
        // Choosing 2 must then uncheck 3.
        assertNotNull(withText(panel, ctx.getString(R.string.resolution_n, 3)))
        (withText(panel, "2") as RadioButton).performClick()
        assertFalse((withText(panel, "3") as RadioButton).isChecked)
        (withText(panel, ctx.getString(R.string.use_docked_mode)).parent as View).performClick()
        withText(panel, ctx.getString(R.string.side_panels_transparent)).performClick()
        // Overlay scale is dragged to 80% of its slider and Sharpen strength to 20%. The later
        // checks only need scale above 50 and strength below 0.5.
        drag(panel, ctx.getString(R.string.overlay_scale), 0.8f)
        drag(panel, "Sharpen strength", 0.2f)
        (withText(panel, ctx.getString(R.string.post_processing)).parent as View).performClick()
        withText(panel, ctx.getString(R.string.overlay_controls)).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // In the overlay controls dialog the neutral button is pressed first, then the positive
        // one. Afterwards no stored control may be enabled.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()

        // Clears the private loaded flag by reflection so NativePostProcessing reads its stored
        // state again.
        NativePostProcessing::class.java.getDeclaredField("loaded").apply { isAccessible = true }.set(NativePostProcessing, false)
        NativeConfig.initializeGlobalConfig()
        assertEquals(2, IntSetting.RENDERER_RESOLUTION.getInt(false))
        assertFalse(BooleanSetting.USE_DOCKED_MODE.getBoolean(false))
        assertTrue(NativePostProcessing.isEnabled())
        assertTrue(IntSetting.OVERLAY_SCALE.getInt(false) > 50)
        assertTrue(NativePostProcessing.getValue(0, "strength", 0) < 0.5f)
        assertTrue(Laterais.transparentes(ctx))
        assertTrue(NativeConfig.getOverlayControlData().isNotEmpty() && NativeConfig.getOverlayControlData().none { it.enabled })
        // Clears the stored overlay controls so later tests don't inherit them.
        NativeConfig.setOverlayControlData(emptyArray())
    }

    @Test fun openCardStaysOpenWhenAPresetRebuildsThePanel() {
        sharpenChain()
        install("jogo.nsp")
        val panel = openGame("jogo.nsp").get().findViewById<ViewGroup>(R.id.quick_settings_container)!!
        openCard(panel, R.string.post_processing_effects)
        val presets = views(panel).first { it is AutoCompleteTextView } as AutoCompleteTextView
        // Touching the presets field opens its popup. Picking item 0 must rebuild the panel with a
        // new field while the card holding it stays visible, and tapping the header then closes
        // the card.
        presets.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        presets.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1f, 1f, 0))
        assertTrue(presets.isPopupShowing)
        presets.onItemClickListener.onItemClick(null, null, 0, 0)
        val rebuilt = views(panel).first { it is AutoCompleteTextView }
        assertNotEquals(presets, rebuilt)
        assertEquals(View.VISIBLE, (rebuilt.parent as View).visibility)
        openCard(panel, R.string.post_processing_effects)
        assertEquals(View.GONE, (rebuilt.parent as View).visibility)
    }

    @Test fun cheatGroupExpandsAndCheatEnables() {
        // The two "Speed/" cheats form one group. The list starts with 2 rows, the group and
        // Infinite HP, and expands to 4.
        install("cheats.nsp", "[Speed/Fast]\n[Speed/Slow]\n[Infinite HP]\n")
        val act = openGame("cheats.nsp").get()
        idle()
        val list = act.findViewById<RecyclerView>(R.id.runtime_cheats_list)!!
        assertEquals(2, list.adapter!!.itemCount)
        // The group header shows enabled/total counts: 0/2 before and 1/2 after enabling Fast.
        withText(list, "Speed (0/2)").let { (it.parent as View).performClick() }
        idle()
        assertEquals(4, list.adapter!!.itemCount)
        // Two parents up from the "Fast" label is the row that holds its checkbox.
        val fast = withText(list, "Fast").parent.parent as ViewGroup
        views(fast).first { it is MaterialCheckBox }.performClick()
        idle()
        assertTrue(NativeLibrary.getRuntimeCheats().first { it.name == "Fast" }.enabled)
        assertNotNull(withText(list, "Speed (1/2)"))
    }

    @Test fun gamepadAOpensTheDrawerAsBack() {
        // The hook is installed once per process; each Robolectric test has a new Application.
        (ControllerNavigationGlobalHook::class.java.getDeclaredField("installed").apply { isAccessible = true }
            .get(null) as AtomicBoolean).set(false)
        // After the reset the hook is installed on this test's Application.
        ControllerNavigationGlobalHook.installIfNeeded(RuntimeEnvironment.getApplication())
        // With confirm and back swapped, gamepad A acts as back. In EmulationActivity that must
        // start opening the drawer instead of finishing.
        BooleanSetting.INVERT_CONFIRM_BACK_CONTROLLER_BUTTONS.setBoolean(true)
        val act = Robolectric.buildActivity(EmulationActivity::class.java).setup().get()
        val drawer = act.findViewById<DrawerLayout>(R.id.drawer_layout)!!
        var state = DrawerLayout.STATE_IDLE
        drawer.addDrawerListener(object : DrawerLayout.SimpleDrawerListener() {
            override fun onDrawerStateChanged(newState: Int) { state = newState }
        })
        val a = KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, 0, 0, 0, 0, InputDevice.SOURCE_GAMEPAD)
        // The key goes through the window callback and must be consumed there.
        assertTrue(act.window.callback.dispatchKeyEvent(a))
        assertEquals(DrawerLayout.STATE_SETTLING, state)
        assertFalse(act.isFinishing)
    }

    @Test fun overlayShowsTheChosenControlsInTheSavedColourAndOpacity() {
        // Stores one entry for every control, enabled only for those passed in.
        fun show(vararg shown: OverlayControl) =
            NativeConfig.setOverlayControlData(OverlayControl.entries.map { OverlayControlData(it.id, it in shown) }.toTypedArray())
        // Red body colour with the LETTERS style and no per-control overrides. At opacity 50 the
        // test expects paint alpha 127, half of 255 rounded down.
        OverlayColors.write(0xFFFF0000.toInt(), OverlayColors.LETTERS, emptyMap())
        IntSetting.OVERLAY_OPACITY.setInt(50)
        show(OverlayControl.BUTTON_A)
        install("overlay.nsp")
        val act = openGame("overlay.nsp").get()
        val overlay = act.findViewById<InputOverlay>(R.id.surface_input_overlay)!!
        // 1 shl 30 is the value of MeasureSpec.EXACTLY, so the overlay is measured at exactly
        // 1600×900.
        overlay.measure(1600 or (1 shl 30), 900 or (1 shl 30)); overlay.layout(0, 0, 1600, 900)
        // Each drawn icon as the control at its centre and the paint's alpha.
        fun drawn() = mutableListOf<Pair<OverlayControl, Int>>().also { out ->
            overlay.draw(object : Canvas() {
                // Each bitmap is matched to the control whose default landscape position, scaled
                // to 1600×900 and rounded, equals the bitmap's rounded centre. first throws if no
                // control matches.
                override fun drawBitmap(b: Bitmap, l: Float, t: Float, p: Paint?) {
                    out += OverlayControl.entries.first { c -> c.getDefaultPositionForLayout(OverlayLayout.Landscape)
                        .let { (x, y) -> (x * 1600).roundToInt() == (l + b.width / 2f).roundToInt() && (y * 900).roundToInt() == (t + b.height / 2f).roundToInt() } } to p!!.alpha
                }
            })
        }
        assertEquals(listOf(OverlayControl.BUTTON_A to 127), drawn())
        // resolved must give the saved red for BUTTON_A from previewBody and previewOverrides.
        assertEquals(0xFFFF0000.toInt(), OverlayColors.resolved(overlay.previewBody, OverlayControl.BUTTON_A.id, overlay.previewOverrides))
        // A control ticked in the drawer shows once the drawer closes.
        show(OverlayControl.BUTTON_A, OverlayControl.BUTTON_B)
        act.findViewById<DrawerLayout>(R.id.drawer_layout)!!.run { openDrawer(GravityCompat.START, false); closeDrawer(GravityCompat.START, false) }
        // Both controls must now be drawn, A before B.
        assertEquals(listOf(OverlayControl.BUTTON_A, OverlayControl.BUTTON_B), drawn().map { it.first })
        // Clears the stored overlay controls so later tests don't inherit them.
        NativeConfig.setOverlayControlData(emptyArray())
    }
}
