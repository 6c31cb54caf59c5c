package org.galsatia.yuzu_emu.overlay.model

/**
 * The overlay's on-screen controls: id as stored in the config and the default landscape position
 * of each, as fractions of the screen width and height.
 */
enum class OverlayControl(val id: String, private val landscape: Pair<Double, Double>) {
    BUTTON_A("button_a", 0.95 to 0.67),
    BUTTON_B("button_b", 0.89 to 0.78),
    BUTTON_X("button_x", 0.89 to 0.56),
    BUTTON_Y("button_y", 0.83 to 0.67),
    BUTTON_PLUS("button_plus", 0.56 to 0.92),
    BUTTON_MINUS("button_minus", 0.44 to 0.92),
    BUTTON_HOME("button_home", 0.62 to 0.92),
    BUTTON_CAPTURE("button_capture", 0.38 to 0.92),
    BUTTON_L("button_l", 0.12 to 0.19),
    BUTTON_R("button_r", 0.88 to 0.19),
    BUTTON_ZL("button_zl", 0.08 to 0.07),
    BUTTON_ZR("button_zr", 0.92 to 0.07),
    BUTTON_STICK_L("button_stick_l", 0.13 to 0.35),
    BUTTON_STICK_R("button_stick_r", 0.87 to 0.35),
    STICK_L("stick_l", 0.13 to 0.5),
    STICK_R("stick_r", 0.7 to 0.8),
    COMBINED_DPAD("combined_dpad", 0.25 to 0.8);

    fun getDefaultPositionForLayout(layout: OverlayLayout): Pair<Double, Double> = landscape

    fun toOverlayControlData(): OverlayControlData = OverlayControlData(id, true)

    companion object {
        fun from(id: String): OverlayControl? = entries.firstOrNull { it.id == id }
    }
}
