/*
 * Sends the game's frames to a connected TV over the socket that TvSocketOpener opened.
 * Whatever is drawn into `surface` (lockCanvas / unlockCanvasAndPost) goes out as one frame:
 * int "NORD", long send time in ms, int width, int height, int n, then n bytes of the frame's
 * ARGB pixels, deflated. The TV answers each frame it showed with the send time it got, which
 * gives the delay passed to aoAtraso. A failed write or a closed answer channel ends the stream
 * and calls aoFim with the reason.
 */
package club.nordalix.mobile

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.view.Surface
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.Socket
import java.nio.ByteBuffer
import java.util.zip.Deflater

class TvStream(
    private val socket: Socket,
    val largura: Int,
    val altura: Int,
    private val aoAtraso: (Int) -> Unit,
    private val aoFim: (String) -> Unit
) {
    private val quadro = Bitmap.createBitmap(largura, altura, Bitmap.Config.ARGB_8888)
    private val saida = DataOutputStream(socket.getOutputStream().buffered())
    @Volatile private var ativo = true

    val surface: Surface = object : Surface() {
        override fun lockCanvas(inOutDirty: Rect?): Canvas = Canvas(quadro)
        override fun unlockCanvasAndPost(canvas: Canvas) = enviar()
    }

    init {
        Thread { ouvir() }.start()
    }

    @Synchronized
    private fun enviar() {
        if (!ativo) return
        val pixels = IntArray(largura * altura)
        quadro.getPixels(pixels, 0, largura, 0, 0, largura, altura)
        val bruto = ByteBuffer.allocate(pixels.size * 4)
        bruto.asIntBuffer().put(pixels)
        val z = Deflater(Deflater.BEST_SPEED)
        z.setInput(bruto.array())
        z.finish()
        val buf = ByteArray(64 * 1024)
        val dados = java.io.ByteArrayOutputStream()
        while (!z.finished()) dados.write(buf, 0, z.deflate(buf))
        z.end()
        try {
            saida.writeInt(MAGIC)
            saida.writeLong(System.currentTimeMillis())
            saida.writeInt(largura)
            saida.writeInt(altura)
            saida.writeInt(dados.size())
            dados.writeTo(saida)
            saida.flush()
        } catch (e: Exception) {
            fim("A TV parou de receber a imagem.")
        }
    }

    private fun ouvir() {
        try {
            val entrada = DataInputStream(socket.getInputStream())
            while (ativo) {
                // The echoed send time is read first, so the delay runs up to the echo's arrival.
                val enviado = entrada.readLong()
                aoAtraso((System.currentTimeMillis() - enviado).toInt())
            }
        } catch (e: Exception) {
            fim("A TV encerrou a transmissão.")
        }
    }

    private fun fim(m: String) {
        if (!ativo) return
        parar()
        aoFim(m)
    }

    fun parar() {
        ativo = false
        try { socket.close() } catch (_: Exception) {}
    }

    companion object {
        const val MAGIC = 0x4E4F5244
    }
}
