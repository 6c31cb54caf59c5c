/*
 * Carries an owner, an optional payload and an int code into one of three actions chosen by
 * classId. The first constructor serves ids 0 and 2, where the owner is a GameActivity or an
 * ImageView; both implement KeyEvent.Callback. The second constructor always sets id 1 for a
 * DeviceProfileWriter. An owner or payload of the wrong type fails with ClassCastException in
 * run().
 */
package club.nordalix.mobile

import android.view.KeyEvent
import android.widget.ImageView
import androidx.profileinstaller.DeviceProfileWriter
import androidx.profileinstaller.ProfileInstaller
import org.galsatia.yuzu_emu.model.Game
import org.galsatia.yuzu_emu.utils.GameIconUtils
import org.galsatia.yuzu_emu.utils.gameIconTargets

class OwnerPayloadCodeTask : Runnable {
    val classId: Int
    val owner: Any
    val payload: Any?
    val code: Int

    constructor(callback: KeyEvent.Callback, payload: Any?, code: Int, classId: Int) {
        this.classId = classId
        this.owner = callback
        this.payload = payload
        this.code = code
    }

    constructor(deviceProfileWriter: DeviceProfileWriter, code: Int, payload: Any?) {
        this.classId = 1
        this.owner = deviceProfileWriter
        this.code = code
        this.payload = payload
    }

    override fun run() {
        when (classId) {
            0 -> GameActivity.showToast(owner as GameActivity, payload as String, code)
            // Id 1 passes code and payload straight to the writer's diagnostics.
            1 -> (DeviceProfileWriter::class.java.getDeclaredField("mDiagnostics").apply { isAccessible = true }
                .get(owner as DeviceProfileWriter) as ProfileInstaller.DiagnosticsCallback).onResultReceived(code, payload)
            else -> {
                val imageView = owner as ImageView
                val game = payload as Game
                val gameIconTarget = gameIconTargets[imageView]
                if (gameIconTarget != null) {
                    val targetGame = gameIconTarget.game
                    // Reload only when the view still shows this game and its icon has changed
                    if (targetGame.path == game.path && targetGame.programId == game.programId) {
                        val iconHash = gameIconTarget.iconHash
                        // code acts as the icon hash. With a stored hash of 42 and code 42 nothing
                        // reloads, while 42 against 17, or no stored hash at all, triggers a
                        // reload.
                        if (iconHash == null || iconHash != code) {
                            GameIconUtils.loadGameIcon(game, imageView)
                        }
                    }
                }
            }
        }
    }
}
