/*
 * Plays an installed game ("id", "console", "rom" extras from MainActivity) in the libretro view,
 * with TouchPad on top and the pad page (assets/pad.html, the menu) above both, shown while the
 * menu is open. SRAM lives in files/saves/<id>.srm: it is loaded at start, saved every 20 s by
 * AutoSramSaver, on pause and on exit. Emulator error codes go to EmulatorErrorCollector.
 * The menu can find TVs (TvBusca), connect to one (TvSocketOpener) and stream the game to it
 * (TvStream). Work from other threads reaches the UI thread through the *Task
 * runnables and the companion statics below, each calling the member that does the task.
 */
package club.nordalix.mobile

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.KeyEvent
import android.view.Surface
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.webkit.WebViewAssetLoader
import com.swordfish.libretrodroid.GLRetroView
import com.swordfish.libretrodroid.GLRetroViewData
import com.swordfish.libretrodroid.Variable
import java.io.File
import java.net.Socket
import kotlinx.coroutines.launch
import org.galsatia.yuzu_emu.YuzuApplication
import org.json.JSONArray
import org.json.JSONObject

class GameActivity : AppCompatActivity() {
    /**
     * True while the menu is open. While it is, the emulator stays paused, onResume does not
     * restart it, and gamepad keys take the normal dispatch path instead of going to the game.
     */
    @Volatile var menuAberto = false
    lateinit var pad: WebView
    lateinit var retroView: GLRetroView
    lateinit var touchPad: TouchPad
    /**
     * The running TV stream, or null. It is set together with tvLigada in tvLigou. tvDesligar
     * clears it first, so a repeated call returns at once.
     */
    @Volatile var tvSt: TvStream? = null
    @Volatile var tvLigada: TvBusca.Tv? = null
    /**
     * True from tvLigar until tvLigou or tvErro runs. A second connect request made during that
     * time is ignored. The page receives this value as "ligando".
     */
    private var tvLigando = false
    /**
     * The last list the TV search reported. tvLigar looks TVs up here by id, and updatePad sends
     * each TV's id and nome to the page.
     */
    private var tvLista: List<TvBusca.Tv> = emptyList()
    /**
     * The current TV search, or null when none is running. tvBuscar starts at most one search, and
     * tvPararBusca stops it and clears this field.
     */
    private var busca: TvBusca? = null
    private val handler by lazy { Handler(mainLooper) }
    /**
     * saveSram can be entered from more than one thread. The lock keeps one call's
     * serialize-and-write sequence from interleaving with another's on the same .tmp file.
     */
    private val sramLock = Any()
    /**
     * The game id from the intent, or else the ROM's file name without its extension. For example,
     * rom "/x/zelda.sfc" with no id gives saves/zelda.srm.
     */
    private var id = ""
    private var console = ""

    /**
     * Depends on id, so it must only be called after onCreate has set id.
     */
    fun sramFile() = File(filesDir, "saves/$id.srm")

    private fun prefs() = getSharedPreferences("nordalix", Context.MODE_PRIVATE)

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing "rom" extra becomes "", which leaves the id fallback with an empty file name.
        val rom = intent.getStringExtra("rom") ?: ""
        id = intent.getStringExtra("id") ?: File(rom).nameWithoutExtension
        console = intent.getStringExtra("console") ?: ""
        val data = GLRetroViewData(this).apply {
            // The console loses a trailing "br" before the map lookup, so "snesbr" gives "snes",
            // then "snes9x", then lib snes9x_libretro_android.so. A console missing from the map
            // is used whole, so "foobr" gives libfoobr_libretro_android.so.
            coreFilePath = "${applicationInfo.nativeLibraryDir}/lib${CORES[console.removeSuffix("br")] ?: console}_libretro_android.so"
            gameFilePath = rom
            systemDirectory = File(filesDir, "system").absolutePath
            savesDirectory = File(filesDir, "saves").absolutePath
            // Core options are stored by opcao() as "opcao_<console>_<key>". For example,
            // "opcao_snes_foo" = "bar" reaches the core as Variable("foo", "bar").
            variables = prefs().all.filterKeys { it.startsWith("opcao_${console}_") }
                .map { Variable(it.key.removePrefix("opcao_${console}_"), it.value.toString()) }.toTypedArray()
            // When no .srm file exists yet, this is null and the game starts with no SRAM passed
            // in.
            saveRAMState = sramFile().takeIf { it.isFile }?.readBytes()
        }
        Log.i("NORDALIX", "core ${data.coreFilePath}: " + data.variables.joinToString(",", transform = VariableFormatter.INSTANCE))
        retroView = GLRetroView(this, data)
        // Emulator errors are collected for as long as the activity's lifecycleScope is alive.
        lifecycleScope.launch { retroView.getGLRetroErrors().collect(EmulatorErrorCollector(this@GameActivity)) }
        // The callbacks are, in order: key events, d-pad motion, left analog motion, and a fourth
        // one whose task is posted to the UI thread.
        touchPad = TouchPad(this, console,
            { acao, tecla -> retroView.sendKeyEvent(acao, tecla) },
            { x, y -> retroView.sendMotionEvent(GLRetroView.MOTION_SOURCE_DPAD, x, y) },
            { x, y -> retroView.sendMotionEvent(GLRetroView.MOTION_SOURCE_ANALOG_LEFT, x, y) },
            { runOnUiThread(GameActivityTask(this, 8)) })
        pad = WebView(this)
        pad.settings.javaScriptEnabled = true
        pad.setBackgroundColor(Color.TRANSPARENT)
        pad.addJavascriptInterface(PadBridge(this), "Pad")
        val loader = WebViewAssetLoader.Builder()
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this)).build()
        pad.webViewClient = PadWebViewClient(loader, this)
        // appassets.androidplatform.net is WebViewAssetLoader's default domain. The "/assets/"
        // handler maps this URL to pad.html in the app's assets.
        pad.loadUrl("https://appassets.androidplatform.net/assets/pad.html")
        val raiz = FrameLayout(this)
        // Each child fills the frame. Children added later are drawn above earlier ones, so the
        // order of this list sets the stacking.
        for (v in listOf(retroView, touchPad, pad)) raiz.addView(v, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        setContentView(raiz)
        // This can run before the page has defined setEstado. The guard in updatePad's script
        // makes such an early call do nothing.
        updatePad()
        // The first automatic save is 20 s after start. onDestroy drops the callback if it is
        // still pending.
        handler.postDelayed(AutoSramSaver(this), 20000L)
    }

    override fun onResume() {
        super.onResume()
        // When the app returns while the menu is open, the emulator stays paused. Only fecharMenu
        // resumes it.
        if (!menuAberto) retroView.onResume()
    }

    override fun onPause() {
        // The emulator is paused first. The background task then runs on its own thread, so the UI
        // thread does not wait for it.
        retroView.onPause()
        Thread(GameActivityTask(this, 12)).start()
        super.onPause()
    }

    override fun onDestroy() {
        // Removes every pending post on this handler, including the 30 s one from tvBuscar, so
        // none of them runs after destruction.
        handler.removeCallbacksAndMessages(null)
        busca?.parar()
        // The stream is stopped and dropped before retroView is destroyed.
        tvSt?.parar()
        tvSt = null
        retroView.onDestroy()
        super.onDestroy()
    }

    // A game controller's buttons go to the game while the menu is closed.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Keys that are not gamepad buttons, such as back or volume, always take the normal path.
        // While the menu is open, gamepad buttons do too.
        if (!menuAberto && KeyEvent.isGamepadButton(event.keyCode)) {
            retroView.sendKeyEvent(event.action, event.keyCode)
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    /** Writes the SRAM to its file; an empty SRAM (no game loaded) leaves the file alone. */
    fun saveSram() {
        synchronized(sramLock) {
            val sram = retroView.serializeSRAM()
            // The return inside synchronized also releases the lock.
            if (sram.isEmpty()) return
            val f = sramFile()
            f.parentFile?.mkdirs()
            // The bytes go to a ".tmp" sibling and are then renamed onto the .srm. A write
            // interrupted part-way therefore touches only the .tmp file.
            val tmp = File(f.path + ".tmp")
            tmp.writeBytes(sram)
            tmp.renameTo(f)
        }
    }

    fun sair() {
        // The save runs before finish, on the calling thread, so exiting keeps the latest SRAM.
        saveSram()
        finish()
    }

    /** Shows the menu page while the menu is open and sends it the current state. */
    fun updatePad() {
        // onlyMenu is true while the menu is open, or when the "botoes" setting is "menu". The
        // default is "normal".
        touchPad.onlyMenu = menuAberto || prefs().getString("botoes", "normal") == "menu"
        touchPad.invalidate()
        pad.visibility = if (menuAberto) View.VISIBLE else View.GONE
        val tvs = JSONArray()
        for (t in tvLista) tvs.put(JSONObject().put("id", t.id).put("nome", t.nome))
        // An example state is
        // {"menu":true,"ligando":false,"tv":null,"tvs":[{"id":"a","nome":"Sala"}]}. It is inlined
        // into the script as a JavaScript object literal.
        val estado = JSONObject().put("menu", menuAberto).put("ligando", tvLigando)
            .put("tv", tvLigada?.nome ?: JSONObject.NULL).put("tvs", tvs)
        js("window.setEstado&&setEstado($estado)")
    }

    /** Runs a script on the pad page, from any thread. */
    fun js(codigo: String) = runOnUiThread(GameActivityTextTask(this, codigo, 2))

    /** Shows a toast, from any thread. */
    fun aviso(m: String, duracao: Int = Toast.LENGTH_SHORT) = runOnUiThread(OwnerPayloadCodeTask(this, m, duracao, 0))

    fun abrirMenu() {
        menuAberto = true
        // The flag is set before the pause, so a resume racing in from onResume sees the menu as
        // open.
        retroView.onPause()
        updatePad()
    }

    fun fecharMenu() {
        menuAberto = false
        // Closing the menu also stops any TV search that is still running.
        tvPararBusca()
        retroView.onResume()
        updatePad()
    }

    fun alternarMenu() = if (menuAberto) fecharMenu() else abrirMenu()

    fun reiniciar() {
        // After the reset the menu closes, which resumes the emulator, so the restarted game runs
        // at once.
        retroView.reset()
        fecharMenu()
    }

    fun salvarAgora() {
        saveSram()
        // The toast shows even when saveSram wrote nothing because the SRAM was empty.
        aviso("Jogo salvo.")
    }

    fun relatorio() {
        // The options are read live from the emulator, not from prefs, so the report shows what
        // the core is using now.
        val texto = "NORDALIX ${BuildConfigVersion.NAME}\njogo: $id\nconsole: $console\nopções: " +
            retroView.getVariables().joinToString(",", transform = VariableFormatter.INSTANCE)
        startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, texto), "Enviar relatório"))
    }

    fun botoes(modo: String) {
        // apply() updates SharedPreferences in memory immediately, so updatePad's read on the next
        // line already sees the new mode.
        prefs().edit().putString("botoes", modo).apply()
        updatePad()
    }

    fun opcao(chave: String, valor: String) {
        // The stored value is used on the next start by onCreate. updateVariables applies it to
        // the running core now.
        prefs().edit().putString("opcao_${console}_$chave", valor).apply()
        retroView.updateVariables(Variable(chave, valor))
    }

    // === TV ===

    fun tvBuscar() {
        // Only one search runs at a time, so repeated calls while a search is active do nothing.
        if (busca != null) return
        // The search's callback stores the list, then posts a task to the UI thread.
        busca = TvBusca(this) { lista -> tvLista = lista; runOnUiThread(GameActivityTask(this, 3)) }
        busca?.comecar()
        // Wi-Fi Direct needs a permission: it is asked for here and its search starts once granted.
        val faltam = TvBusca.permissoes(this)
        if (faltam.isNotEmpty()) requestPermissions(faltam, PEDIDO_TV)
        // A task is posted for 30 s later. onDestroy drops it if it is still pending at that
        // point.
        handler.postDelayed(GameActivityTask(this, 5), 30000L)
    }

    // A refusal leaves the network and cable search as it is.
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The permissions are checked again instead of reading grantResults. The direct search
        // starts only when none are still missing.
        if (requestCode == PEDIDO_TV && TvBusca.permissoes(this).isEmpty()) busca?.buscarDireto()
    }

    fun tvPararBusca() {
        busca?.parar()
        busca = null
    }

    fun tvLigar(tvId: String) {
        // An unknown id is ignored, as is any request made while a stream runs or a connection is
        // under way.
        val t = tvLista.firstOrNull { it.id == tvId } ?: return
        if (tvSt != null || tvLigando) return
        tvLigando = true
        // The page shows "connecting" before any socket is opened.
        updatePad()
        // A "direto" TV with a device goes through TvDireto.ligar, with the opener as its
        // callback. Any other TV has the opener called directly with its host.
        if (t.via == "direto" && t.dev != null) TvDireto.ligar(this, t.dev, TvSocketOpener(this, t))
        else TvSocketOpener(this, t).invoke(t.host)
    }

    /** Called on the connecting thread with the open socket. */
    fun tvComecar(t: TvBusca.Tv, socket: Socket) {
        try {
            // At 640×360 ARGB, one frame is 230,400 pixels × 4 = 921,600 bytes before it is
            // deflated.
            val st = TvStream(socket, 640, 360, TvStreamAtraso(this), TvStreamFim(this))
            // The stream is built on the connecting thread. It is then handed, with its surface,
            // to the UI thread.
            runOnUiThread(FourValueTask(this, st, st.surface, t, 0))
        } catch (e: Exception) {
            // On failure the socket is closed and the error is reported. tvLigarErro posts to the
            // UI thread.
            try { socket.close() } catch (_: Exception) {}
            tvLigarErro("Não foi possível transmitir para a TV.")
        }
    }

    fun tvLigou(st: TvStream, surface: Surface, t: TvBusca.Tv) {
        // If the activity was destroyed before this post ran, the stream is stopped and nothing is
        // stored.
        if (isDestroyed) return st.parar()
        tvSt = st
        tvLigada = t
        tvLigando = false
        // tvDesligar sets retroView.tela back to null.
        retroView.tela = surface
        updatePad()
        aviso("Transmitindo para ${t.nome}.")
    }

    fun tvDesligar(m: String) {
        val st = tvSt ?: return
        tvSt = null
        retroView.tela = null
        st.parar()
        // tvLigada is read before it is cleared below. Undoing the group runs on its own thread,
        // and only for TVs reached through "direto".
        if (tvLigada?.via == "direto") Thread(DirectGroupUndoTask(1)).start()
        tvLigada = null
        updatePad()
        aviso(m)
    }

    /** Reports a failed connection, from any thread. */
    fun tvLigarErro(m: String) = runOnUiThread(GameActivityTextTask(this, m, 0))

    /**
     * Runs on the UI thread. It is reached through showTvError.
     */
    private fun tvErro(m: String) {
        tvLigando = false
        updatePad()
        aviso(m, Toast.LENGTH_LONG)
    }

    /** The pad page's JavaScript interface "Pad"; its methods run off the UI thread. */
    class PadBridge(private val activity: GameActivity) {
        @JavascriptInterface fun continuar() = activity.runOnUiThread(GameActivityTask(activity, 1))
        @JavascriptInterface fun sair() = activity.runOnUiThread(GameActivityTask(activity, 2))
        @JavascriptInterface fun salvar() = activity.runOnUiThread(GameActivityTask(activity, 11))
        @JavascriptInterface fun reiniciar() = activity.runOnUiThread(GameActivityTask(activity, 7))
        @JavascriptInterface fun relatorio() = activity.runOnUiThread(GameActivityTask(activity, 9))
        @JavascriptInterface fun tvBuscar() = activity.runOnUiThread(GameActivityTask(activity, 4))
        @JavascriptInterface fun tvParar() = activity.runOnUiThread(GameActivityTask(activity, 6))
        @JavascriptInterface fun tvLigar(id: String) = activity.runOnUiThread(GameActivityTextTask(activity, id, 3))
        @JavascriptInterface fun botoes(modo: String) = activity.runOnUiThread(GameActivityTextTask(activity, modo, 4))
        @JavascriptInterface fun opcao(chave: String, valor: String) =
            activity.runOnUiThread(PadBridgeTextPairTask(activity, chave, valor, 0))
        @JavascriptInterface fun log(nivel: String, texto: String) =
            activity.runOnUiThread(PadBridgeTextPairTask(activity, nivel, texto, 1))

        companion object {
            // Saving runs on its own thread, since it waits for the emulator.
            @JvmStatic fun saveInBackground(a: GameActivity) = Thread(GameActivityTask(a, 10)).start()
            @JvmStatic fun connectTv(a: GameActivity, id: String) = a.tvLigar(id)
            @JvmStatic fun setButtonMode(a: GameActivity, modo: String) = a.botoes(modo)
            @JvmStatic fun setOption(a: GameActivity, chave: String, valor: String) = a.opcao(chave, valor)
            @JvmStatic fun logFromPad(a: GameActivity, nivel: String, texto: String) {
                // Level "erro" logs as ERROR, and every other level logs as INFO.
                Log.println(if (nivel == "erro") Log.ERROR else Log.INFO, "NORDALIX", "pad: $texto")
            }
        }
    }

    companion object {
        /**
         * The request code that onRequestPermissionsResult matches to recognize the TV permission
         * answer.
         */
        private const val PEDIDO_TV = 24

        /** Core library per console (the "br" variants use the same core). */
        private val CORES = mapOf(
            "nes" to "fceumm", "fds" to "fceumm", "snes" to "snes9x", "gb" to "gambatte", "gbc" to "gambatte",
            "gba" to "mgba", "megadrive" to "genesis_plus_gx", "mastersystem" to "genesis_plus_gx",
            "gamegear" to "genesis_plus_gx", "sg1000" to "genesis_plus_gx", "sega32x" to "picodrive",
            "n64" to "mupen64plus_next_gles3", "psx" to "pcsx_rearmed", "psp" to "ppsspp",
            "pcengine" to "mednafen_pce_fast", "supergrafx" to "mednafen_supergrafx",
            "ngp" to "mednafen_ngp", "ngpc" to "mednafen_ngp", "atari2600" to "stella", "atari7800" to "prosystem"
        )

        @JvmStatic fun openMenu(a: GameActivity) = a.abrirMenu()
        @JvmStatic fun closeMenu(a: GameActivity) = a.fecharMenu()
        @JvmStatic fun exit(a: GameActivity) = a.sair()
        @JvmStatic fun refreshPad(a: GameActivity) = a.updatePad()
        @JvmStatic fun searchTvs(a: GameActivity) = a.tvBuscar()
        @JvmStatic fun stopTvSearch(a: GameActivity) = a.tvPararBusca()
        @JvmStatic fun endTvStream(a: GameActivity) = a.tvDesligar("Transmissão encerrada.")
        @JvmStatic fun restart(a: GameActivity) = a.reiniciar()
        @JvmStatic fun toggleMenu(a: GameActivity) = a.alternarMenu()
        @JvmStatic fun sendReport(a: GameActivity) = a.relatorio()
        @JvmStatic fun saveNow(a: GameActivity) = a.salvarAgora()

        @JvmStatic fun logDirectGroupUndone() { Log.i("NORDALIX", "TV: grupo Wi-Fi Direct desfeito") }
        // Undoes the Wi-Fi Direct group of a TV that was reached directly.
        @JvmStatic fun undoDirectGroup() {
            TvDireto.desligar(YuzuApplication.appContext)
            DirectGroupUndoTask(0).run()
        }

        @JvmStatic fun showTvError(a: GameActivity, m: String) = a.tvErro(m)
        @JvmStatic fun runPadScript(a: GameActivity, codigo: String) {
            // Once the activity is destroyed, the script is skipped instead of being run on a
            // destroyed WebView.
            if (!a.isDestroyed) a.pad.evaluateJavascript(codigo, null)
        }
        @JvmStatic fun showToast(a: GameActivity, m: String, duracao: Int) =
            Toast.makeText(a, m, duracao).show()
        @JvmStatic fun onTvConnected(a: GameActivity, st: TvStream, surface: Surface, t: TvBusca.Tv) =
            a.tvLigou(st, surface, t)
    }
}
