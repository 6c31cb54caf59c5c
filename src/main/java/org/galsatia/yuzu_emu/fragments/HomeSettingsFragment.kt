/*
 * Builds the home options list, where each row opens another fragment or screen or shows a dialog
 * around a RecyclerView adapter. Two document pickers are registered when the fragment is created.
 * Their results are first copied into the cache directory by cached, then either installed as
 * content or imported as a per-game config. The import runs in a coroutine. It reads the file as
 * Java properties, may wait on a confirmation prompt, and then copies the file over any existing
 * config. The setup page creates three folders under the app's files directory and reports
 * complete only when all three exist.
 */
package org.galsatia.yuzu_emu.fragments

import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import club.nordalix.mobile.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.File
import java.util.Properties
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.launch
import org.galsatia.yuzu_emu.adapters.AddonAdapter
import org.galsatia.yuzu_emu.adapters.FirmwareAvatarAdapter
import org.galsatia.yuzu_emu.adapters.HomeSetting
import org.galsatia.yuzu_emu.adapters.HomeSettingAdapter
import org.galsatia.yuzu_emu.adapters.SetupAdapter
import org.galsatia.yuzu_emu.dialogs.LobbyBrowser
import org.galsatia.yuzu_emu.features.settings.ui.SettingsFunction
import org.galsatia.yuzu_emu.features.settings.ui.SettingsActivity
import org.galsatia.yuzu_emu.features.settings.ui.SettingsSubscreen
import org.galsatia.yuzu_emu.model.AddonViewModel
import org.galsatia.yuzu_emu.model.ButtonState
import org.galsatia.yuzu_emu.model.InstallableProperty
import org.galsatia.yuzu_emu.model.PageButton
import org.galsatia.yuzu_emu.model.PageState
import org.galsatia.yuzu_emu.model.SetupPage
import org.galsatia.yuzu_emu.model.SubmenuProperty
import org.galsatia.yuzu_emu.utils.ConfirmPromptRunnable
import org.galsatia.yuzu_emu.utils.GpuDriverHelper
import org.galsatia.yuzu_emu.utils.InstallableActions

/** The emulator's home options: driver manager, lobby, setup, game properties, settings, overlay colours and avatar. */
class HomeSettingsFragment : Fragment() {
    /**
     * Pickers must be registered before the fragment is created, hence the property initializers.
     * A result arriving after the fragment has detached is dropped, and documents that get no name
     * are skipped.
     */
    private val contentPicker = registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        val activity = activity ?: return@registerForActivityResult
        InstallableActions.verifyAndInstallContent(activity, uris.mapNotNull { cached(activity, it) }, addonViewModel())
    }

    private val configPicker = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        val activity = activity ?: return@registerForActivityResult
        // A cancelled picker gives a null Uri and ends here.
        val file = uri?.let { cached(activity, it) } ?: return@registerForActivityResult
        lifecycleScope.launch { importCustomSettings(activity, file) }
    }

    /** Copies a picked document into the cache under its own name (the provider's display name, else the Uri's last segment). */
    private fun cached(activity: FragmentActivity, uri: Uri): File? {
        // The provider's display name is preferred. substringAfterLast keeps only the text after
        // the last '/'. Example: "x/y/0100.ini" is cached as 0100.ini.
        val shown = activity.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null }
        val name = (shown ?: uri.lastPathSegment)?.substringAfterLast('/') ?: return null
        // An earlier cache file with the same name is overwritten. If openInputStream gives null,
        // the File is still returned, unwritten.
        return File(activity.cacheDir, name).also { f ->
            activity.contentResolver.openInputStream(uri)?.use { input -> f.outputStream().use { input.copyTo(it) } }
        }
    }

    /**
     * Makes a picked <program id>.ini the game's per-game config (NativeConfig's files/config/custom/),
     * after asking before it replaces one; a GPU driver it names (gpu_driver) is offered for download when missing.
     */
    private suspend fun importCustomSettings(activity: FragmentActivity, file: File) {
        // The file name without its extension is taken as the program id. Example: 0100ABCD.ini
        // becomes config/custom/0100ABCD.ini.
        val id = file.nameWithoutExtension
        val config = File(activity.filesDir, "config/custom/$id.ini")
        val driver = try {
            Properties().apply { file.inputStream().use { load(it) } }.getProperty("gpu_driver")
        } catch (e: IllegalArgumentException) {
            Toast.makeText(activity, R.string.settings_invalid_value, Toast.LENGTH_SHORT).show()
            return
        }
        // The prompt appears only when a config already exists. The coroutine suspends until the
        // continuation handed to ConfirmPromptRunnable is resumed, and a false result keeps the
        // existing file.
        if (config.exists() && !suspendCoroutine { activity.runOnUiThread(ConfirmPromptRunnable(activity, id, it, 1)) }) return
        driver?.let { GpuDriverHelper.ensureDriver(activity, it) }
        // Overwrite is true, so an existing config is replaced. copyTo creates missing parent
        // folders.
        file.copyTo(config, true)
    }

    /**
     * Each call refreshes the shared activity-scoped AddonViewModel before returning it, so every
     * install and every addons dialog starts from refreshed state.
     */
    private fun addonViewModel() = ViewModelProvider(requireActivity())[AddonViewModel::class.java].apply { refresh() }

    /**
     * Returns the shown dialog so callers can attach listeners, as the addons row does.
     */
    private fun showList(adapter: RecyclerView.Adapter<*>) = MaterialAlertDialogBuilder(requireContext())
        .setView(RecyclerView(requireContext()).apply {
            layoutManager = LinearLayoutManager(context)
            this.adapter = adapter
        }).show()

    /**
     * A getter, so each read builds the Files again from requireContext(). It may only be read
     * while the fragment is attached.
     */
    private val folders get() = listOf("gpu_drivers", "addons", "avatars").map { File(requireContext().filesDir, it) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val list = RecyclerView(requireContext())
        list.layoutManager = LinearLayoutManager(requireContext())
        val options = listOf(
            HomeSetting(R.string.gpu_driver_manager, R.string.gpu_driver_manager_description, R.drawable.ic_import, {
                // id is the container this fragment sits in, so the fetcher replaces it there, and
                // the back stack entry makes Back return here.
                parentFragmentManager.beginTransaction().replace(id, DriverFetcherFragment()).addToBackStack(null).commit()
            }),
            HomeSetting(R.string.multiplayer_public_lobby, R.string.multiplayer_public_lobby_description, R.drawable.ic_home_option, {
                LobbyBrowser.show(requireContext())
            }),
            HomeSetting(R.string.setup, R.string.setup_description, R.drawable.ic_check, { showList(SetupAdapter(requireActivity() as AppCompatActivity, arrayListOf(foldersPage()))) }),
            HomeSetting(R.string.game_properties, R.string.game_properties_description, R.drawable.ic_home_option, {
                showList(HomeSettingAdapter(viewLifecycleOwner, arrayListOf(
                    SubmenuProperty(R.string.addons, R.string.addons_description, R.drawable.ic_home_option) {
                        val viewModel = addonViewModel()
                        // Changes made in the addons dialog are saved when the dialog is
                        // dismissed.
                        showList(AddonAdapter(viewModel)).setOnDismissListener { viewModel.save() }
                    },
                    InstallableProperty(R.string.install_content, R.string.install_content_description, R.drawable.ic_import,
                        { contentPicker.launch(arrayOf("*/*")) }, null),
                    InstallableProperty(R.string.import_custom_settings, R.string.import_custom_settings_description, R.drawable.ic_import,
                        { configPicker.launch(arrayOf("*/*")) }, null)
                )))
            }),
            HomeSetting(R.string.emulator_settings, R.string.emulator_settings_description, R.drawable.ic_home_option, {
                SettingsActivity.launch(requireContext(), SettingsSubscreen.SETTINGS_LIST, null)
            }),
            HomeSetting(R.string.overlay_color, R.string.overlay_color_description, R.drawable.ic_home_option, {
                startActivity(SettingsFunction.OVERLAY_COLOR_INTENT.invoke(requireContext()) as Intent)
            }),
            HomeSetting(R.string.profile_avatar, R.string.profile_avatar_description, R.drawable.ic_home_option, {
                // A missing avatars folder gives an empty list. Avatars are sorted by file name,
                // and files that do not decode as bitmaps are dropped. Picking one writes it as a
                // PNG at quality 100 to profile_avatar.png, replacing the previous file.
                val avatars = File(requireContext().filesDir, "avatars").listFiles().orEmpty().sortedBy { it.name }
                    .mapNotNull { BitmapFactory.decodeFile(it.path) }
                showList(FirmwareAvatarAdapter(avatars) { bitmap ->
                    File(requireContext().filesDir, "profile_avatar.png").outputStream()
                        .use { bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
                })
            })
        )
        list.adapter = HomeSettingAdapter(requireActivity() as AppCompatActivity, viewLifecycleOwner, options)
        return list
    }

    /**
     * Both the button state and the page state test that every folder is a directory, so a folder
     * removed later marks the page incomplete again.
     */
    private fun foldersPage() = SetupPage(
        R.drawable.ic_home_option, R.string.setup_folders, R.string.setup_folders_description,
        arrayListOf(PageButton(R.drawable.ic_check, R.string.setup_create_folders, { callback ->
            folders.forEach { it.mkdirs() }
            callback.onStepCompleted(R.string.setup_create_folders, true)
        }, { if (folders.all { it.isDirectory }) ButtonState.BUTTON_ACTION_COMPLETE else ButtonState.BUTTON_ACTION_INCOMPLETE })),
        { if (folders.all { it.isDirectory }) PageState.COMPLETE else PageState.INCOMPLETE }
    )

    companion object {
        /** Entry point: shows the home options over the given activity's content. */
        @JvmStatic
        fun open(activity: FragmentActivity) {
            // Added on top of android.R.id.content rather than replacing it, and put on the back
            // stack so Back removes it.
            activity.supportFragmentManager.beginTransaction()
                .add(android.R.id.content, HomeSettingsFragment()).addToBackStack(null).commit()
        }
    }
}
