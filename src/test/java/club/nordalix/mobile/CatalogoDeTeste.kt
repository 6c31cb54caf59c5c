/*
 * Launches the catalog server as a separate Java process that serves a temporary folder, and
 * writes small game files into that folder for tests. Files are written with jogo. The first read
 * of url starts the server on pasta and blocks until it accepts a TCP connection. The process is
 * destroyed by a JVM shutdown hook.
 */
package club.nordalix.mobile

import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files

/** Starts stubs/catalog-server once per test JVM over a temp folder of small game files. */
object CatalogoDeTeste {
    val pasta: File = Files.createTempDirectory("catalogo").toFile()
    val url: String by lazy { iniciar() }

    /** Writes <system>/<name> with [bytes] bytes and returns its catalog id (system-title). */
    fun jogo(system: String, nome: String, bytes: Int): String {
        val f = File(pasta, "$system/$nome")
        f.parentFile.mkdirs()
        f.writeBytes(ByteArray(bytes) { (it * 31 + 7).toByte() })
        // The id drops only the last extension. For example, nes and jogo-a.nes give nes-jogo-a.
        return "$system-" + nome.substringBeforeLast('.')
    }

    private fun iniciar(): String {
        // Binding port 0 lets the OS pick a free port. It is closed again at once so the server
        // process can bind it.
        val porta = ServerSocket(0).use { it.localPort }
        val p = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path,
            File(System.getProperty("user.dir"), "stubs/catalog-server/CatalogServer.java").path,
            pasta.path, porta.toString()).inheritIO().start()
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        // Polls every 200 ms for up to 60 seconds. The check fails early if the server process has
        // exited.
        val ate = System.currentTimeMillis() + 60_000
        while (true) {
            try { Socket("localhost", porta).close(); break }
            catch (e: Exception) {
                check(p.isAlive && System.currentTimeMillis() < ate) { "catalog-server did not start" }
                Thread.sleep(200)
            }
        }
        return "http://localhost:$porta"
    }
}
