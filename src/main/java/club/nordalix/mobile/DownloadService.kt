/*
 * Runs the download queue (Fila) as a foreground service. onStartCommand promotes the service with
 * a progress notification, handles the pause and continue actions sent back from notifications,
 * and then asks the queue to keep working. The companion's servico field points to the live
 * instance. atualizar refreshes the progress notification, and encerrar shuts the service down
 * once Fila reports no work. Wake and Wi-Fi locks are taken by prenderTravas and released in
 * encerrar or onDestroy.
 */
package club.nordalix.mobile

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.PowerManager
import android.util.Log

/** Serviço em primeiro plano da fila de downloads: mostra o progresso numa
 *  notificação, com ações de pausar e continuar, e segura as travas de CPU e
 *  Wi-Fi enquanto a fila trabalha. */
class DownloadService : Service() {

    companion object {
        /**
         * ID is the ongoing progress notification. ID_AVISO is separate, so the final notice
         * survives stopForeground removing the progress one.
         */
        const val ID = 8
        const val ID_AVISO = 9
        const val CANAL = "downloads"
        /**
         * Intent actions that notification buttons send back to onStartCommand.
         */
        const val PAUSAR = "club.nordalix.mobile.dl.PAUSAR"
        const val CONTINUAR = "club.nordalix.mobile.dl.CONTINUAR"

        /** Instância em execução, se houver. */
        @Volatile var servico: DownloadService? = null

        fun iniciar(ctx: Context) {
            // A failure to start is only logged, and the service does not run.
            try {
                ctx.startForegroundService(Intent(ctx, DownloadService::class.java))
            } catch (e: Exception) {
                Log.w("NORDALIX", "downloads: ${e.message}")
            }
        }

        /**
         * Decimal units. 1_500_000_000 gives "1.5 GB", with the separator following the default
         * locale. 2_500_000 truncates to "2 MB". 500 or 0 gives "1 KB" because of maxOf.
         */
        fun tam(b: Long): String = when {
            b >= 1_000_000_000L -> "%.1f GB".format(b / 1_000_000_000.0)
            b >= 1_000_000L -> "${b / 1_000_000} MB"
            else -> "${maxOf(1L, b / 1000)} KB"
        }
    }

    /**
     * Time of the last posted progress update in ms. Zero lets the first update through.
     */
    private var ultimaNotif = 0L
    private var wake: PowerManager.WakeLock? = null
    private var wifi: WifiManager.WifiLock? = null

    override fun onBind(intent: Intent?): IBinder? = null

    //  Segura CPU e Wi-Fi enquanto a fila trabalha; as travas não contam
    //  referências, então chamar de novo não as empilha.
    fun prenderTravas() {
        try {
            if (wake == null) {
                val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
                wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "nordalix:download")
                    .apply { setReferenceCounted(false) }
            }
            // The isHeld check avoids reacquiring, and the 6-hour timeout bounds how long the CPU
            // stays held.
            if (wake?.isHeld != true) wake?.acquire(6 * 60 * 60 * 1000L)  // 6 h
        } catch (_: Exception) {}
        try {
            if (wifi == null) {
                val w = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                // API 29 and above asks for low-latency mode, older versions for high-performance
                // mode.
                wifi = w.createWifiLock(
                    if (Build.VERSION.SDK_INT >= 29) WifiManager.WIFI_MODE_FULL_LOW_LATENCY
                    else WifiManager.WIFI_MODE_FULL_HIGH_PERF,
                    "nordalix:download"
                ).apply { setReferenceCounted(false) }
            }
            if (wifi?.isHeld != true) @Suppress("DEPRECATION") wifi?.acquire()
        } catch (_: Exception) {}
    }

    private fun soltarTravas() {
        // Each release is guarded by isHeld, so repeat calls, or calls before any lock exists, do
        // nothing.
        try { if (wake?.isHeld == true) wake?.release() } catch (_: Exception) {}
        try { if (wifi?.isHeld == true) wifi?.release() } catch (_: Exception) {}
    }

    override fun onCreate() {
        super.onCreate()
        Nordalix.init(this)
        Fila.carregar(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        servico = this
        // If promotion fails, the instance leaves servico and stops, and START_NOT_STICKY keeps
        // the system from restarting it.
        if (!primeiroPlano()) { servico = null; stopSelf(); return START_NOT_STICKY }
        // A null intent, as on a sticky restart, or a missing action goes straight to
        // garantirTrabalho.
        when (intent?.action) {
            // Pause applies only to the active item, and only if there is one.
            PAUSAR -> Fila.ativo?.let { Fila.pausar(this, it) }
            CONTINUAR -> Fila.retomarTodos(this)
        }
        Fila.garantirTrabalho(this)
        return START_STICKY
    }

    //  Sobe para primeiro plano com o tipo de serviço exigido nas versões novas;
    //  se o sistema negar, registra e devolve false.
    private fun primeiroPlano(): Boolean {
        return try {
            val n = notificacao()
            when {
                Build.VERSION.SDK_INT >= 34 ->
                    startForeground(ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
                Build.VERSION.SDK_INT >= 29 ->
                    startForeground(ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
                else -> startForeground(ID, n)
            }
            true
        } catch (e: Exception) {
            Log.w("NORDALIX", "downloads: não foi possível ficar em primeiro plano: ${e.message}")
            false
        }
    }

    // no máximo uma atualização por segundo, a menos que forcar
    fun atualizar(forcar: Boolean = false) {
        val agora = System.currentTimeMillis()
        // Example: with the last update at 5000 ms, a call at 5600 is skipped and a call at 6000
        // posts.
        if (!forcar && agora - ultimaNotif < 1000) return
        ultimaNotif = agora
        try {
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .notify(ID, notificacao())
        } catch (_: Exception) {}
    }

    /** Na thread principal: se a fila ainda trabalha, só atualiza a notificação;
     *  senão solta as travas, sai do primeiro plano, mostra o aviso (concluído
     *  ou pausado) e encerra o serviço. */
    fun encerrar(aviso: String?, pausado: Boolean): Boolean =
        Handler(mainLooper).post {
            // Checked again when the block runs, so work that restarted in the meantime keeps the
            // service alive.
            if (Fila.trabalhando) { atualizar(true); return@post }
            soltarTravas()
            // The progress notification is removed before the notice is posted under ID_AVISO.
            stopForeground(STOP_FOREGROUND_REMOVE)
            if (aviso != null) try {
                val b = builder().setAutoCancel(true)
                    .setContentTitle(if (pausado) "Downloads pausados" else "NORDALIX · Downloads")
                    .setContentText(aviso)
                    .setSmallIcon(if (pausado) android.R.drawable.ic_media_pause
                                  else android.R.drawable.stat_sys_download_done)
                // Only a paused notice gets a Continue button, which sends CONTINUAR back to
                // onStartCommand.
                if (pausado) b.addAction(acao("Continuar", CONTINUAR, 4))
                (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                    .notify(ID_AVISO, b.build())
            } catch (_: Exception) {}
            stopSelf()
        }

    /**
     * Runs on every notificacao. Creating a channel whose id already exists does not duplicate it.
     */
    private fun canal() {
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .createNotificationChannel(NotificationChannel(CANAL, "Downloads", NotificationManager.IMPORTANCE_LOW))
    }

    private fun builder() = Notification.Builder(this, CANAL)
        .setSmallIcon(android.R.drawable.stat_sys_download)
        .setContentIntent(PendingIntent.getActivity(this, 2,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE))

    private fun acao(texto: String, act: String, reqCode: Int) = Notification.Action.Builder(
        null, texto,
        PendingIntent.getService(this, reqCode, Intent(this, DownloadService::class.java).setAction(act),
            PendingIntent.FLAG_IMMUTABLE)
    ).build()

    fun notificacao(): Notification {
        canal()
        val b = builder().setOngoing(true).setOnlyAlertOnce(true)
        // With no active item, or one that Fila.achar does not find, a generic "Preparando…"
        // notification is shown.
        val item = Fila.ativo?.let { Fila.achar(it) }
        if (item == null) return b.setContentTitle("NORDALIX · Downloads").setContentText("Preparando…").build()

        val p = Fila.prog[item.optString("i")]
        // Total comes from live progress when present, otherwise from the item's stored "b" size.
        // The done count defaults to 0.
        val total = p?.t ?: item.optLong("b")
        val feito = p?.f ?: 0L
        // Example: 250 of 1000 gives 25. coerceIn caps the value at 100 if done exceeds total, and
        // an unknown total yields 0.
        val porc = if (total > 0) (feito * 100 / total).toInt().coerceIn(0, 100) else 0
        // Fila.naFila() returning 3 shows "mais 2 na fila", and returning 1 shows nothing.
        val naFila = Fila.naFila() - 1

        // Waiting for the network outranks installing, which outranks the percentage text.
        val estado = when {
            Fila.esperandoRede -> "Sem internet · continua sozinho quando a conexão voltar"
            p?.instalando == true -> "Instalando…"
            total > 0 -> "$porc% · ${tam(feito)} de ${tam(total)}" +
                if ((p?.vel ?: 0.0) > 10_000) " · ${tam(p!!.vel.toLong())}/s" else ""
            else -> "Começando…"
        }
        val filaTxt = if (naFila > 0) " · mais $naFila na fila" else ""

        return b.setContentTitle("Baixando ${item.optString("t")}")
            .setContentText(estado + filaTxt)
            .setProgress(100, porc, total <= 0 || (p?.instalando == true))
            .addAction(acao("Pausar", PAUSAR, 3))
            .build()
    }

    override fun onDestroy() {
        // The identity check keeps a newer instance already stored in servico from being cleared.
        if (servico === this) servico = null
        soltarTravas()
        super.onDestroy()
    }
}
