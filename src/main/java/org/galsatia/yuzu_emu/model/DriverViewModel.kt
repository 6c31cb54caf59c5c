package org.galsatia.yuzu_emu.model

import androidx.lifecycle.ViewModel
import org.galsatia.yuzu_emu.utils.GpuDriverHelper

/** Installed drivers as (path, name) pairs, read from the driver folder on each access. */
class DriverViewModel : ViewModel() {
    val driverData: List<Pair<String, String>>
        get() = GpuDriverHelper.installedDrivers().map { it.path to it.nameWithoutExtension }
}
