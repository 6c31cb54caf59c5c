package org.galsatia.yuzu_emu.overlay

/**
 * The overlay drawable for each on-screen control.
 */
object OverlayControlDrawables {
    /** The overlay drawable for a control id, or null for an id without one. */
    @JvmStatic
    fun drawableFor(controlId: String): Int? = when (controlId) {
        "button_a", "button_b", "button_x", "button_y" -> club.nordalix.mobile.R.drawable.facebutton_empty
        "button_plus" -> club.nordalix.mobile.R.drawable.facebutton_plus
        "button_minus" -> club.nordalix.mobile.R.drawable.facebutton_minus
        "button_home" -> club.nordalix.mobile.R.drawable.facebutton_home
        "button_capture" -> club.nordalix.mobile.R.drawable.facebutton_screenshot
        "button_l" -> club.nordalix.mobile.R.drawable.l_shoulder
        "button_r" -> club.nordalix.mobile.R.drawable.r_shoulder
        "button_zl" -> club.nordalix.mobile.R.drawable.zl_trigger
        "button_zr" -> club.nordalix.mobile.R.drawable.zr_trigger
        "button_stick_l" -> club.nordalix.mobile.R.drawable.button_l3
        "button_stick_r" -> club.nordalix.mobile.R.drawable.button_r3
        "combined_dpad" -> club.nordalix.mobile.R.drawable.dpad_standard
        else -> null
    }
}
