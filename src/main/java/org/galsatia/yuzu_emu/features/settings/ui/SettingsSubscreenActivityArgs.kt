/*
 * Rebuilds the settings subscreen activity's arguments from a Bundle. The destination argument is
 * required and must be non-null, while game is optional and becomes null when its key is absent.
 * Each value is read with the deprecated untyped Bundle.get and cast, but only after checking that
 * the target type is Parcelable or Serializable.
 */
package org.galsatia.yuzu_emu.features.settings.ui

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import java.io.Serializable
import org.galsatia.yuzu_emu.model.Game

data class SettingsSubscreenActivityArgs(
    val destination: SettingsSubscreen,
    val game: Game?
) : NavArgs {
    companion object {
        @JvmStatic
        @Suppress("DEPRECATION")
        fun fromBundle(bundle: Bundle): SettingsSubscreenActivityArgs {
            // The class loader is set first so that Parcelable values in the bundle can be
            // unmarshalled into this app's classes.
            bundle.classLoader = SettingsSubscreenActivityArgs::class.java.classLoader
            val __destination: SettingsSubscreen?
            if (bundle.containsKey("destination")) {
                // The check runs on the class itself, not on the stored value, so it either passes
                // on every call or throws on every call.
                if (Parcelable::class.java.isAssignableFrom(SettingsSubscreen::class.java) ||
                    Serializable::class.java.isAssignableFrom(SettingsSubscreen::class.java)
                ) {
                    __destination = bundle.get("destination") as SettingsSubscreen?
                } else {
                    throw UnsupportedOperationException(
                        SettingsSubscreen::class.java.name +
                            " must implement Parcelable or Serializable or must be an Enum."
                    )
                }
            } else {
                throw IllegalArgumentException("Required argument \"destination\" is missing and does not have an android:defaultValue")
            }
            // A key that is present but mapped to null still fails here, apart from the
            // missing-key case above.
            if (__destination == null) {
                throw IllegalArgumentException("Argument \"destination\" is marked as non-null but was passed a null value.")
            }
            val __game: Game?
            if (bundle.containsKey("game")) {
                if (Parcelable::class.java.isAssignableFrom(Game::class.java) ||
                    Serializable::class.java.isAssignableFrom(Game::class.java)
                ) {
                    __game = bundle.get("game") as Game?
                } else {
                    throw UnsupportedOperationException(
                        Game::class.java.name +
                            " must implement Parcelable or Serializable or must be an Enum."
                    )
                }
            } else {
                // Unlike destination, a missing game key is not an error.
                __game = null
            }
            return SettingsSubscreenActivityArgs(__destination, __game)
        }
    }
}
