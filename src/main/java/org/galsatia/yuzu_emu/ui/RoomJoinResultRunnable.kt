package org.galsatia.yuzu_emu.ui

import android.widget.Toast
import club.nordalix.mobile.R
import org.galsatia.yuzu_emu.dialogs.LobbyDialog
import org.galsatia.yuzu_emu.network.NetPlayManager

/** Reports a room join on the lobby's thread: success closes the lobby, an error stays in it. */
class RoomJoinResultRunnable(private val result: Int, private val dialog: LobbyDialog) : Runnable {
    override fun run() {
        val context = dialog.context
        if (result == NetPlayManager.JOIN_OK) {
            Toast.makeText(context, R.string.multiplayer_joined, Toast.LENGTH_SHORT).show()
            dialog.dismiss()
        } else {
            Toast.makeText(context, context.getString(R.string.multiplayer_join_failed, result), Toast.LENGTH_SHORT).show()
        }
    }
}
