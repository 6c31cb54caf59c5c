/*
 * Robolectric tests for MainActivity and its JavaScript bridge, the Fila download state,
 * DownloadService and Nordalix catalog downloads. All of them use the shared catalog server from
 * CatalogoDeTeste, whose URL is stored as the "servidor" preference before each test; the first
 * read of that URL starts the server. Tests remove the ids they queued and wait for
 * Fila.trabalhando to clear, so no entry or work carries into the next test.
 */
package club.nordalix.mobile

import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.webkit.WebView
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.galsatia.yuzu_emu.YuzuApplication
import org.galsatia.yuzu_emu.features.settings.ui.SettingsActivity
import org.galsatia.yuzu_emu.fragments.HomeSettingsFragment
import org.galsatia.yuzu_emu.overlay.OverlayColorActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * A getter, so each read returns the current test's application.
     */
    private val ctx: Context get() = RuntimeEnvironment.getApplication()

    @Before fun servidor() {
        // commit, unlike apply, writes synchronously, so the value is stored before the test body
        // reads it.
        Nordalix.prefs(ctx).edit().putString("servidor", CatalogoDeTeste.url).commit()
    }

    /**
     * Idles and sleeps 50 ms between tries for up to 20 s. The final idle runs callbacks posted by
     * the step that satisfied cond.
     */
    private fun esperar(cond: () -> Boolean) {
        val ate = System.currentTimeMillis() + 20_000
        while (!cond()) {
            check(System.currentTimeMillis() < ate) { "timeout" }
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Null when the id is not in Fila; otherwise its "estado" string.
     */
    private fun estadoDe(id: String) = Fila.achar(id)?.optString("estado")

    @Test fun applicationStartsNordalixAndKeepsContext() {
        // applyLanguage returns the same context while no "idioma" is stored. Once "es" is stored,
        // it returns a context whose first locale is Spanish.
        assertTrue(ctx is YuzuApplication)
        assertEquals(ctx, YuzuApplication.appContext)
        assertEquals(CatalogoDeTeste.url, Nordalix.servidor())
        assertEquals(ctx, YuzuApplication.applyLanguage(ctx))
        Nordalix.prefs(ctx).edit().putString("idioma", "es").commit()
        assertEquals("es", YuzuApplication.applyLanguage(ctx).resources.configuration.locales[0].language)
    }

    @Test fun mainPageLoadsCatalogQueuesPausesRemovesAndServiceNotifies() {
        val a = CatalogoDeTeste.jogo("nes", "jogo-a.nes", 3000)
        val b = CatalogoDeTeste.jogo("nes", "jogo-b.nes", 4000)
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val web = shadowOf(act.web as WebView)
        // The page is loaded from the app's assets through the appassets.androidplatform.net host.
        // The asset itself must call Nordalix.catalogo().
        assertEquals("https://appassets.androidplatform.net/assets/main.html", web.lastLoadedUrl)
        assertTrue(ctx.assets.open("main.html").bufferedReader().readText().contains("Nordalix.catalogo()"))
        val bridge = web.getJavascriptInterface("Nordalix") as MainActivity.Bridge
        bridge.catalogo()
        // The catalog reaches the page later as a window.catalogo(...) script. It must list the
        // new id, and its last argument must be null.
        esperar { web.lastEvaluatedJavascript?.startsWith("window.catalogo") == true }
        assertTrue(web.lastEvaluatedJavascript.contains("\"id\":\"$a\""))
        assertTrue(web.lastEvaluatedJavascript.endsWith(",null)"))

        // Both ids must become "fila". The page must get a "dl" event, and DownloadService must be
        // started.
        bridge.baixar(a); bridge.baixar(b)
        assertEquals("fila", estadoDe(a)); assertEquals("fila", estadoDe(b))
        assertTrue(web.lastEvaluatedJavascript.startsWith("window.evento&&evento(\"dl\","))
        assertEquals(DownloadService::class.java.name,
            shadowOf(ctx as android.app.Application).nextStartedService.component?.className)
        // Pausing keeps the entry with "pausado", while remover drops it. estado() must report the
        // same state as JSON, with entries keyed by "i".
        bridge.pausar(a); bridge.remover(b)
        assertEquals("pausado", estadoDe(a)); assertNull(Fila.achar(b))
        assertEquals("pausado", JSONObject(bridge.estado()).getJSONArray("fila")
            .let { f -> (0 until f.length()).map { f.getJSONObject(it) }.first { it.getString("i") == a } }
            .getString("estado"))

        val svc = Robolectric.buildService(DownloadService::class.java).create().get()
        svc.onStartCommand(null, 0, 1) // the looper stays paused, so the service can't end before the check
        // The running service's foreground notification must carry the downloads title.
        assertEquals("NORDALIX · Downloads", shadowOf(svc).lastForegroundNotification
            .extras.getString("android.title"))
        val avisos = shadowOf(ctx.getSystemService(NotificationManager::class.java))
        // The notice is posted to the main looper after the worker clears `trabalhando`.
        esperar { !Fila.trabalhando && avisos.getNotification(DownloadService.ID_AVISO) != null }
        val aviso = avisos.getNotification(DownloadService.ID_AVISO)
        assertEquals("Downloads pausados", aviso.extras.getString("android.title"))
        assertTrue(aviso.extras.getString("android.text")!!.contains("pausado"))
        // Removes the paused entry so later tests start without it.
        Fila.remover(ctx, a)
    }

    @Test fun queuedGameEndsOutsideThePlanAndRetryRequeuesIt() {
        val c = CatalogoDeTeste.jogo("snes", "jogo-c.sfc", 2000)
        // Reloads the catalog so Nordalix.game knows the file just written for snes.
        Nordalix.loadCatalog()
        Robolectric.buildService(DownloadService::class.java).create().startCommand(0, 1)
        Fila.add(ctx, Nordalix.game(c)!!)
        Fila.garantirTrabalho(ctx)
        // The worker must leave the entry in "erro" with the plan message and must not install the
        // file.
        esperar { !Fila.trabalhando && estadoDe(c) == "erro" }
        assertEquals("Este console não está no seu plano.", Fila.achar(c)!!.getString("erro"))
        assertNull(Nordalix.installed(Nordalix.game(c)!!))
        // retomar moves an errored entry back to "fila". Removing it afterwards and waiting lets
        // the worker stop before the test ends.
        Fila.retomar(ctx, c)
        assertEquals("fila", estadoDe(c))
        Fila.remover(ctx, c); assertNull(Fila.achar(c))
        esperar { !Fila.trabalhando }
    }

    @Test fun importSkipsKnownIdsAndRequeuesDownloading() {
        // The import input holds a "baixando" entry, a "pausado" entry, an entry without "i", and
        // one finished entry under "feitos".
        val json = """{"fila":[{"i":"imp-1","t":"Um","estado":"baixando"},{"i":"imp-2","estado":"pausado"},{"t":"sem id"}],
            "feitos":[{"i":"imp-3","t":"Tres"}]}"""
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val bridge = shadowOf(act.web).getJavascriptInterface("Nordalix") as MainActivity.Bridge
        bridge.importar(json)
        // An entry imported as "baixando" comes back as "fila", "pausado" is kept, and the
        // finished entry appears in estado()'s "feitos".
        assertEquals("fila", estadoDe("imp-1")); assertEquals("pausado", estadoDe("imp-2"))
        val feitos = JSONObject(bridge.estado()).getJSONArray("feitos")
        assertTrue((0 until feitos.length()).any { feitos.getJSONObject(it).getString("i") == "imp-3" })
        // Input that is not JSON must not throw. Instead, a window.aviso script must reach the
        // page after the looper idles.
        bridge.importar("não é json")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(act.web).lastEvaluatedJavascript.startsWith("window.aviso"))
        esperar { !Fila.trabalhando }
        Fila.remover(ctx, "imp-1"); Fila.remover(ctx, "imp-2")
    }

    @Test fun downloadResumesVerifiesAndCancels() {
        // A 200,000-byte file on the server, with a 50,000-byte .part under baixando/ holding its
        // first bytes. precisaEspaco must report the 150,000 bytes still missing.
        val d = CatalogoDeTeste.jogo("gb", "jogo-d.gb", 200_000)
        Nordalix.loadCatalog()
        val g = Nordalix.game(d)!!
        assertFalse(Nordalix.allowed("gb", null)); assertFalse(Nordalix.allowed("gb", ""))
        val original = java.io.File(CatalogoDeTeste.pasta, "gb/jogo-d.gb").readBytes()
        val part = java.io.File(ctx.filesDir, "baixando/$d.part")
        part.parentFile!!.mkdirs(); part.writeBytes(original.copyOf(50_000))
        assertEquals(150_000L, Nordalix.precisaEspaco(g))
        val vistos = mutableListOf<Long>()
        // The first progress value must be the resumed 50,000 and the last the full 200,000. The
        // installed bytes must equal the server's file.
        Nordalix.download(g, { f, _ -> vistos.add(f) }, { false })
        assertEquals(50_000L, vistos.first()); assertEquals(200_000L, vistos.last())
        assertTrue(Nordalix.installed(g)!!.readBytes().contentEquals(original))
        Nordalix.remove(g); assertNull(Nordalix.installed(g))

        // When the third lambda returns true, download must throw IOException.
        val cancelado = runCatching { Nordalix.download(g, { _, _ -> }, { true }) }.exceptionOrNull()
        assertTrue(cancelado is java.io.IOException)
        // A wrong sha256 must fail with a "não confere" message and leave nothing installed.
        val errado = JSONObject(g.toString()).put("sha256", "00")
        val e = runCatching { Nordalix.download(errado, { _, _ -> }, { false }) }.exceptionOrNull()
        assertTrue(e!!.message!!.contains("não confere")); assertNull(Nordalix.installed(g))
        val sumido = JSONObject(g.toString()).put("file", "gb/nao-existe.gb")
        val e404 = runCatching { Nordalix.download(sumido, { _, _ -> }, { false }) }.exceptionOrNull()
        // A file missing on the server must fail with a message containing "respondeu 404", and
        // that failure must not be an IOException.
        assertTrue(e404 !is java.io.IOException && e404!!.message!!.contains("respondeu 404"))
    }

    @Test fun emulatorOptionsOpenSettingsAndOverlayColours() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // emulador must show HomeSettingsFragment. Its list is laid out 8000 px tall so every card
        // is attached as a child and can be found.
        MainActivity.Bridge(main).emulador()
        shadowOf(Looper.getMainLooper()).idle()
        val lista = main.supportFragmentManager.fragments.first { it is HomeSettingsFragment }.view as RecyclerView
        lista.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY))
        lista.layout(0, 0, 1080, 8000)
        // Each card is found by its option_title text, and clicking it must start the matching
        // activity.
        for ((titulo, destino) in listOf("Settings" to SettingsActivity::class.java, "Overlay colours" to OverlayColorActivity::class.java)) {
            val card = (0 until lista.childCount).map { lista.getChildAt(it) }
                .first { v -> v.findViewById<TextView>(R.id.option_title)?.text == titulo }
            card.performClick()
            assertEquals(destino.name, shadowOf(main).nextStartedActivity.component!!.className)
        }
    }
}
