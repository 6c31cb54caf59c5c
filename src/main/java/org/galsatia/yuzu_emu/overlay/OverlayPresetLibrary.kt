/*
 * Stores overlay color presets as a JSON document holding version and a presets array. The file
 * lives in the user-data config directory when DirectoryState reports directories ready, and otherwise in
 * the app's filesDir. load first merges any legacy preset files into that location, then parses
 * it, falling back to the .bak copy left by the previous write. save removes presets that share
 * the new name or content and rewrites the whole list. Parsing accepts a bare array, a wrapped
 * object, or a single preset object, so imported files can use any of these shapes.
 */
package org.galsatia.yuzu_emu.overlay

import java.io.File
import java.util.Locale

import org.galsatia.yuzu_emu.utils.DirectoryState

import org.json.JSONObject
import org.galsatia.yuzu_emu.YuzuApplication
import org.galsatia.yuzu_emu.overlay.model.OverlayControl

object OverlayPresetLibrary {
    val importMimeTypes = arrayOf("*/*")

    /**
     * body is an ARGB color int; save and parsePreset always set face to "letters".
     */
    data class Preset(
        val name: String,
        val body: Int,
        val face: String,
        val overrides: Map<String, Int>
    )

    fun findSavedByExactName(name: String): Preset? {
        // A blank name returns null without reading the file; a non-blank name is compared without
        // regard to case.
        val key = name.trim().takeIf { it.isNotEmpty() } ?: return null
        return load().firstOrNull { it.name.equals(key, ignoreCase = true) }
    }

    fun load(): List<Preset> {
        migrateLegacyStorageIfNeeded()
        val file = storageFile()
        if (!file.exists()) return emptyList()
        return try {
            parseDocument(file.readText())
        } catch (_: Exception) {
            // Reached when the main file fails to parse. The .bak holds the version from before
            // the last write; if it is missing or also fails to parse, the result is empty.
            File(file.parentFile, "${file.name}.bak").takeIf { it.exists() }?.let {
                try {
                    parseDocument(it.readText())
                } catch (_: Exception) {
                    emptyList()
                }
            } ?: emptyList()
        }
    }

    fun save(name: String, bodyColor: Int, face: String, overrides: Map<String, Int>): List<Preset> {
        // The name is trimmed and cut to 40 characters; require throws IllegalArgumentException
        // when it is blank.
        val presetName = name.trim().take(40).also { require(it.isNotEmpty()) }
        val sig = contentSignature(bodyColor, face, overrides)
        // An existing preset is dropped if its name matches without regard to case, or if its
        // content signature matches, so saving "Red" over "red" replaces the old entry. The new
        // preset goes at the end.
        val filtered = load().filterNot {
            it.name.equals(presetName, ignoreCase = true) ||
                contentSignature(it.body, it.face, it.overrides) == sig
        }
        // Alpha is forced opaque; toMap stores a separate map from the caller's overrides.
        val updated = filtered + Preset(presetName, bodyColor or -0x1000000, OverlayColors.LETTERS, overrides.toMap())
        migrateLegacyStorageIfNeeded()
        writePresetsToDisk(updated)
        return updated
    }

    /** Removes every preset with this name (ignoring case) and rewrites the list. */
    fun deleteByName(name: String): List<Preset> =
        load().filterNot { it.name.equals(name.trim(), ignoreCase = true) }.also { writePresetsToDisk(it) }

    fun migrateLegacyStorageIfNeeded() {
        val dest = storageFile()
        dest.parentFile?.mkdirs()

        // If dest does not exist the source is copied byte for byte; otherwise both are parsed,
        // merged and rewritten. The source is then renamed to .legacy so later calls skip it. If
        // that rename fails, mergePresets removes duplicates on the next pass.
        fun mergeInto(from: File) {
            if (!dest.exists()) {
                from.copyTo(dest, overwrite = true)
            } else {
                writePresetsToDisk(mergePresets(loadFromFile(dest), loadFromFile(from)))
            }
            from.renameTo(from.resolveSibling("${from.name}.legacy"))
        }

        val legacy = File(YuzuApplication.appContext.filesDir, "overlay_color_presets.json")
        // With no user directory, storageFile is this same path, so the check stops a file from
        // being merged into itself.
        if (legacy.exists() && legacy.absolutePath != dest.absolutePath) {
            mergeInto(legacy)
        }
        val user = userDataDirectory()
        if (user != null) {
            val src = File(user, "config/overlay_color_presets.json")
            if (src.exists()) {
                mergeInto(src)
            }
        }
    }

    /**
     * Runs after a user-data restore. If presets.edenovl is missing, it is seeded from the config
     * copy and otherwise from the nested copy. If it already exists, both legacy files are merged
     * into it. Both legacy files are then deleted and the normal migration runs.
     */
    fun onUserDataImportRestored() {
        val user = userDataDirectory() ?: return
        val canonical = File(user, "config/presets.edenovl")
        val nested = File(user, "overlay_color_presets.json")
        val root = File(user, "config/overlay_color_presets.json")
        if (!canonical.exists()) {
            canonical.parentFile?.mkdirs()
            when {
                root.isFile -> root.copyTo(canonical, overwrite = true)
                nested.isFile -> nested.copyTo(canonical, overwrite = true)
            }
        } else {
            val allLegacy = buildList {
                if (root.isFile) addAll(loadFromFile(root))
                if (nested.isFile) addAll(loadFromFile(nested))
            }
            if (allLegacy.isNotEmpty()) {
                writePresetsToDisk(mergePresets(load(), allLegacy))
            }
        }
        root.delete()
        nested.delete()
        migrateLegacyStorageIfNeeded()
    }

    /**
     * Unlike load, no migration runs and there is no .bak fallback: a missing or unparsable file
     * gives an empty list.
     */
    fun loadFromFile(file: File): List<Preset> {
        if (!file.exists()) return emptyList()
        return try {
            parseDocument(file.readText())
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * base keeps its order. Each incoming preset is appended only if no preset merged so far,
     * including earlier incoming ones, matches its trimmed name (ignoring case) or its content
     * signature.
     */
    fun mergePresets(base: List<Preset>, incoming: List<Preset>): List<Preset> {
        if (incoming.isEmpty()) return base
        val merged = base.toMutableList()
        for (preset in incoming) {
            val exists = merged.any { it.name.equals(preset.name.trim(), ignoreCase = true) } ||
                merged.any {
                    contentSignature(it.body, it.face, it.overrides) ==
                        contentSignature(preset.body, preset.face, preset.overrides)
                }
            if (!exists) merged.add(preset)
        }
        return merged
    }

    /**
     * Malformed JSON makes the JSONArray or JSONObject constructor throw; load and loadFromFile
     * catch this.
     */
    fun parseDocument(raw: String): List<Preset> {
        val text = raw.trim()
        if (text.isEmpty()) return emptyList()
        return when {
            text.startsWith("[") -> parseArray(org.json.JSONArray(text))
            text.startsWith("{") -> {
                val obj = JSONObject(text)
                when {
                    obj.has("presets") -> parseArray(obj.getJSONArray("presets"))
                    // A single preset object is recognized by any of these keys and named
                    // "Imported" when it has no name.
                    obj.has("base_color") || obj.has("shell") || obj.has("buttons") ->
                        listOf(parsePreset(obj, "Imported"))
                    else -> emptyList()
                }
            }
            else -> emptyList()
        }
    }

    fun parseArray(array: org.json.JSONArray): List<Preset> {
        val out = ArrayList<Preset>()
        for (i in 0 until array.length()) {
            // Entries that are not objects are skipped, but fallback names still use the array
            // position, so element 2 becomes "Imported 3".
            val obj = array.optJSONObject(i) ?: continue
            out.add(parsePreset(obj, "Imported ${i + 1}"))
        }
        return out
    }

    fun parsePreset(obj: JSONObject, fallbackName: String): Preset {
        val nameStr = obj.optString("name").trim().ifEmpty { fallbackName }.take(40)
        // base_color takes priority over shell. When parseHex returns null, body becomes -1, which
        // is opaque white as ARGB.
        val body = OverlayColors.parseHex(obj.optString("base_color").trim().takeIf { it.isNotEmpty() } ?: obj.optString("shell").trim().takeIf { it.isNotEmpty() } ?: "")
            ?: -1
        val buttons = LinkedHashMap<String, Int>()
        obj.optJSONObject("buttons")?.let { btnObj ->
            val keys = btnObj.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                // Only ids that OverlayControl.from recognizes are kept, and colors that parseHex
                // rejects are dropped; LinkedHashMap keeps the JSON key order.
                if (OverlayControl.from(key) == null) continue
                OverlayColors.parseHex(btnObj.optString(key))?.let { buttons[key] = it }
            }
        }
        return Preset(nameStr, body, "letters", buttons)
    }

    /**
     * The JSON goes to a .tmp file first and the current file is copied to .bak, then the .tmp is
     * renamed over the file. If the rename fails, the file is written directly and the .tmp is
     * deleted.
     */
    fun writePresetsToDisk(presets: List<Preset>) {
        val file = storageFile()
        file.parentFile?.mkdirs()
        val array = org.json.JSONArray()
        for (preset in presets) {
            array.put(presetObject(preset))
        }
        val json = JSONObject()
            .put("version", 1)
            .put("presets", array)
            .toString(2)
        val tmp = File(file.parentFile, "${file.name}.tmp")
        tmp.writeText(json)
        if (file.exists()) {
            file.copyTo(File(file.parentFile, "${file.name}.bak"), overwrite = true)
        }
        if (!tmp.renameTo(file)) {
            file.writeText(json)
            tmp.delete()
        }
    }

    /**
     * parsePreset reads back name, base_color and buttons from this shape; the face written here
     * is ignored when the preset is read.
     */
    fun presetObject(preset: Preset): JSONObject {
        val buttons = JSONObject()
        for ((id, color) in preset.overrides) {
            buttons.put(id, OverlayColors.hexString(color))
        }
        return JSONObject()
            .put("name", preset.name)
            .put("face", preset.face)
            .put("base_color", OverlayColors.hexString(preset.body))
            .put("buttons", buttons)
    }

    fun storageFile(): File {
        val user = userDataDirectory()
        return if (!user.isNullOrBlank()) {
            File(user, "config/presets.edenovl")
        } else {
            File(YuzuApplication.appContext.filesDir, "overlay_color_presets.json")
        }
    }

    /**
     * Returns null when directories are not ready or when anything here throws, which makes
     * storageFile use filesDir.
     */
    fun userDataDirectory(): String? =
        try {
            if (DirectoryState.areDirectoriesReady) {
                check(DirectoryState.areDirectoriesReady) { "Directory initialization is not ready!" }
                DirectoryState.userPath
            } else {
                null
            }
        } catch (_: Throwable) {
            null
        }

    /**
     * Keys are names already put through nameKey's lowercase, letters-and-digits form, and several
     * spellings map to one key.
     */
    val NAME_ALIASES = mapOf(
        "gcn" to "gamecube",
        "ngc" to "gamecube",
        "gc" to "gamecube",
        "gamecube" to "gamecube",
        "snes" to "snes",
        "supernes" to "snes",
        "supernintendo" to "snes",
        "supernesusa" to "snes",
        "sfc" to "superfamicom",
        "superfamicom" to "superfamicom",
        "nes" to "nes",
        "nintendo" to "nes"
    )

    /**
     * Example: "Super NES" becomes "supernes" and then "snes"; "N64" has no alias and stays "n64";
     * a name made only of punctuation gives "".
     */
    fun nameKey(name: String): String {
        val normalized = name.lowercase(Locale.US).filter { it.isLetterOrDigit() }
        if (normalized.isEmpty()) return ""
        return NAME_ALIASES[normalized] ?: normalized
    }

    /**
     * Example: face "letters" with body 0xFF112233 starts "letters|1122867|". Alpha is masked off,
     * and sorting the overrides makes the signature independent of map order.
     */
    fun contentSignature(bodyColor: Int, face: String, overrides: Map<String, Int>): String =
        buildString {
            append(face)
            append('|')
            append(bodyColor and 0xFFFFFF)
            append('|')
            append(
                overrides.entries
                    .sortedWith(compareBy({ it.key }, { it.value }))
                    .joinToString(",") { "${it.key}=${it.value and 0xFFFFFF}" }
            )
        }

    /** The thumbnail content key: body colour, preset key and overrides in key order. */
    @JvmName("previewContentSignature")
    fun contentSignature(bodyColor: Int, presetKey: String?, overrides: Map<String, Any?>): String =
        "$bodyColor|$presetKey|" + overrides.entries.sortedBy { it.key }.joinToString(",") { "${it.key}=${it.value}" }
}
