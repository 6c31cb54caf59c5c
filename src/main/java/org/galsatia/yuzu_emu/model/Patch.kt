/*
 * Models installed add-ons as patches and keeps track of the disabled ones. AddonViewModel.refresh
 * lists the add-ons folder, sorts the files by name and classifies each one. It also takes a
 * version from the name and marks the patch enabled unless its name is in the disabled file.
 * Callers toggle Patch.setEnabled and then call save, which rewrites that file from the current
 * list.
 */
package org.galsatia.yuzu_emu.model

import androidx.lifecycle.ViewModel
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import org.galsatia.yuzu_emu.YuzuApplication

enum class PatchType(val int: Int) {
    Update(0), DLC(1), Mod(2);

    companion object {
        /**
         * Any number without an entry falls back to Mod; for example, from(7) returns Mod.
         */
        fun from(int: Int): PatchType = entries.firstOrNull { it.int == int } ?: Mod
    }
}

class Patch(val name: String, val version: String, val type: Int, val path: String, enabled: Boolean) {
    private var on = enabled
    val isEnabled: Boolean get() = on
    fun setEnabled(enabled: Boolean) {
        on = enabled
    }
}

/**
 * Lists the installed content in the add-ons folder as patches: a name with "update" is an
 * update, an .nsp/.nca file a DLC, anything else a mod. Disabled names are kept in add-ons.disabled.
 */
class AddonViewModel : ViewModel() {
    val patchList = MutableStateFlow<List<Patch>>(emptyList())

    fun refresh() {
        // A missing disabled file gives an empty set, so every patch starts enabled.
        val disabled = disabledFile.takeIf { it.exists() }?.readLines().orEmpty().toSet()
        patchList.value = addonsDir.listFiles().orEmpty().filter { it != disabledFile }.sortedBy { it.name }.map {
            val type = when {
                // The name check runs first, so "Game update.nsp" is an Update and not a DLC.
                it.name.contains("update", true) -> PatchType.Update
                it.extension.lowercase() in listOf("nsp", "nca") -> PatchType.DLC
                else -> PatchType.Mod
            }
            // Takes the first match; for example, "Mod v1.2.3.zip" gives "v1.2.3", and a name
            // without a match gives an empty version.
            val version = Regex("v\\d+(\\.\\d+)*").find(it.name)?.value.orEmpty()
            Patch(it.nameWithoutExtension, version, type.int, it.path, it.nameWithoutExtension !in disabled)
        }
    }

    /**
     * Writes one name per line, without extension, which is the form that refresh compares
     * against.
     */
    fun save() = disabledFile.writeText(patchList.value.filter { !it.isEnabled }.joinToString("\n") { it.name })

    companion object {
        val addonsDir: File get() = File(YuzuApplication.appContext.filesDir, "addons").apply { mkdirs() }
        private val disabledFile: File get() = File(addonsDir, "add-ons.disabled")
    }
}
