/*
 * The launcher screen: a WebView page served from assets (assets/main.html) through
 * WebViewAssetLoader. Bridge is the page's JavaScript interface "Nordalix": it loads the catalog,
 * hands games to the download queue (Fila) and its controls, imports a queue and opens an
 * installed game. Queue events (Fila.ouvinte) and answers reach the page as calls to its global
 * functions, always on the UI thread through the Bridge static.
 */
package club.nordalix.mobile

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.webkit.WebViewAssetLoader
import org.galsatia.yuzu_emu.activities.EmulationActivity
import org.galsatia.yuzu_emu.fragments.HomeSettingsFragment
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    lateinit var web: WebView

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Nordalix.init(this)
        val loader = WebViewAssetLoader.Builder()
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this)).build()
        web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(v: WebView, r: WebResourceRequest): WebResourceResponse? =
                loader.shouldInterceptRequest(r.url)
        }
        web.addJavascriptInterface(Bridge(this), "Nordalix")
        setContentView(web)
        Fila.ouvinte = { tipo, dados -> postar("evento", JSONObject.quote(tipo), dados.toString()) }
        web.loadUrl("https://appassets.androidplatform.net/assets/main.html")
    }

    override fun onDestroy() {
        Fila.ouvinte = null
        super.onDestroy()
    }

    /** Chama window.funcao(a, b) na página, na thread da tela; a e b já são JSON. */
    fun postar(funcao: String, a: String, b: String) =
        runOnUiThread(FourValueTask(funcao, this, a, b, 1))

    /** Abre o jogo instalado: o console Switch no emulador, os outros no GameActivity. */
    fun abrirJogo(g: JSONObject): Boolean {
        val arquivo = Nordalix.installed(g) ?: return false
        val sistema = g.optString("system")
        val destino = if (sistema == "switch") EmulationActivity::class.java.name
            else GameActivity::class.java.name
        startActivity(Intent().setClassName(this, destino).putExtra("id", g.optString("id"))
            .putExtra("console", sistema).putExtra("rom", arquivo.absolutePath))
        return true
    }

    /** Interface "Nordalix" da página; o WebView chama estes métodos fora da thread da tela. */
    class Bridge(private val activity: MainActivity) {

        @JavascriptInterface fun catalogo() {
            Thread {
                try {
                    activity.postar("catalogo", Nordalix.loadCatalog().toString(), "null")
                } catch (e: Exception) {
                    activity.postar("catalogo", "[]", JSONObject.quote(e.message ?: "Erro"))
                }
            }.start()
        }

        @JavascriptInterface fun baixar(id: String) {
            Nordalix.game(id)?.let { Fila.add(activity, it) }
        }

        @JavascriptInterface fun estado(): String = Fila.estado(activity).toString()
        @JavascriptInterface fun pausar(id: String) = Fila.pausar(activity, id)
        @JavascriptInterface fun retomar(id: String) = Fila.retomar(activity, id)
        @JavascriptInterface fun agora(id: String) = Fila.agora(activity, id)
        @JavascriptInterface fun remover(id: String) = Fila.remover(activity, id)

        /** Importa {"fila": [...], "feitos": [...]}, a mesma forma de estado(). */
        @JavascriptInterface fun importar(json: String) {
            try {
                val o = JSONObject(json)
                Fila.importar(activity, o.optJSONArray("fila") ?: JSONArray(), o.optJSONArray("feitos") ?: JSONArray())
            } catch (e: Exception) {
                activity.postar("aviso", JSONObject.quote("Importação inválida: ${e.message}"), "null")
            }
        }

        @JavascriptInterface fun abrir(id: String) {
            Thread {
                try {
                    val g = Nordalix.game(id) ?: Nordalix.loadCatalog().let { Nordalix.game(id) }
                    if (g == null || !activity.abrirJogo(g))
                        activity.postar("aviso", JSONObject.quote("Jogo não instalado."), "null")
                } catch (e: Exception) {
                    activity.postar("aviso", JSONObject.quote(e.message ?: "Erro"), "null")
                }
            }.start()
        }

        /** Abre as opções do emulador sobre a página. */
        @JavascriptInterface fun emulador() = activity.runOnUiThread { HomeSettingsFragment.open(activity) }

        /** Endereço do servidor; um valor não vazio passa a ser o novo. */
        @JavascriptInterface fun servidor(url: String): String {
            if (url.isNotBlank()) Nordalix.prefs(activity).edit().putString("servidor", url.trim()).apply()
            return Nordalix.servidor()
        }

        companion object {
            @JvmStatic
            fun callPageFunction(funcao: String, activity: MainActivity, a: String, b: String) {
                if (!activity.isDestroyed)
                    activity.web.evaluateJavascript("window.$funcao&&$funcao($a,$b)", null)
            }
        }
    }
}
