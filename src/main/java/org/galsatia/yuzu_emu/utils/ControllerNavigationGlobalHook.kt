/*
 * Rewires gamepad key handling for the app's own activities when a setting is on. installIfNeeded
 * registers a lifecycle listener once per process. On each activity create and resume,
 * installHookIfNeeded wraps the window's existing Window.Callback in
 * ControllerNavigationWindowCallback, which forwards everything unchanged except gamepad key
 * events. For those, button A fires the activity's back dispatcher and button B is re-sent as a
 * DPAD_CENTER key. The exception is when the emulation surface is showing and focus is inside the
 * input overlay: then keys pass through untouched.
 */
package org.galsatia.yuzu_emu.utils

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.view.InputDevice
import android.view.KeyEvent
import android.view.View
import android.view.Window
import androidx.activity.ComponentActivity
import club.nordalix.mobile.R
import java.util.concurrent.atomic.AtomicBoolean
import org.galsatia.yuzu_emu.NativeLibrary
import org.galsatia.yuzu_emu.features.settings.model.BooleanSetting

internal object ControllerNavigationGlobalHook {
    /**
     * Process-wide guard so the lifecycle callbacks are registered at most once, even if
     * installIfNeeded is called from several threads.
     */
    private val installed = AtomicBoolean(false)

    @JvmStatic
    fun installIfNeeded(application: Application) {
        // compareAndSet flips false to true for exactly one caller; every later call returns here.
        if (!installed.compareAndSet(false, true)) {
            return
        }
        application.registerActivityLifecycleCallbacks(HookInstaller)
    }

    /**
     * Installs on both create and resume; the wrapper type check in installHookIfNeeded makes the
     * resume call a no-op when the create call already succeeded.
     */
    private object HookInstaller : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            installHookIfNeeded(activity)
        }

        override fun onActivityStarted(activity: Activity) = Unit

        override fun onActivityResumed(activity: Activity) {
            installHookIfNeeded(activity)
        }

        override fun onActivityPaused(activity: Activity) = Unit

        override fun onActivityStopped(activity: Activity) = Unit

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

        override fun onActivityDestroyed(activity: Activity) = Unit
    }

    private fun installHookIfNeeded(activity: Activity) {
        // Only activities whose class name starts with org.galsatia are hooked; any other activity
        // keeps its own key handling.
        if (!activity.javaClass.name.startsWith("org.galsatia")) {
            return
        }

        // Without a window or an existing callback there is nothing to delegate to, so nothing is
        // installed.
        val window = activity.window ?: return
        val callback = window.callback ?: return
        // Prevents nesting a second wrapper on every resume.
        if (callback is ControllerNavigationWindowCallback) {
            return
        }

        window.callback = ControllerNavigationWindowCallback(activity, callback)
    }

    /**
     * Kotlin interface delegation forwards every Window.Callback method to the original callback;
     * only dispatchKeyEvent is overridden.
     */
    private class ControllerNavigationWindowCallback(
        private val activity: Activity,
        private val delegate: Window.Callback,
    ) : Window.Callback by delegate {
        /**
         * Null for activities that are not a ComponentActivity; those get no remapping, because
         * there is no back dispatcher to call.
         */
        private val componentActivity = activity as? ComponentActivity

        override fun dispatchKeyEvent(event: KeyEvent): Boolean {
            // A finishing or destroyed activity gets the original behavior, so no back press is
            // dispatched into it.
            if (activity.isFinishing || activity.isDestroyed) {
                return delegate.dispatchKeyEvent(event)
            }

            // The setting is read on every key event, so toggling it takes effect without
            // reinstalling; when it is off, input is untouched.
            if (!BooleanSetting.INVERT_CONFIRM_BACK_CONTROLLER_BUTTONS.getBoolean(false)) {
                return delegate.dispatchKeyEvent(event)
            }

            val source = event.source
            val device =
                event.device ?: InputDevice.getDevice(event.deviceId)
            // With no device found this is 0, leaving only the event's own source to decide.
            val deviceSources = device?.sources ?: 0
            // Each clause needs both bits of its pair, tested first on the event source and then
            // on the device's sources. An event whose source carries the gamepad bits matches the
            // first clause even when the device lookup returned null.
            val isGamepad = (source and (InputDevice.SOURCE_GAMEPAD or InputDevice.SOURCE_CLASS_BUTTON)) ==
                    (InputDevice.SOURCE_GAMEPAD or InputDevice.SOURCE_CLASS_BUTTON) ||
                    (source and (InputDevice.SOURCE_JOYSTICK or InputDevice.SOURCE_CLASS_JOYSTICK)) ==
                    (InputDevice.SOURCE_JOYSTICK or InputDevice.SOURCE_CLASS_JOYSTICK) ||
                    (source and (InputDevice.SOURCE_DPAD or InputDevice.SOURCE_CLASS_BUTTON)) ==
                    (InputDevice.SOURCE_DPAD or InputDevice.SOURCE_CLASS_BUTTON) ||
                    (deviceSources and (InputDevice.SOURCE_GAMEPAD or InputDevice.SOURCE_CLASS_BUTTON)) ==
                    (InputDevice.SOURCE_GAMEPAD or InputDevice.SOURCE_CLASS_BUTTON) ||
                    (deviceSources and (InputDevice.SOURCE_JOYSTICK or InputDevice.SOURCE_CLASS_JOYSTICK)) ==
                    (InputDevice.SOURCE_JOYSTICK or InputDevice.SOURCE_CLASS_JOYSTICK) ||
                    (deviceSources and (InputDevice.SOURCE_DPAD or InputDevice.SOURCE_CLASS_BUTTON)) ==
                    (InputDevice.SOURCE_DPAD or InputDevice.SOURCE_CLASS_BUTTON)

            if (!isGamepad) {
                return delegate.dispatchKeyEvent(event)
            }

            val normalizedActivity = componentActivity ?: return delegate.dispatchKeyEvent(event)
            // EmulationActivity counts as the emulation host only while the native core reports
            // running; otherwise it is remapped like any other screen.
            val isEmuHost =
                activity.javaClass.name == "org.galsatia.yuzu_emu.activities.EmulationActivity" &&
                    NativeLibrary.isRunning()

            if (isEmuHost) {
                // The surface must be shown (attached, with all ancestors visible) and itself
                // VISIBLE; otherwise the remap below applies.
                val surfaceEmulation = activity.findViewById<View>(R.id.surface_emulation)
                val surfaceVisible = surfaceEmulation != null && surfaceEmulation.isShown &&
                    surfaceEmulation.visibility == View.VISIBLE
                if (surfaceVisible) {
                    // Keys for the input overlay during emulation are passed through unchanged
                    val focused = activity.currentFocus ?: return delegate.dispatchKeyEvent(event)
                    // Focus on the overlay or on any child of it passes the key through; focus
                    // elsewhere falls through to the remap.
                    val inputOverlay = activity.findViewById<View>(R.id.surface_input_overlay)
                    if (inputOverlay != null && isDescendantOrSelf(inputOverlay, focused)) {
                        return delegate.dispatchKeyEvent(event)
                    }
                }
            }

            // For A, only the first ACTION_DOWN (repeatCount 0) fires back. Held repeats and the
            // ACTION_UP are consumed, so the original A handling never sees them. Any other action
            // returns false without delegating.
            return when (event.keyCode) {
                KeyEvent.KEYCODE_BUTTON_A -> {
                    when (event.action) {
                        KeyEvent.ACTION_DOWN -> {
                            if (event.repeatCount == 0) {
                                normalizedActivity.onBackPressedDispatcher.onBackPressed()
                            }
                            true
                        }
                        KeyEvent.ACTION_UP -> true
                        else -> false
                    }
                }

                // B is rebuilt as DPAD_CENTER, keeping timing, action, repeat, meta, device, scan
                // code, flags and source. Focused views therefore react as to a center press from
                // the same controller, and down and up stay paired.
                KeyEvent.KEYCODE_BUTTON_B -> {
                    delegate.dispatchKeyEvent(
                        KeyEvent(
                            event.downTime,
                            event.eventTime,
                            event.action,
                            KeyEvent.KEYCODE_DPAD_CENTER,
                            event.repeatCount,
                            event.metaState,
                            event.deviceId,
                            event.scanCode,
                            event.flags,
                            event.source,
                        ),
                    )
                }

                else -> delegate.dispatchKeyEvent(event)
            }
        }

        /**
         * Walks parent links upward from view. It returns false for a null view, and also when the
         * chain ends at a parent that is not a View, such as the window root.
         */
        private fun isDescendantOrSelf(ancestor: View, view: View?): Boolean {
            var current: View? = view
            while (current != null) {
                if (current === ancestor) {
                    return true
                }
                current = current.parent as? View
            }
            return false
        }
    }
}
