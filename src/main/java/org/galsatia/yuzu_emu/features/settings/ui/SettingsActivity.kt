/*
 * Hosts the settings screen. Its extras are the SettingsSubscreenActivityArgs: the page to show
 * (destination) and, optionally, the game whose settings are edited.
 */
package org.galsatia.yuzu_emu.features.settings.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import org.galsatia.yuzu_emu.model.Game
import org.galsatia.yuzu_emu.utils.NativeConfig

class SettingsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = SettingsSubscreenActivityArgs.fromBundle(intent.extras ?: Bundle())
        title = args.game?.title ?: args.destination.name
        if (savedInstanceState == null) {
            val fragment = SettingsFragment()
            fragment.arguments = intent.extras
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, fragment)
                .commitNow()
        }
    }

    /** Leaving the screen saves its values: to the game's config while one is loaded, else to the global one. */
    override fun onStop() {
        super.onStop()
        if (NativeConfig.isPerGameConfigLoaded()) NativeConfig.savePerGameConfig() else NativeConfig.saveGlobalConfig()
    }

    companion object {
        fun launch(context: Context, destination: SettingsSubscreen, game: Game?) {
            val intent = Intent(context, SettingsActivity::class.java)
                .putExtra("destination", destination)
                .putExtra("game", game)
            context.startActivity(intent)
        }
    }
}
