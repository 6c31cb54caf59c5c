/*
 * Moves overlay colour presets in and out of .edenovl files. showPresetPicker lists presets in a
 * dialog and hands the tapped one to onPick. prepareExport turns a preset into a JSON document,
 * stores it in exportContent before calling launch with a file name, so whatever launch starts can
 * read the text. importSelection saves a preset through OverlayColorConfigTransfer and confirms
 * with a snackbar.
 */
package org.galsatia.yuzu_emu.overlay

import android.app.Activity
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import club.nordalix.mobile.R
import org.galsatia.yuzu_emu.features.fetcher.ReleaseAdapter
import org.json.JSONArray
import org.json.JSONObject

/**
 * Import and export of .edenovl colour configs: a picker dialog of presets, the document text of
 * the preset chosen for export, and the save of an imported preset into the library.
 */
internal class ColorConfigTransfer(
    private val activity: Activity,
    val snackbarHost: View,
    onLibraryChanged: () -> Unit,
) {
    private val transfer = OverlayColorConfigTransfer(onLibraryChanged)
    var exportContent: String = ""

    fun showPresetPicker(titleRes: Int, presets: List<OverlayPresetLibrary.Preset>, onPick: (OverlayPresetLibrary.Preset) -> Unit) {
        // Declared before the adapter so that its click lambdas can dismiss the dialog; it stays
        // null only until show returns, which comes before any tap.
        var dialog: AlertDialog? = null
        val list = RecyclerView(activity)
        list.layoutManager = LinearLayoutManager(activity)
        list.adapter = ReleaseAdapter(presets, { preset -> dialog?.dismiss(); onPick(preset) }, { dialog?.dismiss() })
        dialog = MaterialAlertDialogBuilder(activity)
            .setTitle(titleRes)
            .setView(list)
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    fun prepareExport(preset: OverlayPresetLibrary.Preset, launch: (String) -> Unit) {
        // The working preset called myoverlay is exported under a localized name.
        val name = if (preset.name == "myoverlay") activity.getString(R.string.overlay_export_current) else preset.name
        exportContent = JSONObject()
            .put("version", 1)
            .put("presets", JSONArray().put(OverlayPresetLibrary.presetObject(preset.copy(name = name))))
            .toString(2)
        // Each character other than a letter, digit, dot, underscore, space or hyphen becomes "_";
        // for example, "Neon/Blue!" gives "Neon_Blue_.edenovl".
        launch(name.replace(Regex("[^A-Za-z0-9._ -]"), "_") + ".edenovl")
    }

    fun importSelection(preset: OverlayPresetLibrary.Preset) {
        transfer.finishImport(preset)
        // The name in the message is trimmed and cut to 40 characters.
        Snackbar.make(snackbarHost, activity.getString(R.string.overlay_preset_saved, preset.name.trim().take(40)), Snackbar.LENGTH_SHORT).show()
    }
}
