/*
 * Stand-in for the emulator core's native config (the engine is not part of this program). It
 * keeps every value it is given as text per key, in a global set and, while a game's config is
 * loaded, in that game's set. saveGlobalConfig writes the global set to files/config/global.ini
 * and savePerGameConfig the game's set to files/config/custom/<id>.ini; initializeGlobalConfig
 * (run at the first use) and initializePerGameConfig read them back.
 */
package org.galsatia.yuzu_emu.utils

import java.io.File
import java.util.Properties
import org.galsatia.yuzu_emu.YuzuApplication
import org.galsatia.yuzu_emu.features.input.model.PlayerInput
import org.galsatia.yuzu_emu.overlay.model.OverlayControlData

object NativeConfig {
    private val global = Properties()
    private var perGame: Properties? = null
    private var perGameId = ""
    private var loaded = false

    private fun configDir() = File(YuzuApplication.appContext.filesDir, "config")

    private fun read(file: File, into: Properties) {
        into.clear()
        if (file.isFile) file.inputStream().use { into.load(it) }
    }

    private fun write(file: File, from: Properties) {
        file.parentFile?.mkdirs()
        file.outputStream().use { from.store(it, null) }
    }

    @Synchronized
    fun initializeGlobalConfig() {
        read(File(configDir(), "global.ini"), global)
        loaded = true
    }

    @Synchronized
    fun saveGlobalConfig() = write(File(configDir(), "global.ini"), globalSet())

    @Synchronized
    fun initializePerGameConfig(id: String) {
        perGameId = id
        perGame = Properties().also { read(File(configDir(), "custom/$id.ini"), it) }
    }

    @Synchronized
    fun savePerGameConfig() {
        perGame?.let { write(File(configDir(), "custom/$perGameId.ini"), it) }
    }

    @Synchronized
    fun unloadPerGameConfig() {
        perGame = null
    }

    fun isPerGameConfigLoaded(): Boolean = perGame != null

    private fun globalSet(): Properties {
        if (!loaded) initializeGlobalConfig()
        return global
    }

    @Synchronized
    private fun get(key: String, needsGlobal: Boolean): String? {
        val game = perGame
        if (!needsGlobal && game != null && game.containsKey(key)) return game.getProperty(key)
        return globalSet().getProperty(key)
    }

    /** While a game's config is loaded, writes go to it; otherwise to the global set. */
    @Synchronized
    private fun set(key: String, value: String) {
        (perGame ?: globalSet()).setProperty(key, value)
    }

    /** true drops the game's own value for key; false gives the game a copy of the global one. */
    @Synchronized
    fun setGlobal(key: String, global: Boolean) {
        val game = perGame ?: return
        if (global) {
            game.remove(key)
        } else if (!game.containsKey(key)) {
            globalSet().getProperty(key)?.let { game.setProperty(key, it) }
        }
    }

    fun usingGlobal(key: String): Boolean = perGame?.containsKey(key) != true

    fun getBoolean(key: String, needsGlobal: Boolean): Boolean? = get(key, needsGlobal)?.toBoolean()
    fun setBoolean(key: String, value: Boolean) = set(key, value.toString())
    fun getInt(key: String, needsGlobal: Boolean): Int? = get(key, needsGlobal)?.toIntOrNull()
    fun setInt(key: String, value: Int) = set(key, value.toString())
    fun getLong(key: String, needsGlobal: Boolean): Long = get(key, needsGlobal)?.toLongOrNull() ?: 0L
    fun setLong(key: String, value: Long) = set(key, value.toString())
    fun getString(key: String, needsGlobal: Boolean): String? = get(key, needsGlobal)
    fun setString(key: String, value: String) = set(key, value)

    // The core's metadata for a key: every setting may change while a game runs and is saved.
    fun getIsRuntimeModifiable(key: String): Boolean = true
    fun getPairedSettingKey(key: String): String = ""
    fun getIsSwitchable(key: String): Boolean = isPerGameConfigLoaded()
    fun getIsSaveable(key: String): Boolean = true

    fun setSaveDir(path: String) = setString("save_directory", path)
    fun setNandDir(path: String) = setString("nand_directory", path)
    fun setSdmcDir(path: String) = setString("sdmc_directory", path)
    fun getSaveDir(): String = getString("save_directory", false).orEmpty()
    fun getNandDir(): String = getString("nand_directory", false).orEmpty()
    fun getSdmcDir(): String = getString("sdmc_directory", false).orEmpty()

    /** The players' input settings, kept like the other settings as "player_<i>" values. */
    @Synchronized
    fun getInputSettings(global: Boolean): Array<PlayerInput> = Array(8) { i ->
        get("player_$i", global)?.split(',')?.let { PlayerInput(it[0].toBoolean(), it[1].toInt(), it[2].toBoolean()) } ?: PlayerInput()
    }

    @Synchronized
    fun setInputSettings(settings: Array<PlayerInput>, global: Boolean) {
        val into = if (global) globalSet() else perGame ?: globalSet()
        settings.take(8).forEachIndexed { i, p ->
            into.setProperty("player_$i", "${p.vibrationEnabled},${p.vibrationStrength},${p.useSystemVibrator}")
        }
    }

    /** The overlay's controls, kept like the other settings, as "id:enabled" pairs. */
    @Synchronized
    fun getOverlayControlData(): Array<OverlayControlData> =
        get("overlay_controls", false).orEmpty().split(',').filter { it.contains(':') }
            .map { OverlayControlData(it.substringBefore(':'), it.substringAfter(':').toBoolean()) }.toTypedArray()

    @Synchronized
    fun setOverlayControlData(data: Array<OverlayControlData>) {
        set("overlay_controls", data.joinToString(",") { "${it.id}:${it.enabled}" })
    }
}
