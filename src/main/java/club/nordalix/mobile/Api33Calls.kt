/*
 * Wraps Android calls that exist only on newer API levels: typed Bundle and Intent getters that
 * name the expected class, back-gesture registration and GameState creation. Each method is a
 * one-line pass-through marked @DoNotInline, so the newer call stays in its own method. The
 * getters return null when the key is missing or the stored value is not of the requested class.
 */
package club.nordalix.mobile

import android.app.GameState
import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher
import androidx.annotation.DoNotInline
import java.io.Serializable
import org.galsatia.yuzu_emu.applets.keyboard.SoftwareKeyboard
import org.galsatia.yuzu_emu.model.Game
import org.galsatia.yuzu_emu.model.GameDir
import org.galsatia.yuzu_emu.model.License

object Api33Calls {
    @DoNotInline
    fun newGameState(isLoading: Boolean): GameState = GameState(isLoading, GameState.MODE_GAMEPLAY_UNINTERRUPTIBLE)

    @DoNotInline
    fun getGame(bundle: Bundle): Any? = bundle.getParcelable("Game", Game::class.java)

    @DoNotInline
    fun getLicense(bundle: Bundle): Any? = bundle.getParcelable("License", License::class.java)

    @DoNotInline
    fun asBackCallback(callback: Any): OnBackInvokedCallback = callback as OnBackInvokedCallback

    @DoNotInline
    fun noOp() {}

    @DoNotInline
    fun getKeyboardConfig(bundle: Bundle): Serializable? =
        bundle.getSerializable("keyboard_config", SoftwareKeyboard.KeyboardConfig::class.java)

    @DoNotInline
    fun registerBackCallback(
        dispatcher: OnBackInvokedDispatcher,
        callback: OnBackInvokedCallback
    ) {
        // PRIORITY_OVERLAY lets this callback receive back events ahead of callbacks registered at
        // default priority.
        dispatcher.registerOnBackInvokedCallback(
            OnBackInvokedDispatcher.PRIORITY_OVERLAY,
            callback
        )
    }

    @DoNotInline
    fun getNfcTag(intent: Intent): Any? = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG, Tag::class.java)

    @DoNotInline
    fun getGameDir(bundle: Bundle): Any? = bundle.getParcelable("GameDir", GameDir::class.java)
}
