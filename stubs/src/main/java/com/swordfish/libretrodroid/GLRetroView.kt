/*
 * Stand-in for the libretro renderer library's game view (not served by any registry). It runs no
 * core: it checks that the game file can be read (else it reports error code
 * ERROR_GAME_NOT_LOADED on getGLRetroErrors()), keeps the SRAM it was given (or a blank one) for
 * serializeSRAM(), records the held keys and stick/d-pad axes, and while resumed draws a blank
 * frame about 30 times a second into the extra output surface `tela`, if one is set. Its "GL
 * thread" is a single worker thread.
 */
package com.swordfish.libretrodroid

import android.content.Context
import android.graphics.Color
import android.view.KeyEvent
import android.view.Surface
import android.view.View
import club.nordalix.mobile.FourValueTask
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

class GLRetroView(context: Context, private val data: GLRetroViewData) : View(context) {
    private val gl = Executors.newSingleThreadScheduledExecutor()
    private val erros = MutableSharedFlow<Int>(replay = 1, extraBufferCapacity = 8)
    private var sram = ByteArray(0)
    @Volatile private var carregado = false
    private var quadros: ScheduledFuture<*>? = null

    /** Keys held now, and the last axes sent per motion source. */
    val teclas: MutableSet<Int> = ConcurrentHashMap.newKeySet()
    val eixos = ConcurrentHashMap<Int, Pair<Float, Float>>()

    /** Extra output (e.g. a TV stream); frames are drawn there while resumed. */
    @Volatile var tela: Surface? = null

    init {
        setBackgroundColor(Color.BLACK)
        queueEvent {
            val jogo = File(data.gameFilePath ?: "")
            if (!jogo.isFile || !jogo.canRead()) {
                erros.tryEmit(ERROR_GAME_NOT_LOADED)
            } else {
                sram = data.saveRAMState?.copyOf() ?: ByteArray(SRAM_SIZE)
                carregado = true
            }
        }
    }

    fun getGLRetroErrors(): Flow<Int> = erros

    fun queueEvent(r: Runnable) {
        if (!gl.isShutdown) gl.execute(r)
    }

    fun onResume() = queueEvent {
        if (quadros == null) quadros = gl.scheduleAtFixedRate({ desenhar() }, 0, 33, TimeUnit.MILLISECONDS)
    }

    fun onPause() = queueEvent {
        quadros?.cancel(false)
        quadros = null
    }

    fun onDestroy() {
        gl.shutdownNow()
    }

    private fun desenhar() {
        val s = tela ?: return
        if (!carregado) return
        try {
            val c = s.lockCanvas(null)
            c.drawColor(Color.BLACK)
            s.unlockCanvasAndPost(c)
        } catch (_: Exception) {
        }
    }

    fun sendKeyEvent(action: Int, keyCode: Int, port: Int = 0) = queueEvent {
        if (action == KeyEvent.ACTION_DOWN) teclas.add(keyCode) else teclas.remove(keyCode)
    }

    fun sendMotionEvent(source: Int, xAxis: Float, yAxis: Float, port: Int = 0) = queueEvent {
        eixos[source] = Pair(xAxis, yAxis)
    }

    fun reset() = queueEvent { teclas.clear(); eixos.clear() }

    fun updateVariables(vararg variables: Variable) = queueEvent {
        val novas = data.variables.filter { v -> variables.none { it.key == v.key } } + variables
        data.variables = novas.toTypedArray()
    }

    fun getVariables(): Array<Variable> = data.variables

    /** The SRAM now; empty when no game is loaded or the view is gone. */
    fun serializeSRAM(): ByteArray = naThreadGL { if (carregado) sram.copyOf() else ByteArray(0) } ?: ByteArray(0)

    private fun <T> naThreadGL(block: () -> T): T? {
        val resultado = Ref.ObjectRef<Any?>()
        val erro = Ref.ObjectRef<Any?>()
        val latch = CountDownLatch(1)
        try {
            gl.execute(FourValueTask(resultado, block, erro, latch, 2))
        } catch (_: Exception) {
            return null
        }
        // A task dropped by onDestroy never counts down.
        if (!latch.await(5, TimeUnit.SECONDS)) return null
        (erro.element as Throwable?)?.let { throw it }
        @Suppress("UNCHECKED_CAST")
        return resultado.element as T
    }

    companion object {
        const val MOTION_SOURCE_DPAD = 0
        const val MOTION_SOURCE_ANALOG_LEFT = 1
        const val ERROR_GAME_NOT_LOADED = 1
        private const val SRAM_SIZE = 8192

        @JvmStatic
        fun runOnGlThread(
            result: Ref.ObjectRef<*>, block: kotlin.jvm.functions.Function0<*>, error: Ref.ObjectRef<*>, latch: CountDownLatch
        ) {
            try {
                @Suppress("UNCHECKED_CAST")
                (result as Ref.ObjectRef<Any?>).element = block.invoke()
            } catch (t: Throwable) {
                @Suppress("UNCHECKED_CAST")
                (error as Ref.ObjectRef<Any?>).element = t
            } finally {
                latch.countDown()
            }
        }
    }
}
