package org.galsatia.yuzu_emu.overlay.model

/** One on-screen control as the native config stores it: its id and whether it is shown. */
data class OverlayControlData(val id: String, var enabled: Boolean)
