/* The app's theme: one style for every screen, applied before a screen inflates its views. */
package org.galsatia.yuzu_emu.utils

import android.app.Activity
import android.content.Context
import android.view.ContextThemeWrapper
import club.nordalix.mobile.R

object ThemeHelper {
    fun activeThemeStyleRes(): Int = R.style.Theme_Eden_Main

    fun setTheme(activity: Activity) = activity.setTheme(activeThemeStyleRes())

    fun themedContext(context: Context): Context = ContextThemeWrapper(context, activeThemeStyleRes())
}
