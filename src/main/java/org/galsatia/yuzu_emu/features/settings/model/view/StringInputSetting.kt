/*
 * A row edited as text in the settings dialog. The dialog offers current(), and hands a typed
 * value to onSet only when isValid accepts it; isValid returns a Boolean.
 */
package org.galsatia.yuzu_emu.features.settings.model.view

class StringInputSetting(
    title: String,
    val current: () -> String,
    val onSet: (Any?) -> Any?,
    val isValid: (Any?) -> Any? = { true }
) : SettingsItem(null, title, TYPE_STRING_INPUT) {
    fun accepts(value: String): Boolean = isValid(value) == true
}
