/* Row inflation for the preset picker. */
package org.galsatia.yuzu_emu.utils

import android.view.LayoutInflater
import android.view.ViewGroup
import club.nordalix.mobile.databinding.ListItemPresetDesignBinding

object NfcReader {
    fun inflate(inflater: LayoutInflater, parent: ViewGroup): ListItemPresetDesignBinding =
        ListItemPresetDesignBinding.inflate(inflater, parent, false)
}
