/*
 * The custom clock row: its setting holds seconds since the epoch, picked as a date and a time.
 */
package org.galsatia.yuzu_emu.features.settings.model.view

import org.galsatia.yuzu_emu.features.settings.model.AbstractLongSetting

class DateTimeSetting(
    override val setting: AbstractLongSetting,
    title: String
) : SettingsItem(setting, title, TYPE_DATETIME_SETTING)
