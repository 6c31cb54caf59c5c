/*
 * One-argument callback class whose functionId selects the behaviour: building an intent from a
 * Context, storing a directory path in native config, choosing a controller icon for a player
 * index, or validating a name. Each companion instance fixes one functionId. The argument must
 * already have the type that its branch casts to, or the cast throws ClassCastException.
 */
package org.galsatia.yuzu_emu.features.settings.ui

import android.content.Context
import android.content.Intent

import club.nordalix.mobile.R

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

import org.galsatia.yuzu_emu.activities.EmulationActivity
import org.galsatia.yuzu_emu.features.input.NativeInput
import org.galsatia.yuzu_emu.overlay.OverlayColorActivity
import org.galsatia.yuzu_emu.utils.NativeConfig

internal class SettingsFunction(
    arity: Int,
    private val functionId: Int
) : Lambda<Any?>(arity), Function1<Any?, Any?> {
    override fun invoke(it: Any?): Any? {
        when (functionId) {
            0 -> {
                // Ids 0 and 4 both hand the Context to OverlayColorActivity.createIntent and return its
                // result.
                val context = it as Context
                return OverlayColorActivity.createIntent(context)
            }
            1 -> {
                NativeConfig.setSaveDir(it as String)
                return Unit
            }
            2 -> {
                NativeConfig.setNandDir(it as String)
                return Unit
            }
            3 -> {
                NativeConfig.setSdmcDir(it as String)
                return Unit
            }
            4 -> {
                val context = it as Context
                return OverlayColorActivity.createIntent(context)
            }
            5 -> {
                val context = it as Context
                // The intent is returned, not started, with overlayGamelessEditMode set to true.
                val intent = Intent(context, EmulationActivity::class.java)
                intent.putExtra("overlayGamelessEditMode", true)
                return intent
            }
            6 -> {
                // Any Number works and is truncated with toInt, so 1L and 1.0 both query index 1.
                // The result is a drawable resource id for the connected or disconnected icon.
                return if (NativeInput.getIsConnected((it as Number).toInt())) {
                    R.drawable.ic_controller
                } else {
                    R.drawable.ic_controller_disconnected
                }
            }
            else -> {
                // Accepts only non-blank names without '='
                val name = it as String?
                return name != null && !name.isBlank() && !name.contains('=')
            }
        }
    }

    /** Each instance fixes the functionId its name describes, all with arity 1. */
    companion object {
        val SET_SAVE_DIR = SettingsFunction(1, 1)
        val SET_NAND_DIR = SettingsFunction(1, 2)
        val SET_SDMC_DIR = SettingsFunction(1, 3)
        val SECOND_OVERLAY_COLOR_INTENT = SettingsFunction(1, 4)
        val GAMELESS_EDIT_INTENT = SettingsFunction(1, 5)
        val CONTROLLER_ICON = SettingsFunction(1, 6)
        val OVERLAY_COLOR_INTENT = SettingsFunction(1, 0)
        val IS_VALID_PRESET_NAME = SettingsFunction(1, 7)
    }
}
