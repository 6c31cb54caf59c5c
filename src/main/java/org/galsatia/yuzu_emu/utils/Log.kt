/*
 * Sends error messages to the Android log under one fixed tag.
 */
package org.galsatia.yuzu_emu.utils

object Log {
    private const val TAG = "yuzu"

    @JvmStatic fun error(message: String) {
        android.util.Log.e(TAG, message)
    }
}
