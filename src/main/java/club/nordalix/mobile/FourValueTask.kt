/*
 * Packs four untyped values and an id into one Runnable, and run() casts them to the types the
 * chosen branch needs. Ids 0 to 2 only forward the cast values to a static elsewhere. Id 3 joins a
 * net-play room, and any other id finishes a content install. A value of the wrong type throws
 * ClassCastException, and a null in any non-nullable cast also fails.
 */
package club.nordalix.mobile

import android.view.Surface
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.swordfish.libretrodroid.GLRetroView
import java.util.concurrent.CountDownLatch
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Ref
import org.galsatia.yuzu_emu.dialogs.LobbyDialog
import org.galsatia.yuzu_emu.model.MessageDialogs
import org.galsatia.yuzu_emu.network.NetPlayManager
import org.galsatia.yuzu_emu.ui.RoomJoinResultRunnable
import org.galsatia.yuzu_emu.utils.NoOpAction
import org.galsatia.yuzu_emu.utils.RefreshAddonsAction

class FourValueTask(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val fourth: Any?,
    val classId: Int
) : Runnable {

    override fun run() {
        when (classId) {
            0 -> GameActivity.onTvConnected(
                first as GameActivity, second as TvStream, third as Surface, fourth as TvBusca.Tv
            )
            1 -> MainActivity.Bridge.callPageFunction(
                first as String, second as MainActivity, third as String, fourth as String
            )
            2 -> GLRetroView.runOnGlThread(
                first as Ref.ObjectRef<*>, second as Function0<*>, third as Ref.ObjectRef<*>, fourth as CountDownLatch
            )
            3 -> {
                val roomInfo = first as NetPlayManager.RoomInfo
                val username = second as String
                // Only the password is cast as nullable, so null is accepted here and passed on to
                // netPlayJoinRoom.
                val password = third as String?
                val dialog = fourth as LobbyDialog
                // The join runs on the thread executing run(). Its result is then posted to the
                // dialog's handler, so the dialog deals with it on that handler's thread.
                val netPlayJoinRoom = NetPlayManager.netPlayJoinRoom(roomInfo.ip, roomInfo.port, username, password)
                dialog.handler.post(RoomJoinResultRunnable(netPlayJoinRoom, dialog))
            }
            else -> {
                val installSuccess = first as Ref.BooleanRef
                val onSuccess = second as RefreshAddonsAction
                val activity = third as FragmentActivity
                val manager = fourth as FragmentManager
                // When the install succeeded, the success callback runs at once. Otherwise a
                // notice dialog built from the content_install_notice strings is shown, with
                // onSuccess handed to it.
                if (installSuccess.element) {
                    onSuccess.invoke()
                } else {
                    MessageDialogs.newInstance(
                        activity,
                        R.string.content_install_notice,
                        R.string.content_install_notice_description,
                        null,
                        0,
                        0,
                        onSuccess,
                        0,
                        NoOpAction.INSTANCE,
                        7668
                    ).show(manager, "MessageDialogFragment")
                }
            }
        }
    }
}
