/*
 * Stand-in for the emulator core's JNI entry points (the engine is not part of this program): it
 * emulates nothing; it keeps whether a game runs and the state of that game's runtime cheats.
 * run(path) reads the cheats from <game>.cheats.txt beside the game: "[Name]" is a cheat,
 * "{Name}" a master code, and "/" in a name nests it under group headers.
 */
package org.galsatia.yuzu_emu

import java.io.File

object NativeLibrary {
    data class RuntimeCheat(
        val id: Int,
        val name: String,
        val parentId: Int,
        val type: Int,
        val isMaster: Boolean,
        val enabled: Boolean
    )

    private var running = false
    private val cheats = ArrayList<RuntimeCheat>()

    @JvmStatic fun isRunning(): Boolean = running

    @Synchronized
    fun run(gamePath: String) {
        cheats.clear()
        val file = File(gamePath.substringBeforeLast('.') + ".cheats.txt")
        val groups = HashMap<String, Int>()
        if (file.isFile) file.readLines().map { it.trim() }.forEach { line ->
            val master = line.startsWith("{") && line.endsWith("}")
            if (!master && !(line.startsWith("[") && line.endsWith("]"))) return@forEach
            val path = line.substring(1, line.length - 1).split('/')
            var parent = -1
            path.dropLast(1).forEachIndexed { i, part ->
                val key = path.take(i + 1).joinToString("/")
                parent = groups.getOrPut(key) {
                    cheats.add(RuntimeCheat(cheats.size, part, parent, 1, false, false))
                    cheats.size - 1
                }
            }
            cheats.add(RuntimeCheat(cheats.size, path.last(), parent, 0, master, master))
        }
        running = true
    }

    @Synchronized
    fun stopEmulation() {
        running = false
        cheats.clear()
    }

    @Synchronized
    fun getRuntimeCheats(): Array<RuntimeCheat> = cheats.toTypedArray()

    @Synchronized
    fun setRuntimeCheatEnabled(id: Int, enabled: Boolean) {
        val i = cheats.indexOfFirst { it.id == id }
        if (i >= 0 && !cheats[i].isMaster) cheats[i] = cheats[i].copy(enabled = enabled)
    }
}
