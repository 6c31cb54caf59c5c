/*
 * One player's input settings as the native config hands them out (engine stand-in data).
 */
package org.galsatia.yuzu_emu.features.input.model

data class PlayerInput(
    var vibrationEnabled: Boolean = true,
    var vibrationStrength: Int = 100,
    var useSystemVibrator: Boolean = false
)
