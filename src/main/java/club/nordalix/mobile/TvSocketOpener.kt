/*
 * Turns an accepted TV pairing into an open stream socket. A null address reports a refusal;
 * otherwise a new thread is started with TvSocketTask. The companion's connectToTv either hands
 * a connected socket to tvComecar or reports an error.
 */
package club.nordalix.mobile

import java.net.InetSocketAddress
import java.net.Socket
import kotlin.jvm.internal.Lambda

internal class TvSocketOpener(
    private val activity: GameActivity,
    private val t: TvBusca.Tv
) : Lambda<Unit>(1), Function1<String?, Unit> {

    override fun invoke(ip: String?) {
        if (ip == null) {
            activity.tvLigarErro("A TV não aceitou a conexão. Confira se o NORDALIX TV está aberto e aceite o pedido na TV.")
            return
        }
        Thread(TvSocketTask(activity, t, ip, 1)).start()
    }

    companion object {
        @JvmStatic
        fun connect(activity: GameActivity, t: TvBusca.Tv, ip: String) {
            connectToTv(activity, t, ip)
        }

        // Tries up to 6 times to open the stream socket on the TV.
        private fun connectToTv(activity: GameActivity, t: TvBusca.Tv, ip: String) {
            var socket: Socket? = null
            // Each attempt waits up to 3000 ms to connect to port TvBusca.PORTA (47920) and pauses
            // 800 ms after a failure, so six failures take up to about 22.8 seconds.
            for (attempt in 0 until 6) {
                try {
                    val candidate = Socket()
                    candidate.connect(InetSocketAddress(ip, TvBusca.PORTA), 3000)
                    socket = candidate
                    break
                } catch (e: Exception) {
                    Thread.sleep(800L)
                }
            }
            // socket stays null only if all six attempts failed.
            if (socket == null) {
                activity.tvLigarErro("Ligou na TV, mas o app NORDALIX TV não respondeu.")
            } else {
                activity.tvComecar(t, socket)
            }
        }
    }
}
