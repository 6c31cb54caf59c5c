package org.galsatia.yuzu_emu.utils

import androidx.fragment.app.FragmentActivity
import club.nordalix.mobile.FourValueTask
import java.io.File
import kotlin.jvm.internal.Ref
import org.galsatia.yuzu_emu.model.AddonViewModel

object InstallableActions {
    /**
     * Copies each update or DLC file (.nsp, .nca) into the add-ons folder; when any file is not
     * such content, the install notice is shown before the list refreshes.
     */
    fun verifyAndInstallContent(activity: FragmentActivity, files: List<File>, addonViewModel: AddonViewModel) {
        val installSuccess = Ref.BooleanRef()
        installSuccess.element = files.map { file ->
            val content = file.extension.lowercase() in listOf("nsp", "nca")
            if (content) file.copyTo(File(AddonViewModel.addonsDir, file.name), true)
            content
        }.all { it }
        FourValueTask(
            installSuccess, RefreshAddonsAction(addonViewModel), activity,
            activity.supportFragmentManager, 4
        ).run()
    }
}

class RefreshAddonsAction(private val addonViewModel: AddonViewModel) : () -> Unit {
    override fun invoke() = addonViewModel.refresh()
}
