/*
 * Lets the user choose and edit the colours of the on-screen overlay controls: one base colour
 * (body), optional per-control overrides keyed by control id, and a face string. A single
 * RecyclerView is refilled for three list screens (hub, presets, template), and a separate editor
 * view with RGB sliders and a hex field replaces it; destination and editingId record which of
 * these is showing. Editor input goes through assign, then renderEditor, then commitColors, which
 * writes the colours through OverlayColors and marks the result as RESULT_OK. Colour state and the
 * current screen survive recreation through the instance bundle. Import and export run through
 * document launchers together with ColorConfigTransfer, and every screen switch is wrapped in
 * runSharedAxisTransition.
 */
package org.galsatia.yuzu_emu.overlay

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.provider.OpenableColumns
import android.text.InputType
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.widget.doAfterTextChanged
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.transition.TransitionManager

import club.nordalix.mobile.R

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.slider.Slider
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.transition.MaterialSharedAxis

import org.galsatia.yuzu_emu.YuzuApplication
import org.galsatia.yuzu_emu.databinding.ActivityOverlayColorBinding
import org.galsatia.yuzu_emu.databinding.ModalInputBinding
import org.galsatia.yuzu_emu.features.settings.model.IntSetting
import org.galsatia.yuzu_emu.features.settings.model.StringSetting
import org.galsatia.yuzu_emu.features.settings.ui.SettingsFunction
import org.galsatia.yuzu_emu.utils.NativeConfig
import org.galsatia.yuzu_emu.utils.ThemeHelper
import org.galsatia.yuzu_emu.utils.ViewUtils.updateMargins

import java.util.Locale

class OverlayColorActivity : AppCompatActivity() {
    /**
     * These are the screens the list can show. Their ordinals are written to the saved-state
     * bundle and read from the start intent extra, so reordering the entries changes which screen
     * a stored number selects.
     */
    private enum class Destination {
        HUB,
        PRESETS,
        TEMPLATE
    }

    private lateinit var binding: ActivityOverlayColorBinding
    /**
     * Holds per-control colours keyed by control id. When a key is absent, that control resolves
     * to body. A linked map keeps the entries in insertion order when it is iterated.
     */
    private val overrides = linkedMapOf<String, Int>()
    /**
     * The lambda reads body, face and overrides each time it is called, so the adapter sees
     * current values without being rebuilt.
     */
    private val adapter = OverlayColorListAdapter { OverlayColorState(body, face, overrides) }
    /**
     * The value -1 is only a placeholder. onCreate replaces it with the stored colour before any
     * screen is shown.
     */
    private var body = -1
    /**
     * Set to true while renderEditor writes the sliders and hex field, so their listeners do not
     * treat these programmatic writes as user edits and call assign again.
     */
    private var suppress = false
    /**
     * Non-null only while the editor is visible. BASE_ID means body is being edited; any other
     * value is an override key. showListScreen sets it back to null.
     */
    private var editingId: String? = null
    private var face = FACE_LETTERS
    private var destination = Destination.HUB
    /**
     * True when the activity was started directly on the presets or template screen. In that case,
     * going back from those screens finishes the activity instead of returning to the hub.
     */
    private var entrySkipsHub = false
    /**
     * True only during the first onCreate, so the initial screen appears without animation.
     */
    private var skipScreenTransition = false
    /**
     * Holds the thumbnail layout signature seen at the last onResume. It is null until the first
     * resume, so the first resume can never count as a layout change.
     */
    private var lastPreviewLayoutSignature: String? = null

    private var savedPresets: List<OverlayPresetLibrary.Preset> = emptyList()

    // Picks presets for colour config import and export and holds the content to export.
    private lateinit var colorConfigTransfer: ColorConfigTransfer

    /**
     * Opens a document, accepts only display names ending in .edenovl, reads the whole file as
     * UTF-8 and parses it into presets. The user then picks which preset to import. Any exception
     * in this path, including a missing stream, ends in the same failure toast.
     */
    private val importLauncher =
        registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            if (uri == null) return@registerForActivityResult
            // Uses the provider's DISPLAY_NAME when one is available. It falls back to the URI's
            // last path segment when the query returns null, the column is missing or the cursor
            // is empty.
            fun displayName(): String? {
                contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                    val column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (column >= 0 && cursor.moveToFirst()) return cursor.getString(column)
                }
                return uri.lastPathSegment
            }
            val display = displayName()
            // The check ignores case under Locale.US. For example, "Pads.EDENOVL" becomes
            // "pads.edenovl" and is accepted, while "pads.json", a blank name and a null name are
            // rejected.
            val accepted = !display.isNullOrBlank() &&
                display.lowercase(Locale.US).let { !it.endsWith(".json") && it.endsWith(".edenovl") }
            if (!accepted) {
                Toast.makeText(
                    this,
                    R.string.overlay_import_edenovl_only,
                    Toast.LENGTH_LONG
                ).show()
                return@registerForActivityResult
            }
            try {
                val text = (contentResolver.openInputStream(uri) ?: throw IllegalArgumentException("stream"))
                    .use { it.readBytes().toString(Charsets.UTF_8) }
                val imported = OverlayPresetLibrary.parseDocument(text)
                // An empty parse result is turned into an exception so it takes the same failure
                // path as unreadable content.
                if (imported.isEmpty()) throw IllegalArgumentException("empty")
                colorConfigTransfer.showPresetPicker(
                    R.string.overlay_import_pick_one,
                    imported
                ) { selection -> colorConfigTransfer.importSelection(selection) }
            } catch (e: Exception) {
                Toast.makeText(this, R.string.overlay_preset_import_failed, Toast.LENGTH_SHORT)
                    .show()
            }
        }

    /**
     * Writes colorConfigTransfer.exportContent as UTF-8 to the document the user created. That
     * content is prepared by prepareExport before this launcher starts. A null output stream
     * reaches the catch block through error().
     */
    private val exportLauncher =
        registerForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { uri ->
            if (uri == null) return@registerForActivityResult
            try {
                contentResolver.openOutputStream(uri)?.use { out ->
                    out.write(colorConfigTransfer.exportContent.toByteArray(Charsets.UTF_8))
                } ?: error("stream")
                Snackbar.make(
                    colorConfigTransfer.snackbarHost,
                    colorConfigTransfer.snackbarHost.resources.getText(
                        R.string.overlay_preset_exported
                    ),
                    Snackbar.LENGTH_SHORT
                )
                    .show()
            } catch (e: Exception) {
                Toast.makeText(this, R.string.overlay_preset_import_failed, Toast.LENGTH_SHORT)
                    .show()
            }
        }

    override fun attachBaseContext(base: Context) {
        // The language is applied to the base context before super, so resources resolve in the
        // chosen language.
        super.attachBaseContext(YuzuApplication.applyLanguage(base))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme must be set before super.onCreate and before inflation so the inflated views
        // use it.
        ThemeHelper.setTheme(this)
        super.onCreate(savedInstanceState)
        binding = ActivityOverlayColorBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Persisted colours are loaded first. When a saved bundle exists, the branch below
        // overwrites them with the in-progress values.
        body = OverlayColors.loadBody()
        overrides.clear()
        overrides.putAll(OverlayColors.loadOverrides())
        // The face always starts as FACE_LETTERS. The code does not read a stored face here.
        face = FACE_LETTERS
        savedPresets = OverlayPresetLibrary.load()

        if (savedInstanceState != null) {
            // OR-ing with OPAQUE forces full alpha. For example, 0x00336699 becomes 0xFF336699,
            // and a missing key reads as 0, which becomes opaque black.
            body = savedInstanceState.getInt(STATE_OVERLAY_COLOR_BODY) or OPAQUE
            overrides.clear()
            overrides.putAll(
                OverlayColors.parse(savedInstanceState.getString(STATE_OVERLAY_COLOR_MAP).orEmpty())
            )
            face = savedInstanceState.getString(STATE_OVERLAY_COLOR_FACE) ?: FACE_LETTERS
            editingId = savedInstanceState.getString(STATE_OVERLAY_COLOR_EDITING)
            destination =
                Destination.entries[savedInstanceState.getInt(STATE_OVERLAY_COLOR_DESTINATION)]
            entrySkipsHub =
                savedInstanceState.getBoolean(STATE_OVERLAY_COLOR_ENTRY_SKIPS_HUB)
        } else {
            // A missing extra reads as 0, which is HUB. An out-of-range value also falls back to
            // HUB; for example, 5 with three entries gives HUB.
            val startOrdinal = intent.getIntExtra(EXTRA_OVERLAY_COLOR_START_DESTINATION, 0)
            destination = if (startOrdinal in Destination.entries.indices) {
                Destination.entries[startOrdinal]
            } else {
                Destination.HUB
            }
            entrySkipsHub = destination != Destination.HUB
        }

        // The toolbar arrow goes through onNavigateBack, so it steps from editor to template to
        // hub instead of always finishing.
        binding.toolbarOverlayColor.setNavigationOnClickListener { onNavigateBack() }

        // This callback re-reads the stored colours and presets, empties the thumbnail cache so
        // previews are redrawn, and then re-shows whatever screen is current.
        colorConfigTransfer = ColorConfigTransfer(this, binding.overlayColorRoot) {
            body = OverlayColors.loadBody()
            overrides.clear()
            overrides.putAll(OverlayColors.loadOverrides())
            face = FACE_LETTERS
            savedPresets = OverlayPresetLibrary.load()
            OverlayPresetThumbnailCache.cache.evictAll()
            // showEditor returns Unit, which is non-null, so the when block runs only when
            // editingId is null. The hub needs no rebuild because its rows do not depend on colour
            // state.
            editingId?.let { showEditor(it) } ?: when (destination) {
                Destination.HUB -> {}
                Destination.PRESETS -> showPresets()
                Destination.TEMPLATE -> showTemplate()
            }
        }

        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    onNavigateBack()
                }
            }
        )

        // Setting itemAnimator to null means notifyDataSetChanged swaps whole screens of rows
        // without per-item animations.
        binding.listOverlayColor.layoutManager = LinearLayoutManager(this)
        binding.listOverlayColor.adapter = adapter
        binding.listOverlayColor.setHasFixedSize(true)
        binding.listOverlayColor.itemAnimator = null
        binding.listOverlayColor.setItemViewCacheSize(20)
        // The preview stays empty until renderEditor sets either the tinted icon or the base bar.
        binding.colorPreview.setImageDrawable(null)

        // Only user drags, and only while suppress is false, produce an edit. The sliders already
        // show the new value, so only the hex field is synced. For example, values 255, 128 and 0
        // give 0xFFFF8000, and the hex field shows FF8000.
        val rgbChanged = Slider.OnChangeListener { _, _, fromUser ->
            if (!suppress && fromUser) {
                assign(
                    Color.rgb(
                        binding.redSlider.value.toInt(),
                        binding.greenSlider.value.toInt(),
                        binding.blueSlider.value.toInt()
                    ),
                    syncSliders = false,
                    syncHex = true,
                    commit = true
                )
            }
        }
        binding.redSlider.addOnChangeListener(rgbChanged)
        binding.greenSlider.addOnChangeListener(rgbChanged)
        binding.blueSlider.addOnChangeListener(rgbChanged)

        // Starting a drag clears focus from the hex field and hides the keyboard. This matters
        // because renderEditor skips hex syncing while that field has focus, so without it the hex
        // text would not follow the slider.
        val dismissImeOnRgbDrag = object : Slider.OnSliderTouchListener {
            override fun onStartTrackingTouch(slider: Slider) {
                dismissColorEditorIme()
            }

            override fun onStopTrackingTouch(slider: Slider) {}
        }
        binding.redSlider.addOnSliderTouchListener(dismissImeOnRgbDrag)
        binding.greenSlider.addOnSliderTouchListener(dismissImeOnRgbDrag)
        binding.blueSlider.addOnSliderTouchListener(dismissImeOnRgbDrag)

        // Only input of exactly six characters that parses as base 16 is applied, so partial input
        // such as "FFF" is ignored. syncHex is false so the text being typed is not rewritten. For
        // example, "ff8000" becomes 0xFF8000 with OPAQUE added.
        binding.hexInput.doAfterTextChanged { text ->
            if (suppress) return@doAfterTextChanged
            val hex = text?.toString()?.trim().orEmpty()
            val value = hex.toIntOrNull(16)
            if (value != null && hex.length == 6) {
                assign(value or OPAQUE, syncSliders = true, syncHex = false, commit = true)
            }
        }

        // Removing the override makes the control resolve to body again. renderEditor then hides
        // this button, because it is shown only while an override exists.
        binding.matchBaseColorButton.setOnClickListener {
            val id = editingId
            // The base colour cannot inherit itself; only a control can be reset
            // to match the base.
            if (id != null && id != BASE_ID) {
                overrides.remove(id)
                renderEditor(syncSliders = true, syncHex = true)
                commitColors()
            }
        }

        // Side insets from the system bars plus the display cutout become side margins. The bottom
        // bar height becomes bottom padding, so the last rows can scroll above it. The insets are
        // returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(binding.overlayColorRoot) { _, windowInsets ->
            val bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            val cutout = windowInsets.getInsets(WindowInsetsCompat.Type.displayCutout())
            val left = bars.left + cutout.left
            val right = bars.right + cutout.right
            binding.listOverlayColor.updateMargins(left = left, right = right)
            binding.listOverlayColor.setPadding(
                binding.listOverlayColor.paddingLeft,
                binding.listOverlayColor.paddingTop,
                binding.listOverlayColor.paddingRight,
                bars.bottom
            )
            binding.editorScroll.updateMargins(left = left, right = right)
            binding.editorScroll.setPadding(
                binding.editorScroll.paddingLeft,
                binding.editorScroll.paddingTop,
                binding.editorScroll.paddingRight,
                bars.bottom
            )
            binding.appbarOverlayColor.updateMargins(left = left, right = right)
            windowInsets
        }

        skipScreenTransition = savedInstanceState == null
        // When a bundle restores editingId, showEditor sees a non-null editingId and opens the
        // editor without a transition.
        val startId = editingId
        if (startId != null) {
            showEditor(startId)
        } else {
            val start = destination
            runSharedAxisTransition(backward = false) {
                when (start) {
                    Destination.HUB -> showHub()
                    Destination.PRESETS -> showPresets()
                    Destination.TEMPLATE -> showTemplate()
                }
            }
        }
        // Reset so that later navigation animates.
        skipScreenTransition = false
    }

    /**
     * Builds the fixed hub rows: two navigation entries and the overlay opened without a game,
     * then import and export entries. None of the rows depends on colour state.
     */
    private fun showHub() {
        destination = Destination.HUB
        val rows = buildList {
            add(
                OverlayColorRow.Header(R.string.overlay_color_section_create_use)
            )
            add(
                OverlayColorRow.Setting(
                    title = getString(R.string.overlay_color_presets),
                    summary = getString(R.string.overlay_color_presets_summary),
                    onClick = {
                        runSharedAxisTransition(backward = false) { showPresets() }
                    }
                )
            )
            add(
                OverlayColorRow.Setting(
                    title = getString(R.string.overlay_color_create_template),
                    summary = getString(R.string.overlay_color_create_template_summary),
                    onClick = {
                        runSharedAxisTransition(backward = false) { showTemplate() }
                    }
                )
            )
            add(
                OverlayColorRow.Setting(
                    title = getString(R.string.overlay_gameless_edit),
                    summary = getString(R.string.overlay_gameless_edit_summary),
                    onClick = {
                        startActivity(SettingsFunction.GAMELESS_EDIT_INTENT.invoke(this@OverlayColorActivity) as Intent)
                    }
                )
            )
            add(
                OverlayColorRow.Header(R.string.overlay_color_section_manage_files)
            )
            add(
                OverlayColorRow.Setting(
                    title = getString(R.string.overlay_import_color_config),
                    summary = getString(R.string.overlay_import_color_config_summary),
                    iconRes = R.drawable.ic_import,
                    onClick = { importLauncher.launch(OverlayPresetLibrary.importMimeTypes) }
                )
            )
            add(
                OverlayColorRow.Setting(
                    title = getString(R.string.overlay_export_color_config),
                    summary = getString(R.string.overlay_export_color_config_summary),
                    iconRes = R.drawable.ic_export,
                    onClick = {
                        val currentBody = OverlayColors.loadBody()
                        val currentOverrides = OverlayColors.loadOverrides()
                        val combined =
                            mutableListOf<OverlayPresetLibrary.Preset>().apply {
                                addAll(OverlayPresetLibrary.load())
                                if (
                                    OverlayColors.matchingPalette(
                                        currentBody,
                                        FACE_LETTERS,
                                        currentOverrides
                                    ) == null
                                ) {
                                    add(
                                        OverlayPresetLibrary.Preset(
                                            "myoverlay",
                                            currentBody,
                                            FACE_LETTERS,
                                            currentOverrides.toMap()
                                        )
                                    )
                                }
                            }
                        if (combined.isEmpty()) {
                            // Reached only when there are no saved presets and the current colours
                            // match a built-in palette.
                            Toast.makeText(this@OverlayColorActivity, R.string.overlay_export_none, Toast.LENGTH_LONG).show()
                        } else {
                            colorConfigTransfer.showPresetPicker(
                                R.string.overlay_export_pick_one,
                                combined
                            ) { selection ->
                                colorConfigTransfer.prepareExport(selection) { fileName ->
                                    exportLauncher.launch(fileName)
                                }
                            }
                        }
                    }
                )
            )
        }
        showListScreen(R.string.overlay_color, rows)
    }

    override fun onResume() {
        super.onResume()
        // A changed layout signature means cached thumbnails were drawn for a different layout.
        // They are evicted, and the presets list is rebuilt if it is showing.
        val currentLayout = OverlayPresetThumbnailCache.layoutSignature()
        val layoutChanged = lastPreviewLayoutSignature != null &&
            lastPreviewLayoutSignature != currentLayout
        if (layoutChanged) {
            OverlayPresetThumbnailCache.cache.evictAll()
            if (destination == Destination.PRESETS) {
                showPresets()
            }
        }
        lastPreviewLayoutSignature = currentLayout
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Writes the keys that onCreate reads back. The overrides map is stored as a string from
        // OverlayColors.serialize and read back with OverlayColors.parse.
        super.onSaveInstanceState(outState)
        outState.putInt(STATE_OVERLAY_COLOR_BODY, body)
        outState.putString(STATE_OVERLAY_COLOR_MAP, OverlayColors.serialize(overrides))
        outState.putString(STATE_OVERLAY_COLOR_FACE, face)
        outState.putString(STATE_OVERLAY_COLOR_EDITING, editingId)
        outState.putInt(STATE_OVERLAY_COLOR_DESTINATION, destination.ordinal)
        outState.putBoolean(STATE_OVERLAY_COLOR_ENTRY_SKIPS_HUB, entrySkipsHub)
    }

    /**
     * Every editor is opened from a template row, so going back from the editor always returns to
     * the template. From the hub, back finishes the activity. From presets or template, it
     * finishes or returns to the hub depending on entrySkipsHub.
     */
    private fun onNavigateBack() {
        // The keyboard is hidden first so it does not stay open over the next screen.
        dismissColorEditorIme()
        val editId = editingId
        if (editId != null) {
            runSharedAxisTransition(backward = true) { showTemplate() }
            return
        }
        when (destination) {
            Destination.HUB -> finish()
            Destination.PRESETS,
            Destination.TEMPLATE -> {
                if (entrySkipsHub) {
                    finish()
                } else {
                    runSharedAxisTransition(backward = true) { showHub() }
                }
            }
        }
    }

    /**
     * Reloads the saved presets, then lists the built-ins: the app theme palette first, followed
     * by the static palettes, none of them deletable. Saved presets follow and each one can be
     * deleted.
     */
    private fun showPresets() {
        destination = Destination.PRESETS
        savedPresets = OverlayPresetLibrary.load()
        val rows = mutableListOf<OverlayColorRow>()
        rows.add(OverlayColorRow.Header(R.string.overlay_color_builtin_header))
        for (palette in listOf(OverlayColors.appThemePalette(this)) + OverlayColors.staticPalettes) {
            rows.add(
                OverlayColorRow.PresetDesign(
                    name = getString(palette.labelRes),
                    body = palette.body,
                    face = palette.face,
                    overrides = palette.overrides,
                    onApply = {
                        applyPalette(
                            palette.body,
                            palette.overrides,
                            palette.face,
                            getString(palette.labelRes),
                            resetToDefault = palette.key == "app_theme"
                        )
                    },
                    onDelete = null
                )
            )
        }
        // Saved presets that are identical to a built-in palette are hidden from the saved
        // section.
        val userPresets = savedPresets.filter {
            OverlayColors.matchingPalette(it.body, it.face, it.overrides) == null
        }
        if (userPresets.isNotEmpty()) {
            rows.add(OverlayColorRow.Header(R.string.overlay_preset_saved_header))
            for (preset in userPresets) {
                rows.add(
                    OverlayColorRow.PresetDesign(
                        name = preset.name,
                        body = preset.body,
                        face = preset.face,
                        overrides = preset.overrides,
                        onApply = { applyPalette(preset.body, preset.overrides, preset.face, preset.name, resetToDefault = false) },
                        onDelete = {
                            MaterialAlertDialogBuilder(this)
                                .setTitle(R.string.overlay_preset_delete)
                                .setMessage(getString(R.string.overlay_preset_delete_message, preset.name))
                                .setNegativeButton(android.R.string.cancel, null)
                                .setPositiveButton(
                                    R.string.delete
                                ) { _, _ ->
                                    OverlayPresetLibrary.deleteByName(preset.name)
                                    Toast.makeText(this, R.string.overlay_preset_deleted, Toast.LENGTH_SHORT).show()
                                    showPresets()
                                }
                                .show()
                        }
                    )
                )
            }
        }
        showListScreen(R.string.overlay_color_presets, rows)
    }

    /**
     * Lists a save row, the base colour row, and one row per OverlayColors target, each showing
     * the colour that control currently resolves to.
     */
    private fun showTemplate() {
        destination = Destination.TEMPLATE
        val rows = buildList {
            add(
                OverlayColorRow.Setting(
                    title = getString(R.string.overlay_preset_save),
                    summary = getString(R.string.overlay_color_save_preset_hint),
                    onClick = {
                        val answer = ModalInputBinding.inflate(layoutInflater)
                        answer.modalInput.inputType = InputType.TYPE_CLASS_TEXT
                        answer.modalInput.hint = getString(R.string.overlay_preset_name)
                        MaterialAlertDialogBuilder(this@OverlayColorActivity)
                            .setTitle(R.string.overlay_preset_save)
                            .setView(answer.root)
                            .setNegativeButton(android.R.string.cancel, null)
                            .setPositiveButton(android.R.string.ok) { _, _ ->
                                val name = answer.modalInput.text.toString().trim()
                                savedPresets = OverlayPresetLibrary.save(name, body, face, overrides)
                                commitColors()
                                Snackbar.make(
                                    binding.overlayColorRoot,
                                    getString(R.string.overlay_preset_saved, name),
                                    Snackbar.LENGTH_SHORT
                                ).show()
                                // The template is rebuilt only while the list is still showing.
                                if (editingId == null) {
                                    showTemplate()
                                }
                            }
                            .show()
                    }
                )
            )
            add(OverlayColorRow.Header(R.string.overlay_color_buttons))
            add(
                controlRow(
                    R.string.overlay_color_base,
                    body,
                    usesBase = false,
                    id = BASE_ID
                )
            )
            for (target in OverlayColors.targets) {
                // usesBase is true when the control has no override, which makes its row show the
                // "using base" text instead of a hex value.
                val usesBase = !overrides.containsKey(target.id)
                val color = OverlayColors.resolved(body, target.id, overrides)
                add(controlRow(OverlayColors.labelFor(target.id), color, usesBase, target.id))
            }
        }
        showListScreen(R.string.overlay_color_create_template, rows)
    }

    /**
     * The base row always shows its hex value. Controls without an override show the "using base"
     * text. Clicking any row opens the editor for that id.
     */
    private fun controlRow(labelRes: Int, color: Int, usesBase: Boolean, id: String) =
        OverlayColorRow.Control(
            id,
            getString(labelRes),
            if (usesBase && id != BASE_ID) {
                getString(R.string.overlay_color_using_base)
            } else {
                OverlayColors.hexString(color)
            },
            color
        ) { showEditor(id) }

    /**
     * Every list screen goes through here, which ends editing. That is why the next showEditor
     * call animates and why assign and renderEditor do nothing while a list is showing.
     */
    private fun showListScreen(titleRes: Int, rows: List<OverlayColorRow>) {
        dismissColorEditorIme()
        editingId = null
        binding.editorScroll.visibility = View.GONE
        binding.listOverlayColor.visibility = View.VISIBLE
        binding.toolbarOverlayColor.setTitle(titleRes)
        // A fresh layout manager resets the scroll position to the top for each screen.
        binding.listOverlayColor.layoutManager = LinearLayoutManager(this)
        adapter.rows.clear()
        adapter.rows.addAll(rows)
        adapter.notifyDataSetChanged()
    }

    /**
     * Clears focus from the hex field and moves it to the root, so no text field keeps the
     * keyboard open. Then the soft keyboard is hidden for the window.
     */
    private fun dismissColorEditorIme() {
        binding.hexInput.clearFocus()
        binding.overlayColorRoot.requestFocus()
        getSystemService(InputMethodManager::class.java)
            ?.hideSoftInputFromWindow(binding.overlayColorRoot.windowToken, 0)
    }

    /**
     * The editor animates in only when coming from a list, that is, when editingId is null. When
     * it is already open, for example after the transfer callback, it is updated in place.
     */
    private fun showEditor(id: String) {
        fun updateEditor() {
            editingId = id
            binding.listOverlayColor.visibility = View.GONE
            binding.editorScroll.visibility = View.VISIBLE
            binding.toolbarOverlayColor.setTitle(if (id == BASE_ID) R.string.overlay_color_base else OverlayColors.labelFor(id))
            renderEditor(syncSliders = true, syncHex = true)
        }
        if (editingId == null) {
            runSharedAxisTransition(backward = false) { updateEditor() }
        } else {
            updateEditor()
        }
    }

    /**
     * Does nothing when no editor is open. Alpha is always forced to opaque. For a control without
     * an override, assigning creates an override entry, which makes the match-base button appear.
     */
    private fun assign(newColor: Int, syncSliders: Boolean, syncHex: Boolean, commit: Boolean) {
        val id = editingId ?: return
        val colorValue = newColor or OPAQUE
        if (id == BASE_ID) {
            body = colorValue
        } else {
            overrides[id] = colorValue
        }
        renderEditor(syncSliders = syncSliders, syncHex = syncHex)
        if (commit) commitColors()
    }

    /**
     * Runs on every committed edit. It writes the in-memory colours and sets RESULT_OK so the
     * caller knows the colours changed.
     */
    private fun commitColors() {
        OverlayColors.write(body, face, overrides)
        setResult(RESULT_OK)
    }

    /**
     * current is body for the base, or the resolved colour for a control. The base shows a
     * rendered bar; controls show their icon tinted with the current state.
     */
    private fun renderEditor(syncSliders: Boolean, syncHex: Boolean) {
        val id = editingId ?: return
        val isBase = id == BASE_ID
        val current = if (isBase) body else OverlayColors.resolved(body, id, overrides)
        binding.matchBaseColorButton.visibility =
            if (isBase || !overrides.containsKey(id)) View.GONE else View.VISIBLE
        if (isBase) {
            binding.colorPreview.visibility = View.GONE
            binding.colorPreview.setImageDrawable(null)
            binding.colorPreviewBar.visibility = View.VISIBLE
            val barColor = OPAQUE or current
            // The cache key uses only the RGB part. For example, 0xFF336699 gives the key
            // "base|editor|3368601".
            val key = "base|editor|" + (barColor and 0xFFFFFF)
            // The width is 400 dp in pixels, with a minimum of 48. For example, a density of 2.0
            // gives 800.
            val width = (resources.displayMetrics.density * 200f * 2f).toInt().coerceAtLeast(48)
            val cache = OverlayControlIcons.cache
            val bitmap = cache.get(key)
                ?: TintedBitmapRenderer.render(
                    this,
                    R.drawable.overlay_base_color_bar,
                    0.11f,
                    width,
                    barColor
                ).also { cache.put(key, it) }
            binding.colorPreviewBar.setImageDrawable(OverlayControlIcons.bitmapDrawable(this, bitmap))
        } else {
            binding.colorPreviewBar.visibility = View.GONE
            binding.colorPreviewBar.setImageDrawable(null)
            binding.colorPreview.visibility = View.VISIBLE
            binding.colorPreview.setImageDrawable(
                OverlayControlIcons.tintedIcon(this, id, body, face, overrides, 36f)
            )
        }
        // The labels are always updated, even when syncSliders is false, so they follow a drag.
        binding.redLabel.text = getString(R.string.red) + "  " + Color.red(current)
        binding.greenLabel.text = getString(R.string.green) + "  " + Color.green(current)
        binding.blueLabel.text = getString(R.string.blue) + "  " + Color.blue(current)
        if (syncSliders) {
            // Without suppress, the hex listener would react to the setText below and call assign
            // again.
            suppress = true
            binding.redSlider.value = Color.red(current).toFloat()
            binding.greenSlider.value = Color.green(current).toFloat()
            binding.blueSlider.value = Color.blue(current).toFloat()
            suppress = false
        }
        // The hex text is not overwritten while the field has focus, so typing is not replaced
        // mid-entry. For example, 0xFFFF8000 is formatted as FF8000.
        if (syncHex && !binding.hexInput.hasFocus()) {
            suppress = true
            binding.hexInput.setText(
                String.format(Locale.US, "%06X", 0xFFFFFF and current)
            )
            suppress = false
        }
    }

    /**
     * The change runs immediately during the first onCreate or when the activity is finishing or
     * destroyed. Otherwise it waits for the root's first layout. The list's layout is suppressed
     * while the transition is captured and released on a later post.
     */
    private fun runSharedAxisTransition(backward: Boolean, transition: () -> Unit) {
        fun applyTransition() {
            if (isFinishing || isDestroyed) {
                transition()
                return
            }
            binding.listOverlayColor.suppressLayout(true)
            TransitionManager.beginDelayedTransition(
                binding.overlayColorRoot,
                MaterialSharedAxis(MaterialSharedAxis.X, !backward).apply {
                    addTarget(binding.appbarOverlayColor)
                    addTarget(binding.listOverlayColor)
                    addTarget(binding.editorScroll)
                }
            )
            transition()
            binding.listOverlayColor.post {
                // The activity may be gone by the time the post runs, so the release is skipped in
                // that case.
                if (!isFinishing && !isDestroyed) {
                    binding.listOverlayColor.suppressLayout(false)
                }
            }
        }

        if (skipScreenTransition || isFinishing || isDestroyed) {
            transition()
            return
        }
        if (binding.overlayColorRoot.isLaidOut) {
            applyTransition()
        } else {
            binding.overlayColorRoot.post { applyTransition() }
        }
    }

    /**
     * The face is always taken from the argument. With resetToDefault, the stored colour settings
     * are cleared and reloaded. Otherwise the given colours are written with full alpha. The list
     * itself is not rebuilt.
     */
    private fun applyPalette(body: Int, overrides: Map<String, Int>, face: String, name: String, resetToDefault: Boolean) {
        this.face = face
        if (resetToDefault) {
            // Clearing the stored colours makes the overlay fall back to its defaults.
            IntSetting.OVERLAY_COLOR.setInt(0)
            StringSetting.OVERLAY_CONTROL_COLORS.setString("")
            OverlayColors.cachedRaw = null
            NativeConfig.saveGlobalConfig()
            this.body = OverlayColors.loadBody()
            this.overrides.clear()
            this.overrides.putAll(OverlayColors.loadOverrides())
        } else {
            this.body = body or OPAQUE
            this.overrides.clear()
            this.overrides.putAll(overrides)
            OverlayColors.write(this.body, this.face, this.overrides)
        }
        setResult(RESULT_OK)
        Snackbar.make(
            binding.overlayColorRoot,
            getString(R.string.overlay_preset_applied, name),
            Snackbar.LENGTH_SHORT
        )
            .show()
    }

    companion object {
        /**
         * BASE_ID and the start-destination extra are public; the remaining constants are private
         * to this class.
         */
        const val BASE_ID: String = "base"
        const val EXTRA_OVERLAY_COLOR_START_DESTINATION: String =
            "overlay_color_start_destination"
        private const val FACE_LETTERS: String = "letters"
        /**
         * Alpha mask, 0xFF000000 as an Int, OR-ed into every colour to make it opaque.
         */
        private const val OPAQUE: Int = 0xFF000000.toInt()
        private const val STATE_OVERLAY_COLOR_BODY: String = "overlay_color_body"
        private const val STATE_OVERLAY_COLOR_MAP: String = "overlay_color_map"
        private const val STATE_OVERLAY_COLOR_FACE: String = "overlay_color_face"
        private const val STATE_OVERLAY_COLOR_EDITING: String = "overlay_color_editing"
        private const val STATE_OVERLAY_COLOR_DESTINATION: String = "overlay_color_destination"
        private const val STATE_OVERLAY_COLOR_ENTRY_SKIPS_HUB: String = "overlay_color_entry_skips_hub"

        /** The intent that opens the overlay colour screen. */
        @JvmStatic
        fun createIntent(context: Context): Intent = Intent(context, OverlayColorActivity::class.java)
    }
}
