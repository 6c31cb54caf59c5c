/*
 * Reads the saved "switchLaterais" preference and, when it is "transparentes", hides both side
 * panels of the emulator layout and clears the surface's side margins. SwitchGraficos reads the
 * same preference through transparentes when choosing the aspect ratio.
 */
package club.nordalix

import android.content.Context
import android.view.View
import android.view.ViewGroup
import club.nordalix.mobile.R

/** Preferência "switchLaterais": com as laterais transparentes, os painéis
 *  laterais somem e a superfície do emulador ocupa a largura toda.
 *  Uso: Laterais.aplicar(view) depois de instalar o layout do emulador. */
object Laterais {

    /** Esconde os painéis laterais e zera as margens da superfície quando a
     *  preferência salva é "transparentes". */
    @JvmStatic fun aplicar(view: View) {
        val ctx = view.context
        if (transparentes(ctx)) {
            view.findViewById<View?>(R.id.painel_nordalix_esq)?.visibility = View.GONE
            view.findViewById<View?>(R.id.painel_nordalix_dir)?.visibility = View.GONE
            // Margins are zeroed only when the surface's params support margins; other param types
            // are left untouched.
            view.findViewById<View?>(R.id.surface_emulation)?.let { surface ->
                (surface.layoutParams as? ViewGroup.MarginLayoutParams)?.let { lp ->
                    lp.leftMargin = 0
                    lp.rightMargin = 0
                    // Reassigning the params makes the view request a new layout, so the cleared
                    // margins take effect on screen.
                    surface.layoutParams = lp
                }
            }
        }
    }

    /** Valor salvo de "switchLaterais" (padrão "escuras"). */
    @JvmStatic fun transparentes(ctx: Context) =
        ctx.getSharedPreferences("nordalix", Context.MODE_PRIVATE)
            .getString("switchLaterais", "escuras") == "transparentes"
}
