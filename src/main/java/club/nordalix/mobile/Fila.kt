/*
 * Keeps a single download queue and a history of finished downloads as JSON objects, and saves
 * both in private SharedPreferences. The UI-facing calls (add, agora, pausar, retomar, remover,
 * importar) change an item's "estado" under `lock`, then call avisar, which saves, sends a
 * snapshot to `ouvinte` and refreshes the service. One background thread, started by
 * garantirTrabalho, runs trabalhar: it takes the first "fila" item, downloads it through Nordalix
 * and moves it into the history. A request to stop the running item is passed in the volatile
 * `pedido`, which the download's cancel check and the retry wait both poll. The in-memory lists
 * are meaningful only after carregar, which add, estado and importar call first.
 */
package club.nordalix.mobile

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Pattern
import org.json.JSONArray
import org.json.JSONObject

/**
 * Fila de downloads: baixa um jogo por vez e guarda a fila e o histórico
 * nas SharedPreferences.
 */
object Fila {

    /** Recebe os eventos (tipo, dados) para a tela. */
    @Volatile var ouvinte: ((tipo: String, diff: JSONObject) -> Unit)? = null

    /**
     * Id of the item the worker is handling, or null between items; agora, pausar and remover
     * compare ids against it to decide whether the worker must be signalled.
     */
    @Volatile var ativo: String? = null
    /**
     * One of "voltar", "pausar" or "remover" while a stop is requested for the active item; the
     * worker reads it in its catch, acts on it and clears it.
     */
    @Volatile private var pedido: String? = null
    /** En pausa de conectividad: el trabajo sigue vivo, la tele avisa. */
    @Volatile var esperandoRede = false

    /**
     * Per-item progress: f bytes done, t reported total, vel smoothed bytes per second, em time of
     * the last sample in ms (0 means no sample yet).
     */
    class Prog(var f: Long = 0, var t: Long = 0,
               var vel: Double = 0.0, var em: Long = 0,
               var instalando: Boolean = false)
    /**
     * Read by estado and written by the worker without `lock`, so it is a concurrent map keyed by
     * item id.
     */
    val prog = ConcurrentHashMap<String, Prog>()

    /**
     * Guards `fila`, `feitos` and the check-and-set of `trabalhando`.
     */
    private val lock = Any()
    @Volatile private var carregado = false
    /**
     * List order is priority: proximo takes the first item whose estado is "fila".
     */
    private var fila = mutableListOf<JSONObject>()
    private var feitos = mutableListOf<JSONObject>()   // baixados (se guardan 20)
    @Volatile var trabalhando = false                   // guard del loop

    /** SharedPreferences de la fila. */
    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("downloads", Context.MODE_PRIVATE)

    /** Lista guardada; vacía si no se puede leer. */
    private fun lista(s: String?): MutableList<JSONObject> = try {
        // A null string reads as an empty array; any parse failure, including a non-object
        // element, gives an empty list and drops the stored contents.
        val a = JSONArray(s ?: "[]")
        MutableList(a.length()) { a.getJSONObject(it) }
    } catch (e: Exception) {
        mutableListOf()
    }

    /** Carga la fila del disco una sola vez. */
    fun carregar(ctx: Context) {
        synchronized(lock) {
            if (carregado) return
            val p = prefs(ctx)
            // Both lists are replaced wholesale; once `carregado` is set, later calls return at
            // once.
            fila = lista(p.getString("fila", "[]"))
            feitos = lista(p.getString("feitos", "[]"))
            // Lo que estaba descargando al morir el proceso vuelve a la fila.
            fila.forEach { if (it.optString("estado") == "baixando")
                it.put("estado", "fila") }
            carregado = true
        }
    }

    /**
     * Only the first 20 history entries are written, while the in-memory list is not trimmed here;
     * apply() writes in the background.
     */
    private fun salvar(ctx: Context) = synchronized(lock) {
        prefs(ctx).edit()
            .putString("fila", JSONArray(fila).toString())
            .putString("feitos", JSONArray(feitos.take(20)).toString())
            .apply()
    }

    /** Estado para la tele. */
    fun estado(ctx: Context): JSONObject {
        // The monitor is reentrant, so calling carregar while holding `lock` is fine.
        return synchronized(lock) {
            carregar(ctx)
            val progJson = JSONObject()
            prog.forEach { (i, p) ->
                progJson.put(i, JSONObject().put("f", p.f)
                    .put("t", p.t).put("vel", p.vel)
                    .put("instalando", p.instalando))
            }
            // Queue items are copied through a toString round trip, so later changes to the live
            // objects do not alter a snapshot already sent.
            JSONObject()
                .put("fila", JSONArray(fila.map { JSONObject(it.toString()) }))
                .put("feitos", JSONArray(feitos.take(20)))
                .put("ativo", ativo ?: JSONObject.NULL)
                .put("prog", progJson)
                .put("rede", esperandoRede)   // pausa de conectividad
        }
    }

    /** Cuántos tienen todavía trabajo pendiente. */
    fun naFila() = synchronized(lock) {
        // Both waiting and downloading items count; "pausado" and "erro" items do not.
        fila.count { it.optString("estado") == "fila" || it.optString("estado") == "baixando" }
    }

    /** Agregar un jogo al final de la fila (o reactivarlo si estaba pausado
     * o con error) y arrancar el servicio. */
    fun add(ctx: Context, g: JSONObject) {
        carregar(ctx)
        // Accepts either the short keys or the long ones; an input with neither id is ignored with
        // no notification.
        val id = g.optString("i").ifEmpty { g.optString("id") }
        if (id.isEmpty()) return
        synchronized(lock) {
            // A duplicate id never adds a second entry: a paused or failed item is requeued, and a
            // "fila" or "baixando" item is left as it is.
            val existente = fila.firstOrNull { it.optString("i") == id }
            if (existente != null) {
                if (existente.optString("estado") in setOf("pausado", "erro")) {
                    existente.put("estado", "fila"); existente.put("erro", "")
                }
            } else {
                fila.add(JSONObject()
                    .put("i", id)
                    .put("t", g.optString("t").ifEmpty { g.optString("title") })
                    .put("s", g.optString("s").ifEmpty { g.optString("system") })
                    .put("c", g.optString("c").ifEmpty { g.optString("cover") })
                    .put("b", g.optLong(if (g.has("b")) "b" else "bytes"))
                    .put("estado", "fila"))
            }
        }
        avisar(ctx)
        DownloadService.iniciar(ctx)
    }

    /** Mandar un item adelante de la fila y forzarlo a ser el activo
     * (roba el paso al download en curso, que vuelve a la fila). */
    fun agora(ctx: Context, i: String) {
        // Moving the item to index 0 makes proximo choose it next.
        val item = achar(i) ?: return
        synchronized(lock) { fila.remove(item); fila.add(0, item)
            item.put("estado", "fila"); item.put("erro", "") }
        val atual = ativo
        // If another item is running, "voltar" stops its download; that item is set back to
        // "fila", so it waits behind the promoted one.
        if (atual != null && atual != i) {
            pedido = "voltar"                       // sigue en la fila
            achar(atual)?.put("estado", "fila")
        }
        avisar(ctx); DownloadService.iniciar(ctx)
    }

    fun pausar(ctx: Context, i: String) {
        val item = achar(i) ?: return
        // A non-active item just becomes "pausado" and proximo skips it; for the active one the
        // worker's request branch ends the download.
        if (ativo == i) pedido = "pausar"   // el trabajo se detiene
        item.put("estado", "pausado")
        avisar(ctx)
    }

    fun retomar(ctx: Context, i: String) {
        val item = achar(i) ?: return
        item.put("estado", "fila"); item.put("erro", "")
        avisar(ctx); DownloadService.iniciar(ctx)
    }

    /**
     * Only paused items are requeued; failed ones keep "erro".
     */
    fun retomarTodos(ctx: Context) {
        synchronized(lock) {
            fila.forEach { if (it.optString("estado") == "pausado")
                it.put("estado", "fila") }
        }
        avisar(ctx)
    }

    fun remover(ctx: Context, i: String) {
        val item = achar(i) ?: return
        // The active item leaves the queue at once; the worker then sees "remover", clears its
        // progress and deletes its files.
        if (ativo == i) { pedido = "remover"; synchronized(lock){fila.remove(item)}
            avisar(ctx); return }
        synchronized(lock) { fila.remove(item) }; prog.remove(i)
        avisar(ctx); descartar(i)
    }

    /** Borra el jogo del disco en segundo plano. */
    private fun descartar(id: String) {
        // Deletion runs off the caller's thread; an unknown id does nothing and any exception is
        // swallowed.
        Thread {
            try { Nordalix.game(id)?.let { Nordalix.remove(it) } }
            catch (e: Exception) { }   // no fallamos si no borra
        }.start()
    }

    /** Guarda y avisa el nuevo estado a la tele y al service. */
    private fun avisar(ctx: Context) {
        // Saves first, then sends the UI a fresh snapshot, then refreshes the service.
        salvar(ctx)
        ouvinte?.invoke("dl", estado(ctx))
        DownloadService.servico?.atualizar(true)
    }

    fun achar(i: String): JSONObject? = synchronized(lock) {
        fila.firstOrNull { it.optString("i") == i }
    }

    fun progresso(ctx: Context, id: String, feito: Long, total: Long, totalJogo: Long) {
        val p = prog.getOrPut(id) { Prog() }
        val agora = System.currentTimeMillis()
        // Speed is sampled only with a previous sample, more than 400 ms since the last call, and
        // no backwards bytes. Example: f went from 1,000,000 to 1,600,000 in 600 ms, giving inst
        // 1,000,000 B/s; with vel 500,000 the new vel is 350,000 + 300,000 = 650,000.
        if (p.em > 0 && agora - p.em > 400 && feito >= p.f) {
            val inst = (feito - p.f) / ((agora - p.em) / 1000.0)
            p.vel = if (p.vel > 0) p.vel * 0.7 + inst * 0.3 else inst
        }
        p.f = feito; p.t = total; p.em = agora
        // Llegaron todos los bytes del jogo: lo que sigue es la instalación.
        p.instalando = feito >= total && total == totalJogo && total > 0
        ouvinte?.invoke("progresso", JSONObject()
            .put("id", id).put("feito", feito).put("total", total)
            .put("vel", p.vel))
        DownloadService.servico?.atualizar()
    }

    /**
     * Marks errors that stop the item with no retry.
     */
    class Fatal(m: String) : Exception(m)

    // === Procesador ====================================================

    /** Arranca el procesador si no estaba corriendo. Idempotente vía
     * `trabalhando`. */
    fun garantirTrabalho(ctx: Context) {
        /**
         * The check-and-set under `lock` means at most one worker thread runs at a time.
         */
        synchronized(lock) {
            if (trabalhando) return
            trabalhando = true
        }
        val app = ctx.applicationContext
        Thread({
            try { trabalhar(app) }
            catch (e: Exception) {
                Log.w("NORDALIX", "downloads: ${e.message}")
                trabalhando = false
                DownloadService.servico?.encerrar(null, false)
            }
        }, "nordalix-downloads").start()
    }

    private fun proximo(): JSONObject? = synchronized(lock) {
        fila.firstOrNull { it.optString("estado") == "fila" }
    }

    // Passageiro = falha de transporte ou recusa temporária do servidor
    // (5xx/429/408): vale tentar de novo.
    private fun passageiro(e: Exception): Boolean {
        // Any IOException, or an exception with no message, counts as retryable. Example:
        // "respondeu 429" matches, "respondeu 404" does not.
        if (e is IOException) return true
        val m = e.message ?: return true
        return "incompleto" in m || Pattern.compile("respondeu (5\\d\\d|429|408)")
            .matcher(m).find() || "recusou o download (5" in m
    }

    /** Loop: un item por vez hasta vaciar la fila.
     *
     * Corte de red transiente: reintento con backoff 5→60s; un error duro
     * (disco lleno, console fuera del plano, servidor que rechaza) para y se
     * muestra al usuario. Un «não confere» se reintenta una sola vez. */
    private fun trabalhar(ctx: Context) {
        var feitosAgora = 0; var ultimoT = ""
        while (true) {
            val item = proximo()
            if (item == null) {
                // Checked again under `lock` because add and garantirTrabalho also use it: an item
                // queued after the first proximo keeps the loop alive instead of being stranded.
                val fim = synchronized(lock) { (proximo() == null).also { if (it) trabalhando = false } }
                if (!fim) continue     // llegó uno justo al cerrar
                break
            }
            val id = item.optString("i")
            // Clearing `pedido` keeps a request left over from the previous item from cancelling
            // this one.
            ativo = id; pedido = null; esperandoRede = false
            item.put("estado", "baixando"); item.put("erro", "")
            // Resetting em and vel makes speed start over from a new first sample.
            prog.getOrPut(id) { Prog() }.let { it.em = 0; it.vel = 0.0; it.instalando = false }
            // Travas antes de empezar el download.
            DownloadService.servico?.prenderTravas()
            avisar(ctx)

            // `revalidado` allows one immediate retry after "não confere"; `espera` is the first
            // network backoff, 5 s.
            var revalidado = false; var espera = 5000L
            while (true) {
                try {
                    if (Nordalix.game(id) == null) Nordalix.loadCatalog()
                    val g = Nordalix.game(id) ?: throw Fatal("Jogo não encontrado no catálogo.")
                    // Licencia: el console tiene que estar en el plano.
                    val allowed = Nordalix.prefs(ctx).getString("plano", "")
                        .takeUnless { it.isNullOrEmpty() }
                    val sys = g.optString("system")
                    if (!Nordalix.allowed(sys, allowed)) throw Fatal("Este console não está no seu plano.")
                    // Proceeds when the game is already installed or free space covers what
                    // precisaEspaco asks for.
                    if (Nordalix.installed(g) != null || Nordalix.espacoLivre() >= Nordalix.precisaEspaco(g)) {
                        val totalJogo = g.optLong("bytes")
                        // The third lambda is the cancel check, true while a request is pending.
                        Nordalix.download(g, { feito, total ->
                            progresso(ctx, id, feito, total, totalJogo)
                        }, { pedido != null })
                        // The finished item goes to the head of the history, replacing any older
                        // entry with the same id.
                        synchronized(lock) {
                            fila.remove(item)
                            feitos.removeAll { it.optString("i") == id }
                            feitos.add(0, JSONObject()
                                .put("i", id).put("t", item.optString("t"))
                                .put("s", item.optString("s")).put("c", item.optString("c"))
                                .put("b", item.optLong("b")).put("em", System.currentTimeMillis()))
                        }
                        prog.remove(id); ativo = null; esperandoRede = false
                        feitosAgora += 1; ultimoT = item.optString("t")
                        ouvinte?.invoke("baixado", JSONObject().put("id", id))
                        avisar(ctx)
                        break
                    }
                    // Integer MiB of the shortfall. Example: 3,500 MB missing is over 1024, so it
                    // shows "3.4 GB" (3500 / 1024 = 3.42).
                    val mb = (Nordalix.precisaEspaco(g) - Nordalix.espacoLivre()) / (1024 * 1024)
                    val faltam = if (mb > 1024) "%.1f GB".format(mb / 1024.0) else "$mb MB"
                    throw Fatal("Sem espaço no celular: faltam $faltam. Apague jogos que você não usa e tente de novo.")
                } catch (e: Exception) {
                    when {
                        // A pending request wins over any error type; the requester has already
                        // set the item's estado, so the worker only clears its own state.
                        pedido != null -> {           // pause / remove / voltar
                            val p = pedido; pedido = null; ativo = null
                            esperandoRede = false
                            if (p == "remover") { prog.remove(id); descartar(id) }
                            ouvinte?.invoke("parado", JSONObject().put("id", id))
                            avisar(ctx)
                        }
                        // The first "não confere" is retried at once; a second one falls through
                        // to the classification below.
                        !revalidado && (e.message ?: "").contains("não confere") -> {
                            revalidado = true
                            continue                  // una vuelta más
                        }
                        // The item stays in the queue as "erro" and is skipped until add, agora or
                        // retomar requeues it.
                        e is Fatal || !passageiro(e) -> {
                            // Erro duro: para e mostra ao usuário.
                            item.put("estado", "erro"); item.put("erro", e.message ?: "Erro")
                            ativo = null; esperandoRede = false
                            ouvinte?.invoke("erro", JSONObject().put("id", id)
                                .put("erro", e.message ?: "Erro"))
                            avisar(ctx)
                        }
                        else -> {
                            // Falla de red: espera y reintenta; el item
                            // sigue en «baixando» esperando red.
                            esperandoRede = true; avisar(ctx)
                            Log.i("NORDALIX", "downloads: ${e.message ?: "Erro"}; tentando de novo em ${espera / 1000}s")
                            val ate = System.currentTimeMillis() + espera
                            while (System.currentTimeMillis() < ate && pedido == null)
                                Thread.sleep(500)
                            // Waits run 5, 10, 20, 40, 60, 60 s and so on; polling every 500 ms
                            // lets a request cut a wait short.
                            espera = minOf(espera * 2, 60_000L)
                            if (pedido == null) { esperandoRede = false; avisar(ctx) }
                            continue
                        }
                    }
                    // Each branch that does not `continue` ends the attempts for this item, and
                    // the outer loop picks the next one.
                    break
                }
            }
        }
        // Cola vacía: resumen para la notificación y cierre.
        ativo = null
        val pausados = synchronized(lock) { fila.count { it.optString("estado") == "pausado" } }
        val resumo = when {
            // Example: two paused and none finished gives "2 downloads pausados…", and encerrar
            // gets true as its second argument.
            pausados > 0 && feitosAgora == 0 -> "${pausados} download${if (pausados > 1) "s" else ""} pausado${if (pausados > 1) "s" else ""}. Toque em Continuar quando quiser."
            feitosAgora == 1 -> "Download concluído: $ultimoT. Pronto para jogar."
            feitosAgora > 1 -> "$feitosAgora downloads concluídos. Prontos para jogar."
            else -> null
        }
        DownloadService.servico?.encerrar(resumo, pausados > 0 && feitosAgora == 0)
    }

    // === Importación ===================================================

    /** Importa una cola y un historial; los ids ya presentes se ignoran y lo
     * que estaba «baixando» vuelve a la fila. */
    fun importar(ctx: Context, a: JSONArray, f: JSONArray) {
        // Imported objects are added as given, not copied; history entries go to the end, and only
        // the first 20 are saved.
        carregar(ctx)
        synchronized(lock) {
            for (i in 0 until a.length()) {
                val o = a.optJSONObject(i) ?: continue
                val id = o.optString("i"); if (id.isEmpty()) continue
                if (fila.none { it.optString("i") == id }) {
                    if (o.optString("estado") == "baixando") o.put("estado", "fila")
                    fila.add(o)
                }
            }
            for (i in 0 until f.length()) {
                val o = f.optJSONObject(i) ?: continue
                if (feitos.none { it.optString("i") == o.optString("i") }) feitos.add(o)
            }
        }
        avisar(ctx)
        // The service is started only when something is still waiting or downloading.
        if (naFila() > 0) DownloadService.iniciar(ctx)
    }
}
