/*
 * Touch listener for a slider on the emulation screen. It keeps the DrawerLayout from intercepting
 * the drag and, when the finger lifts or the gesture is cancelled, calls onValueCommitted with the
 * slider's integer value if that differs from the value at touch-down. startValue is a shared
 * Ref.FloatRef written on press and read on release.
 */
package org.galsatia.yuzu_emu.dialogs

import android.view.MotionEvent
import android.view.View
import androidx.drawerlayout.widget.DrawerLayout
import club.nordalix.mobile.R
import com.google.android.material.slider.Slider
import kotlin.jvm.internal.Ref
import org.galsatia.yuzu_emu.fragments.EmulationFragment

class SliderCommitTouchListener(
    private val owner: QuickSettings,
    private val startValue: Ref.FloatRef,
    private val slider: Slider,
    private val onValueCommitted: QuickSettingsIntCallback
) : View.OnTouchListener {
    override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
        val fragment = owner.fragment as EmulationFragment
        val drawerLayout: DrawerLayout? =
            fragment.view?.findViewById(R.id.drawer_layout)

        when (motionEvent.action) {
            MotionEvent.ACTION_DOWN -> {
                drawerLayout?.requestDisallowInterceptTouchEvent(true)
                // Recording the value on press lets the release skip the callback when the slider
                // ends where it started.
                startValue.element = slider.value
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                drawerLayout?.requestDisallowInterceptTouchEvent(false)
                // Pressed at 50.0 and released at 72.4, this calls onValueCommitted(72); released
                // at 50.0, nothing is called. A cancelled gesture commits the same way.
                if (slider.value != startValue.element) {
                    onValueCommitted.invoke(slider.value.toInt())
                }
            }
        }
        // Returning false leaves the slider's own touch handling in place, so it still moves with
        // the finger.
        return false
    }
}
