/*
 * Robolectric tests for GameActivity. Each test writes a NES file, opens it through
 * MainActivity.abrirJogo and builds the player from the captured intent. The tests then drive the
 * touch pad, the SRAM save timer, the menu, a failing load, the TV link over local sockets, Wi-Fi
 * Direct discovery and saved core options. Results that are not ready after one idle are polled
 * with ate, which idles the main looper between tries until a deadline.
 */
package club.nordalix.mobile

import android.content.Context
import android.content.pm.PackageManager
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pManager
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class GameActivityTest {

    /** Installs a game file and opens it the way MainActivity does; returns the player. */
    private fun abrir(id: String, antes: (File) -> Unit = {}): ActivityController<GameActivity> {
        // MainActivity is built only to call abrirJogo and capture the Intent it starts. Its own
        // screen is never checked.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Nordalix keeps the first test's context; its files folder is where games are installed.
        val app = Nordalix::class.java.getDeclaredField("app").apply { isAccessible = true }.get(Nordalix) as Context
        // The file path jogos/nes/<id>.nes matches the "file" field passed to abrirJogo below.
        val rom = File(app.filesDir, "jogos/nes/$id.nes")
        rom.parentFile!!.mkdirs()
        rom.writeBytes(ByteArray(1024) { it.toByte() })
        val g = JSONObject().put("id", id).put("system", "nes").put("file", "$id.nes")
        // abrirJogo must report success and start GameActivity by class name before the intent is
        // reused.
        assertTrue(main.abrirJogo(g))
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(GameActivity::class.java.name, intent.component!!.className)
        // antes runs after the intent is captured but before GameActivity is created. This lets a
        // test plant a save or delete the ROM before the player reads them.
        antes(rom)
        return Robolectric.buildActivity(GameActivity::class.java, intent).setup()
    }

    /**
     * Retries cond until it holds, idling the main looper and sleeping 20 ms between tries. It
     * fails with "tempo esgotado" once segundos (default 10) have passed.
     */
    private fun ate(segundos: Long = 10, cond: () -> Boolean) {
        val fim = System.currentTimeMillis() + segundos * 1000
        while (!cond()) {
            assertTrue("tempo esgotado", System.currentTimeMillis() < fim)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun toque(v: View, acao: Int, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        // A single-pointer event whose down time and event time are both now, with metaState 0.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, acao, x, y, 0))
    }

    /** Lays the pad out at 1800x900 (u = 100) so the button places are known. */
    private fun medir(a: GameActivity) {
        a.touchPad.measure(View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY))
        a.touchPad.layout(0, 0, 1800, 900)
    }

    /** Opens a game and connects it to the test TV at 127.0.0.1 through the menu's "Jogar na TV". */
    private fun ligarNaTv(id: String): Pair<GameActivity, GameActivity.PadBridge> {
        val a = abrir(id).get()
        Settings.Global.putString(a.contentResolver, "nordalix_tv_teste", "127.0.0.1")
        val pad = GameActivity.PadBridge(a)
        pad.tvBuscar()
        // Idling lets the search's main-looper callbacks run before tvLigar is called.
        shadowOf(Looper.getMainLooper()).idle()
        pad.tvLigar("t:127.0.0.1")
        return Pair(a, pad)
    }

    @Test
    fun padButtonsReachTheGame() {
        val a = abrir("botoes").get()
        medir(a)
        // NES "A": centre of the face cluster (1560, 640) plus (0.7, -0.45) * 115.
        toque(a.touchPad, MotionEvent.ACTION_DOWN, 1640f, 588f)
        // 1560 + 0.7 × 115 = 1640.5 and 640 − 0.45 × 115 = 588.25, which give the touch point
        // (1640, 588). The pressed key is read from retroView.teclas and polled rather than
        // checked once.
        ate { KeyEvent.KEYCODE_BUTTON_A in a.retroView.teclas }
        toque(a.touchPad, MotionEvent.ACTION_UP, 1640f, 588f)
        // Lifting the same pointer must leave no key pressed.
        ate { a.retroView.teclas.isEmpty() }
        // Only the menu button reacts in the "menu" button mode.
        GameActivity.PadBridge(a).botoes("menu")
        toque(a.touchPad, MotionEvent.ACTION_DOWN, 1640f, 588f)
        // Nothing should appear, so there is no condition to wait on. A fixed 200 ms sleep gives
        // any key time to arrive before the check.
        Thread.sleep(200)
        assertTrue(a.retroView.teclas.isEmpty())
    }

    @Test
    fun sramIsWrittenAfterTheAutoSaveTick() {
        val a = abrir("sram").get()
        // No save exists right after opening; the file only appears after the timer.
        assertFalse(a.sramFile().exists())
        // Advances the main looper's clock by 20 s so callbacks scheduled within that span run.
        // The file must then reach exactly 8192 bytes.
        shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.SECONDS)
        ate { a.sramFile().length() == 8192L }
    }

    @Test
    fun savedSramIsLoadedAndSavedBack() {
        // The planted three-byte save is named after the game id in the app's saves folder and is
        // written before the player starts.
        val a = abrir("volta") { rom -> File(RuntimeEnvironment.getApplication().filesDir, "saves/volta.srm")
            .apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(7, 8, 9)) } }.get()
        // saveSram is called directly. The file must still hold exactly the planted bytes, which
        // shows they were loaded and written back unchanged.
        a.saveSram()
        assertArrayEquals(byteArrayOf(7, 8, 9), a.sramFile().readBytes())
    }

    @Test
    fun menuOpensAndCloses() {
        val a = abrir("menu").get()
        medir(a)
        // (900, 60) is the top centre of the 1800×900 pad and must open the menu.
        toque(a.touchPad, MotionEvent.ACTION_DOWN, 900f, 60f)
        // Opening the menu shows the pad WebView and puts the touch pad in menu-only mode.
        // continuar must undo all three.
        assertTrue(a.menuAberto)
        assertEquals(View.VISIBLE, a.pad.visibility)
        assertTrue(a.touchPad.onlyMenu)
        GameActivity.PadBridge(a).continuar()
        assertFalse(a.menuAberto)
        assertEquals(View.GONE, a.pad.visibility)
        assertFalse(a.touchPad.onlyMenu)
    }

    @Test
    fun emulatorErrorClosesWithToastAndKeepsSram() {
        var srm: File? = null
        // The ROM is deleted after the intent is built but before the player starts, so loading it
        // fails.
        val a = abrir("sumiu") { rom ->
            srm = File(RuntimeEnvironment.getApplication().filesDir, "saves/sumiu.srm")
                .apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(1, 2)) }
            rom.delete()
        }.get()
        // The player must finish itself and show the support toast word for word.
        ate { a.isFinishing }
        assertEquals("Este jogo não abriu neste emulador. Envie o relatório pelo menu para o suporte.",
            ShadowToast.getTextOfLatestToast())
        // The failed session must not overwrite the existing save.
        assertArrayEquals(byteArrayOf(1, 2), srm!!.readBytes())
    }

    @Test
    fun testTvIsFoundConnectedAndSentFrames() {
        val java = File(System.getProperty("java.home"), "bin/java").path
        // The receiver runs as a child Java process with stderr merged into stdout, so its printed
        // lines can be read in order.
        val tv = ProcessBuilder(java, "stubs/tv-receiver/TvReceptor.java").redirectErrorStream(true).start()
        try {
            val linhas = tv.inputStream.bufferedReader()
            // A first line starting with "ouvindo" confirms the receiver is listening before the
            // app connects.
            assertTrue(linhas.readLine().startsWith("ouvindo"))
            val (a, pad) = ligarNaTv("tv")
            // tvSt turns non-null once the link is up; this wait allows up to 20 s.
            ate(20) { a.tvSt != null }
            assertEquals("127.0.0.1", a.tvLigada!!.host)
            assertTrue(linhas.readLine().startsWith("ligado"))
            // After the "ligado" line, the receiver must print exactly "quadro 1 640x360" for the
            // first frame it gets.
            assertEquals("quadro 1 640x360", linhas.readLine())
            // The pad page receiving a window.tvAtraso script shows that delay reports have
            // started.
            ate { shadowOf(a.pad).lastEvaluatedJavascript.startsWith("window.tvAtraso") }
            pad.tvParar()
            // tvParar must clear tvSt right away, without idling the looper.
            assertEquals(null, a.tvSt)
        } finally {
            tv.destroy()
        }
    }

    @Test
    fun tvDelayIsNotBelowTheReceiversDelay() {
        // The stand-in listens on 47921; the test takes the app's port 47920 and holds each echo 150 ms.
        val java = File(System.getProperty("java.home"), "bin/java").path
        val tv = ProcessBuilder(java, "stubs/tv-receiver/TvReceptor.java", "47921").redirectErrorStream(true).start()
        // reuseAddress lets the bind to 47920 succeed even while an earlier socket on that port is
        // in TIME_WAIT.
        val porta = ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(47920)) }
        val eco = Executors.newSingleThreadScheduledExecutor()
        try {
            assertTrue(tv.inputStream.bufferedReader().readLine().startsWith("ouvindo"))
            // Relay thread: it accepts the app's connection and opens one to the receiver. A
            // second thread copies bytes from the app to the receiver. Each long the receiver
            // sends back is echoed to the app 150 ms later. runCatching ends both loops quietly
            // when the sockets close in the finally block.
            Thread {
                runCatching {
                    val app = porta.accept()
                    val receptor = Socket("127.0.0.1", 47921)
                    Thread { runCatching { app.getInputStream().transferTo(receptor.getOutputStream()) } }.start()
                    val entrada = DataInputStream(receptor.getInputStream())
                    val saida = DataOutputStream(app.getOutputStream())
                    while (true) {
                        val enviado = entrada.readLong()
                        // The single-thread scheduler sends echoes one at a time. Tasks with the
                        // same delay run in the order they were scheduled.
                        eco.schedule<Unit>({ saida.writeLong(enviado) }, 150, TimeUnit.MILLISECONDS)
                    }
                }
            }.start()
            val (a, pad) = ligarNaTv("atraso")
            val atrasos = mutableListOf<Int>()
            ate(20) {
                val js = shadowOf(a.pad).lastEvaluatedJavascript
                // Takes the number after the last comma with the ")" removed. A script ending
                // ",162)" gives 162. Only the latest evaluated script is visible on each poll, so
                // a value may be counted twice or missed.
                if (js.startsWith("window.tvAtraso")) atrasos += js.substringAfterLast(',').removeSuffix(")").toInt()
                atrasos.size >= 10
            }
            // Every reported delay must be at least the relay's 150 ms hold. The list is printed
            // if the check fails.
            assertTrue(atrasos.toString(), atrasos.all { it >= 150 })
            pad.tvParar()
        } finally {
            tv.destroy()
            porta.close()
            eco.shutdownNow()
        }
    }

    @Test
    fun tvSearchAsksForWifiDirectAndFindsItsTvsOnceGranted() {
        val a = abrir("direto").get()
        // The search first requests NEARBY_WIFI_DEVICES. The test grants it and delivers the
        // result by calling onRequestPermissionsResult itself.
        GameActivity.PadBridge(a).tvBuscar()
        val pedido = shadowOf(a).lastRequestedPermission
        assertArrayEquals(arrayOf("android.permission.NEARBY_WIFI_DEVICES"), pedido.requestedPermissions)
        shadowOf(a.application).grantPermissions(*pedido.requestedPermissions)
        a.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // A TV's Wi-Fi Direct announcement reaches the listener that the search set on the channel.
        val canal = TvBusca.p2p(a)!!.second
        val ouvinte = canal.javaClass.getDeclaredField("mDnsSdServRspListener").apply { isAccessible = true }
            .get(canal) as WifiP2pManager.DnsSdServiceResponseListener
        // The device name, service type and address are chosen by the test. The pad page must then
        // receive a device whose id is "d:" plus the address, with the announced name.
        ouvinte.onDnsSdServiceAvailable("Sala", "_samboxtv._tcp.local.", WifiP2pDevice().apply { deviceAddress = "aa:bb:cc:dd:ee:ff" })
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(a.pad).lastEvaluatedJavascript.contains("{\"id\":\"d:aa:bb:cc:dd:ee:ff\",\"nome\":\"Sala\"}"))
    }

    @Test
    fun coreOptionIsSavedAndGivenToTheCoreAtTheNextStart() {
        // The first player stores the option. Opening the same id a second time must hand it to
        // the core as key=value.
        GameActivity.PadBridge(abrir("opcao").get()).opcao("fceumm_palette", "raw")
        val b = abrir("opcao").get()
        assertEquals(listOf("fceumm_palette=raw"), b.retroView.getVariables().map(VariableFormatter.INSTANCE))
    }
}
