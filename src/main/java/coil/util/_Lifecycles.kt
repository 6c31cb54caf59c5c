package coil.util

import android.content.Context
import android.content.Intent
import org.galsatia.yuzu_emu.overlay.OverlayColorActivity

/**
 * Project helpers the shrunk build left under the name coil.util._Lifecycles.
 */
object _Lifecycles {
    /** The intent that opens the overlay colour screen. */
    @JvmStatic
    fun createIntent(context: Context): Intent = Intent(context, OverlayColorActivity::class.java)
}
