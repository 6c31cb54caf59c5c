/*
 * The emulator's on-screen keyboard applet: KeyboardConfig is the request it receives, passed in
 * bundles under "keyboard_config".
 */
package org.galsatia.yuzu_emu.applets.keyboard

import java.io.Serializable

object SoftwareKeyboard {
    class KeyboardConfig(
        var okText: String = "",
        var headerText: String = "",
        var initialText: String = "",
        var maxTextLength: Int = 0
    ) : Serializable
}
