/*
 * Manages GPU driver zip files in the app's gpu_drivers folder. installedDrivers lists the .zip
 * files there, and the name check and ensureDriver build on that list. When a driver is missing,
 * ensureDriver asks the user on the UI thread and looks the name up among the artifacts of the
 * saved release list. It then shows a non-cancelable progress dialog while downloadDriver copies
 * the file on the IO dispatcher.
 */
package org.galsatia.yuzu_emu.utils

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import club.nordalix.mobile.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.File
import java.io.IOException
import java.net.URL
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.galsatia.yuzu_emu.YuzuApplication
import org.galsatia.yuzu_emu.databinding.DialogProgressBinding
import org.galsatia.yuzu_emu.fragments.DriverFetcherFragment

/** Driver zips live in files/gpu_drivers; the release list is read from files/driver_releases.json. */
object GpuDriverHelper {
    /**
     * The getter creates the folder on each access, so callers can write into it at once.
     */
    val driverStoragePath: File get() = File(YuzuApplication.appContext.filesDir, "gpu_drivers").apply { mkdirs() }
    val releasesFile: File get() = File(YuzuApplication.appContext.filesDir, "driver_releases.json")

    fun installedDrivers(): List<File> =
        driverStoragePath.listFiles().orEmpty().filter { it.extension.equals("zip", true) }

    /**
     * Compares the full file name, including .zip, and ignores case.
     */
    fun isDriverZipInstalledByName(name: String): Boolean = installedDrivers().any { it.name.equals(name, true) }

    /** Copies the artifact from its address (http or file) into the driver folder. */
    fun downloadDriver(url: String, name: String): Boolean {
        val target = File(driverStoragePath, name)
        return try {
            // Any address that URL can open works, such as http or file; both streams are closed
            // even when the copy fails.
            URL(url).openStream().use { input -> target.outputStream().use { input.copyTo(it) } }
            true
        } catch (e: IOException) {
            // Only an IOException is caught; the partial file is removed so that installedDrivers
            // does not list it.
            target.delete()
            false
        }
    }

    /**
     * Returns true when the named driver is installed or, after the user agrees, downloaded from
     * the release list while the progress dialog shows.
     */
    suspend fun ensureDriver(activity: FragmentActivity, driverName: String): Boolean {
        if (isDriverZipInstalledByName(driverName)) return true
        // Suspends until the continuation handed to ConfirmPromptRunnable is resumed with the
        // user's answer.
        val wanted = suspendCoroutine { activity.runOnUiThread(ConfirmPromptRunnable(activity, driverName, it, 0)) }
        if (!wanted) return false
        // Returns false without showing a dialog when no artifact in the release list matches the
        // name, ignoring case.
        val artifact = DriverFetcherFragment.readReleases(releasesFile).flatMap { it.artifacts }
            .firstOrNull { it.name.equals(driverName, true) } ?: return false
        // The binding is inflated and the dialog is built on the main thread, because both touch
        // views.
        val dialog: AlertDialog = withContext(Dispatchers.Main) {
            val binding = DialogProgressBinding.inflate(activity.layoutInflater)
            binding.progressBar.isIndeterminate = true
            binding.title.text = activity.getString(R.string.installing_driver)
            binding.status.text = activity.getString(R.string.downloading)
            MaterialAlertDialogBuilder(activity).setView(binding.root).setCancelable(false).create()
        }
        @Suppress("UNCHECKED_CAST")
        withContext(Dispatchers.Main, ProgressDialogLambda(dialog, null, 0) as suspend CoroutineScope.() -> Unit)
        // Saves the file under the artifact's own name, which may differ in case from driverName.
        val installed = withContext(Dispatchers.IO) { downloadDriver(artifact.url, artifact.name) }
        @Suppress("UNCHECKED_CAST")
        withContext(Dispatchers.Main, ProgressDialogLambda(dialog, null, 1) as suspend CoroutineScope.() -> Unit)
        // False when the download ended in an IOException.
        return installed
    }
}
