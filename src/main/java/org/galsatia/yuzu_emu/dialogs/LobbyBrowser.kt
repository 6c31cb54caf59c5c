/*
 * Opens the public lobby dialog and joins rooms from it. LobbyDialog's adapter calls join with the
 * tapped room. join runs the connection through FourValueTask on a new thread, and first asks for
 * a password when the room has one. RoomViewHolder gives each room card rounded corners. ScoreItem
 * pairs a room with a score.
 */
package org.galsatia.yuzu_emu.dialogs

import android.content.Context
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import club.nordalix.mobile.FourValueTask
import club.nordalix.mobile.Nordalix
import club.nordalix.mobile.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlin.concurrent.thread
import org.galsatia.yuzu_emu.databinding.ShapeAppearanceParts
import org.galsatia.yuzu_emu.databinding.ItemLobbyRoomBinding
import org.galsatia.yuzu_emu.features.fetcher.ReleaseAdapter
import org.galsatia.yuzu_emu.network.NetPlayManager

object LobbyBrowser {
    data class ScoreItem(val score: Double, val item: NetPlayManager.RoomInfo)

    object LobbyRoomAdapter {
        class RoomViewHolder(val adapter: ReleaseAdapter, val binding: ItemLobbyRoomBinding) :
            RecyclerView.ViewHolder(binding.root) {
            init {
                binding.root.shapeAppearanceModel = ShapeAppearanceParts().apply {
                    // This is 12 dp in pixels, so at density 3.0 every corner has a 36 px radius.
                    setAllCornerSizes(binding.root.resources.displayMetrics.density * 12f)
                }.build()
            }
        }
    }

    fun show(context: Context): LobbyDialog = LobbyDialog(context).also { it.show() }

    /** Asks for the password of a locked room, then joins off the main thread. */
    fun join(dialog: LobbyDialog, room: NetPlayManager.RoomInfo) {
        val context = dialog.context
        // With no saved "netplay_nickname", the default nickname string is used, so username is
        // never null.
        val username = Nordalix.prefs(context).getString("netplay_nickname", null)
            ?: context.getString(R.string.multiplayer_default_nickname)
        if (!room.hasPassword) {
            // The join runs on a new thread, so the main thread does not wait for it.
            thread { FourValueTask(room, username, null, dialog, 3).run() }
            return
        }
        val input = EditText(context)
        MaterialAlertDialogBuilder(context)
            .setTitle(R.string.multiplayer_password)
            .setView(input)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val password = input.text.toString()
                // The text is read when OK is tapped, so an empty field sends an empty password,
                // not null. Cancel joins nothing.
                thread { FourValueTask(room, username, password, dialog, 3).run() }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }
}
