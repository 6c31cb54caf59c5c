/*
 * Connects this device to a Wi-Fi Direct peer as a group client and reports the group owner's IP,
 * or removes the current group. ligar registers a connection-change receiver, starts a 40-second
 * timeout, then calls connect. Both the connect callback and every broadcast query the connection
 * info, and the listener ends the attempt once a group forms with this device as client. All exits
 * go through fim, which runs only once.
 */
package club.nordalix.mobile

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.WpsInfo
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pInfo
import android.net.wifi.p2p.WifiP2pManager
import android.os.Build
import android.os.Handler
import android.os.Looper

/** Conexão Wi-Fi Direct com um dispositivo P2P: liga como cliente do grupo e devolve o ip
 *  do dono do grupo, ou desfaz o grupo atual. */
object TvDireto {

    // Conecta ao dispositivo P2P `dev` e chama cb(ip do dono do grupo) assim que o grupo fica
    // pronto; chama cb(null) em caso de falha ou após 40s sem resposta. cb é chamado uma só vez.
    @SuppressLint("MissingPermission")
    fun ligar(ctx: Context, dev: String, cb: (String?) -> Unit) {
        // Without a manager/channel pair, cb gets null at once and nothing is registered or
        // scheduled.
        val (mgr, ch) = TvBusca.p2p(ctx) ?: return cb(null)

        val handler = Handler(Looper.getMainLooper())
        // Flag shared by the timeout, the listener and the connect callbacks, so that only the
        // first of them reaches cb.
        var feito = false
        // Declared lateinit because fim refers to it before it is assigned; fim is only reached
        // after the assignment below.
        lateinit var rec: BroadcastReceiver

        fun fim(s: String?) {
            if (feito) return
            feito = true
            // Cancels the pending 40-second timeout once a result arrives.
            handler.removeCallbacksAndMessages(null)
            try {
                // Throws if registration failed earlier; that is ignored so cb still runs.
                ctx.applicationContext.unregisterReceiver(rec)
            } catch (_: Exception) {
            }
            cb(s)
        }

        // Só termina quando o grupo está formado e este aparelho é cliente — aí o dono do grupo
        // tem o ip que interessa.
        val listener = WifiP2pManager.ConnectionInfoListener { info: WifiP2pInfo? ->
            if (info != null && info.groupFormed && !info.isGroupOwner) {
                // A formed group with no owner address keeps waiting for a later broadcast or the
                // timeout.
                info.groupOwnerAddress?.let { fim(it.hostAddress) }
            }
        }

        // A cada mudança de conexão P2P, consulta de novo as informações do grupo.
        rec = object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) {
                try {
                    // Late answers after fim are harmless, since the feito flag makes fim return
                    // early.
                    mgr.requestConnectionInfo(ch, listener)
                } catch (_: Exception) {
                }
            }
        }
        try {
            if (Build.VERSION.SDK_INT >= 33) {
                ctx.applicationContext.registerReceiver(
                    rec, IntentFilter(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION),
                    Context.RECEIVER_NOT_EXPORTED
                )
            } else {
                ctx.applicationContext.registerReceiver(rec, IntentFilter(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION))
            }
        } catch (_: Exception) {
        }
        // Desiste se nada acontecer em 40s.
        handler.postDelayed({ fim(null) }, 40000)

        val cfg = WifiP2pConfig().apply {
            deviceAddress = dev
            // 0 is the lowest group-owner intent (range 0–15), so the peer is asked to be owner.
            groupOwnerIntent = 0 // este aparelho fica cliente; a outra ponta vira dona do grupo
            wps.setup = WpsInfo.PBC
        }
        try {
            mgr.connect(ch, cfg, object : WifiP2pManager.ActionListener {
                override fun onSuccess() {
                    // Success only means the request was accepted; if the group isn't ready yet,
                    // the listener ignores this answer and a later broadcast queries again.
                    try { mgr.requestConnectionInfo(ch, listener) } catch (_: Exception) {}
                }
                override fun onFailure(reason: Int) {
                    // Ocupado: pode já haver uma conexão em andamento — consulta o grupo mesmo assim.
                    if (reason == WifiP2pManager.BUSY) {
                        try { mgr.requestConnectionInfo(ch, listener) } catch (_: Exception) {}
                    } else {
                        // Any other failure reason ends the attempt with null without waiting for
                        // the timeout.
                        fim(null)
                    }
                }
            })
        } catch (_: Exception) {
            fim(null)
        }
    }

    // Desfaz o grupo Wi-Fi Direct atual.
    fun desligar(ctx: Context) {
        val (mgr, ch) = TvBusca.p2p(ctx) ?: return
        try {
            // With a null listener, a failed removal is not reported.
            mgr.removeGroup(ch, null)
        } catch (_: Exception) {
        }
    }

}
