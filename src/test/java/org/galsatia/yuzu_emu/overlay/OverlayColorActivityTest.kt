package org.galsatia.yuzu_emu.overlay

import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import org.galsatia.yuzu_emu.features.settings.model.IntSetting
import org.galsatia.yuzu_emu.features.settings.ui.OverlayColorSettingsFunction
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class OverlayColorActivityTest {
    private fun open(destination: Int): OverlayColorActivity {
        val intent = OverlayColorSettingsFunction.INSTANCE.invoke(RuntimeEnvironment.getApplication()) as Intent
        intent.putExtra(OverlayColorActivity.EXTRA_OVERLAY_COLOR_START_DESTINATION, destination)
        return Robolectric.buildActivity(OverlayColorActivity::class.java, intent).setup().get()
    }

    private fun list(a: OverlayColorActivity) = a.findViewById<RecyclerView>(club.nordalix.mobile.R.id.list_overlay_color)!!.also {
        ShadowLooper.idleMainLooper(); it.measure(0, 0); it.layout(0, 0, 1080, 20000)
    }

    @Test
    fun appliesBuiltInPalette() {
        val a = open(1)
        val rv = list(a)
        // rows: header, app theme, original, eden, joycon
        rv.findViewHolderForAdapterPosition(4)!!.itemView.performClick()
        assertEquals(0xFF0AB9E6.toInt(), IntSetting.OVERLAY_COLOR.getInt(false))
    }
}
