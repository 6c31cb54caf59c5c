/*
 * Loads a game's icon into an ImageView and remembers, per view, which game (and icon hash) it
 * shows, so that OwnerPayloadCodeTask can reload only views whose icon changed. The icon is the
 * game's own image file next to it (same name, .png), else the app's placeholder.
 */
package org.galsatia.yuzu_emu.utils

import android.graphics.BitmapFactory
import android.widget.ImageView
import java.io.File
import java.util.WeakHashMap
import org.galsatia.yuzu_emu.model.Game

class GameIconTarget(val game: Game, val iconHash: Int?)

/** The game and icon hash each view shows now. */
val gameIconTargets: MutableMap<ImageView, GameIconTarget> = WeakHashMap()

object GameIconUtils {
    fun loadGameIcon(game: Game, imageView: ImageView) {
        val icone = File(game.path.substringBeforeLast('.') + ".png")
        val bytes = if (game.path.isNotEmpty() && icone.isFile) icone.readBytes() else null
        val bitmap = bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        if (bitmap != null) imageView.setImageBitmap(bitmap) else imageView.setImageResource(android.R.drawable.sym_def_app_icon)
        gameIconTargets[imageView] = GameIconTarget(game, bytes?.contentHashCode())
    }
}

/** No-op action handed to dialogs that need one. */
class NoOpAction : Function0<Unit> {
    override fun invoke() {}

    companion object {
        @JvmField
        val INSTANCE = NoOpAction()
    }
}
