/*
 * Collects emulator error codes. Each code is logged and shown as a long toast, and then the
 * activity exits through sair().
 */
package club.nordalix.mobile

import android.util.Log
import android.widget.Toast
import kotlinx.coroutines.flow.FlowCollector

internal class EmulatorErrorCollector(private val activity: GameActivity) : FlowCollector<Int> {

    override suspend fun emit(code: Int) {
        Log.w("NORDALIX", "erro do emulador: $code")
        // Code 1 gets a game-specific message, and any other code gets the general one.
        Toast.makeText(
            activity,
            if (code == 1) "Este jogo não abriu neste emulador. Envie o relatório pelo menu para o suporte." else "O emulador encontrou um erro e precisou fechar.",
            Toast.LENGTH_LONG
        ).show()
        activity.sair()
    }
}
