/*
 * The app's link to the NORDALIX catalog/download server: loads the catalog, keeps it in memory by
 * id, downloads a game's file with resume, progress and cancel into the app's files and installs
 * it there. The server address is the "servidor" setting in prefs(ctx); it points at this machine
 * unless changed. The plan ("plano") is never set by the app: sign-in is not available here.
 */
package club.nordalix.mobile

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

object Nordalix {

    /** Endereço padrão do servidor: esta máquina (stubs/catalog-server). */
    const val SERVIDOR_PADRAO = "http://localhost:8780"

    @Volatile private var app: Context? = null
    private val jogos = ConcurrentHashMap<String, JSONObject>()

    /** Guarda o contexto do app; sem rede, sem espera. */
    fun init(ctx: Context) {
        app = ctx.applicationContext
    }

    private fun ctx(): Context = app ?: throw IllegalStateException("Nordalix.init não foi chamado")

    fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("nordalix", Context.MODE_PRIVATE)

    fun servidor(): String =
        (prefs(ctx()).getString("servidor", null) ?: SERVIDOR_PADRAO).trimEnd('/')

    fun game(id: String): JSONObject? = jogos[id]

    /** Baixa o catálogo do servidor e troca o que está na memória. */
    fun loadCatalog(): JSONArray {
        val c = abrir("${servidor()}/catalog.json", 0)
        val a = try {
            if (c.responseCode != 200) throw IOException("O servidor respondeu ${c.responseCode}")
            JSONArray(c.inputStream.bufferedReader().use { it.readText() })
        } finally { c.disconnect() }
        val novos = HashMap<String, JSONObject>()
        for (i in 0 until a.length()) a.optJSONObject(i)?.let { g ->
            g.optString("id").takeIf { it.isNotEmpty() }?.let { novos[it] = g }
        }
        jogos.keys.retainAll(novos.keys); jogos.putAll(novos)
        return a
    }

    /** O console entra no plano? Sem plano, nenhum entra. */
    fun allowed(system: String, plano: String?): Boolean =
        plano != null && system.isNotEmpty() && plano.split(',').any { it.trim() == system }

    private fun nome(g: JSONObject) = File(g.optString("file")).name.ifEmpty { g.optString("id") }

    private fun parcial(g: JSONObject) = File(ctx().filesDir, "baixando/${g.optString("id")}.part")

    /** Arquivo instalado do jogo, ou null. */
    fun installed(game: JSONObject): File? =
        File(ctx().filesDir, "jogos/${game.optString("system")}/${nome(game)}").takeIf { it.isFile }

    fun espacoLivre(): Long = ctx().filesDir.usableSpace

    /** Bytes que ainda faltam chegar para o jogo. */
    fun precisaEspaco(game: JSONObject): Long =
        maxOf(0L, game.optLong("bytes") - parcial(game).length())

    private fun abrir(url: String, desde: Long): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000; readTimeout = 30_000
            if (desde > 0) setRequestProperty("Range", "bytes=$desde-")
        }

    /**
     * Baixa o arquivo do jogo continuando um .part anterior, avisa o progresso (feito, total) e
     * para com IOException quando cancel() for true. No fim confere tamanho e sha256 e instala.
     */
    fun download(game: JSONObject, progress: (Long, Long) -> Unit, cancel: () -> Boolean) {
        val total = game.optLong("bytes")
        if (installed(game) != null) { progress(total, total); return }
        val part = parcial(game)
        part.parentFile?.mkdirs()
        var desde = part.length()
        if (total in 1..desde) { part.delete(); desde = 0 }
        val c = abrir("${servidor()}/files/" + game.optString("file").split('/').joinToString("/") { Uri.encode(it) }, desde)
        try {
            val code = c.responseCode
            if (code != 200 && code != 206) {
                throw Exception(if (code >= 500) "O servidor recusou o download ($code)" else "O servidor respondeu $code")
            }
            // 200 to a Range request means the server sent the whole file again.
            if (code == 200) desde = 0
            var feito = desde
            c.inputStream.use { inp ->
                FileOutputStream(part, desde > 0).use { out ->
                    val buf = ByteArray(64 * 1024)
                    progress(feito, total)
                    while (true) {
                        if (cancel()) throw IOException("Download interrompido")
                        val n = inp.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n); feito += n
                        progress(feito, total)
                    }
                }
            }
            if (feito < total) throw IOException("Download incompleto: $feito de $total bytes")
        } finally { c.disconnect() }
        val sha = game.optString("sha256")
        if (sha.isNotEmpty() && !sha.equals(sha256(part), ignoreCase = true)) {
            part.delete()
            throw Exception("O arquivo baixado não confere")
        }
        val destino = File(ctx().filesDir, "jogos/${game.optString("system")}/${nome(game)}")
        destino.parentFile?.mkdirs()
        if (!part.renameTo(destino)) throw Exception("Não foi possível instalar ${nome(game)}")
    }

    private fun sha256(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { i ->
            val buf = ByteArray(64 * 1024)
            while (true) { val n = i.read(buf); if (n < 0) break; md.update(buf, 0, n) }
        }
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /** Apaga o jogo instalado e o que estava baixando. */
    fun remove(game: JSONObject) {
        installed(game)?.delete()
        parcial(game).delete()
    }
}
