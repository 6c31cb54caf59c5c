/*
 * Gathers TVs from several sources into one map and republishes the whole sorted list whenever an
 * entry is added or an mDNS service is lost. Source callbacks post to the main-thread handler
 * before touching achadas or the resolve queue, so that state changes on one thread only. mDNS
 * finds are queued and resolved one at a time before they become entries. comecar starts the
 * sources, and parar silences publishing and drops pending handler work.
 */
package club.nordalix.mobile

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.display.DisplayManager
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.p2p.WifiP2pManager
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings

/**
 * Achar TVs Nordalix sem escolha do usuário. Canais ao mesmo tempo:
 *
 *  1. Cabo: a TV plugada aparece como display "por apresentação" do
 *     próprio aparelho.
 *  2. TV de teste: endereço lido de Settings.Global "nordalix_tv_teste".
 *  3. Wi-Fi: serviço _samboxtv._tcp (mDNS).
 *  4. Pelo ar (Wi-Fi Direct): anúncios DNS-SD do mesmo tipo de serviço.
 *
 * Cada TV achada ou perdida chama aoMudar com a lista ordenada
 * (cabo, depois direto, depois o resto).
 */
class TvBusca(
    private val ctx: Context,
    private val aoMudar: (List<Tv>) -> Unit,
) {
    /**
     * The id carries a source prefix (c:, t:, w:, d:), so a TV seen again by the same source
     * replaces its entry instead of duplicating it. tela stays -1 unless the entry is a
     * presentation display.
     */
    data class Tv(
        val id: String,
        val nome: String,
        val via: String, // "cabo" | "wifi" | "direto"
        val host: String? = null,
        val porta: Int = PORTA,
        val dev: String? = null,   // endereço Wi-Fi Direct (d:)
        val tela: Int = -1,
    )

    // Acessados só na thread principal (handler.post); sem lock.
    private val achadas = LinkedHashMap<String, Tv>()
    private val handler = Handler(Looper.getMainLooper())

    // mDNS
    private val nsd = ctx.getSystemService(Context.NSD_SERVICE) as NsdManager
    private var nsdOuvindo: NsdManager.DiscoveryListener? = null
    /**
     * Services waiting to be resolved, drained head first by proximo.
     */
    private val resolver = ArrayDeque<NsdServiceInfo>()
    private var resolvendo = false
    /**
     * Set by parar and never cleared here; while true, mudou and proximo return at once.
     */
    private var parado = false

    /**
     * Posting lets this be called from NSD or P2P callback threads; same id means replace, then
     * republish.
     */
    private fun add(t: Tv) = handler.post { achadas[t.id] = t; mudou() }

    private fun mudou() {
        if (parado) return
        // sortedBy is stable, so insertion order holds within each group; entries w:Sala, c:2,
        // d:aa are published as c:2, d:aa, w:Sala.
        aoMudar(achadas.values.sortedBy { when (it.via) { "cabo" -> 0; "direto" -> 1; else -> 2 } })
    }

    // Um por vez.
    private fun proximo() {
        // Only one resolve runs at a time; the finishing callback calls proximo again for the next
        // queued service.
        if (resolvendo || parado) return
        val s = resolver.removeFirstOrNull() ?: return
        resolvendo = true
        try {
            nsd.resolveService(s, object : NsdManager.ResolveListener {
                override fun onResolveFailed(info: NsdServiceInfo, code: Int) {
                    // A failed service is dropped, but the slot is still freed so the queue keeps
                    // moving.
                    handler.post { resolvendo = false; proximo() }
                }
                override fun onServiceResolved(info: NsdServiceInfo) {
                    val host = info.host?.hostAddress
                    // Results without a host address are skipped; the w: key matches the one
                    // removed in onServiceLost.
                    if (host != null) add(Tv("w:${info.serviceName}", info.serviceName, "wifi", host, info.port))
                    handler.post { resolvendo = false; proximo() }
                }
            })
        } catch (_: Exception) {
            resolvendo = false
        }
    }

    /**
     * Each source has its own try block, so one failing leaves the others running. Wi-Fi Direct
     * starts only if no permission is missing, and nothing is requested here.
     */
    fun comecar() {
        // 1) CABO: a primeira tela "por apresentação" do aparelho.
        try {
            val disp = ctx.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
            // Only the first presentation display is taken; its displayId is both the id suffix
            // and tela.
            val tela = disp.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION).firstOrNull()
            if (tela != null)
                add(Tv("c:${tela.displayId}", tela.name ?: "TV no cabo", "cabo", tela = tela.displayId))
        } catch (_: Exception) {}

        // 2) TV DE TESTE: endereço lido das configurações globais, na porta padrão.
        try {
            var alvo = Settings.Global.getString(ctx.contentResolver, "nordalix_tv_teste")
            if (!alvo.isNullOrBlank())
                // Uses PORTA and via "wifi", so this entry sorts after cable and direct TVs.
                add(Tv("t:${alvo}", "TV de teste (cabo USB)", "wifi", alvo, PORTA))
        } catch (_: Exception) {}

        // 3) Wi-Fi (mDNS).
        try {
            val ouvinte = object : NsdManager.DiscoveryListener {
                override fun onDiscoveryStarted(serviceType: String) {}
                override fun onServiceFound(info: NsdServiceInfo) { handler.post { resolver.addLast(info); proximo() } }
                override fun onServiceLost(info: NsdServiceInfo) { handler.post { achadas.remove("w:${info.serviceName}"); mudou() } }
                override fun onDiscoveryStopped(serviceType: String) {}
                override fun onStartDiscoveryFailed(serviceType: String, error: Int) {}
                override fun onStopDiscoveryFailed(serviceType: String, error: Int) {}
            }
            nsd.discoverServices(TIPO, NsdManager.PROTOCOL_DNS_SD, ouvinte)
            // Stored only after discoverServices returned without throwing, so parar stops only a
            // registered listener.
            nsdOuvindo = ouvinte
        } catch (_: Exception) {}

        // 4) Pelo ar (Wi-Fi Direct), só com as permissões já concedidas.
        if (permissoes(ctx).isEmpty()) buscarDireto()
    }

    // Wi-Fi Direct: procura anúncios DNS-SD do tipo TIPO.
    @SuppressLint("MissingPermission")
    fun buscarDireto() {
        val par = p2p(ctx) ?: return
        val (mgr, canal) = par
        try {
            // descoberta genérica + filtro por tipo de serviço
            mgr.setDnsSdResponseListeners(canal, { instancia, tipo, device ->
                if (tipo.startsWith(TIPO)) add(Tv("d:${device.deviceAddress}", instancia, "direto", dev = device.deviceAddress))
            }, null)
            val req = WifiP2pDnsSdServiceRequest.newInstance()
            // Clearing first keeps repeated calls from stacking requests on the shared channel.
            mgr.clearServiceRequests(canal, null)
            mgr.addServiceRequest(canal, req, null)
            mgr.discoverServices(canal, null)
            // procura de novo depois de 20 s, se ainda não parou
            handler.postDelayed({ if (!parado) try { mgr.discoverServices(canal, null) } catch (_: Exception) {} }, 20000)
        } catch (_: Exception) {}
    }

    fun parar() {
        parado = true
        try { nsdOuvindo?.let { nsd.stopServiceDiscovery(it) } } catch (_: Exception) {}
        nsdOuvindo = null
        p2p(ctx)?.let { (mgr, canal) ->
            try { mgr.clearServiceRequests(canal, null); mgr.setDnsSdResponseListeners(canal, null, null) } catch (_: Exception) {}
        }
        // Drops queued adds, resolve follow-ups and the 20 s Wi-Fi Direct retry.
        handler.removeCallbacksAndMessages(null)
    }

    companion object {
        const val TIPO = "_samboxtv._tcp"
        const val PORTA = 47920
        /**
         * Process-wide and built from the application context, so every TvBusca shares one manager
         * and channel.
         */
        private var p2pManager: WifiP2pManager? = null
        private var canal: WifiP2pManager.Channel? = null
        fun p2p(ctx: Context): Pair<WifiP2pManager, WifiP2pManager.Channel>? {
            if (p2pManager == null) {
                p2pManager = ctx.applicationContext
                    .getSystemService(Context.WIFI_P2P_SERVICE) as? WifiP2pManager
                canal = p2pManager?.initialize(ctx.applicationContext, Looper.getMainLooper(), null)
            }
            // Null if the manager or channel is missing; a null manager is retried on the next
            // call.
            return Pair(p2pManager ?: return null, canal ?: return null)
        }
        fun permissoes(ctx: Context): Array<String> {
            val p = if (Build.VERSION.SDK_INT >= 33) arrayOf("android.permission.NEARBY_WIFI_DEVICES")
                    else arrayOf("android.permission.ACCESS_FINE_LOCATION")
            // Keeps only permissions not yet granted, so an empty array means Wi-Fi Direct may
            // start.
            return p.filter { ctx.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }.toTypedArray()
        }
    }
}
