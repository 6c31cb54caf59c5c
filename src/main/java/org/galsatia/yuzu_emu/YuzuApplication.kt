/*
 * The app's Application: keeps the application context for code that has none at hand, starts
 * Nordalix (no network here) and installs the gamepad navigation hook.
 * applyLanguage gives a context in the language saved as "idioma" in the Nordalix settings, or the
 * context unchanged when none is saved.
 */
package org.galsatia.yuzu_emu

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import club.nordalix.mobile.Nordalix
import java.util.Locale
import org.galsatia.yuzu_emu.utils.ControllerNavigationGlobalHook

class YuzuApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        appContext = applicationContext
        Nordalix.init(this)
        ControllerNavigationGlobalHook.installIfNeeded(this)
    }

    companion object {
        @JvmStatic lateinit var appContext: Context

        @JvmStatic fun applyLanguage(context: Context): Context {
            val idioma = Nordalix.prefs(context).getString("idioma", "").orEmpty()
            if (idioma.isEmpty()) return context
            val config = Configuration(context.resources.configuration)
            config.setLocale(Locale.forLanguageTag(idioma))
            return context.createConfigurationContext(config)
        }
    }
}
