/*
 * The pages of the settings screen. The player pages are in player order, so a page's ordinal
 * minus PLAYER_1_INPUT's is the player index.
 */
package org.galsatia.yuzu_emu.features.settings.ui

enum class SettingsSubscreen {
    SETTINGS_LIST,
    SYSTEM,
    POST_PROCESSING,
    PLAYER_1_INPUT,
    PLAYER_2_INPUT,
    PLAYER_3_INPUT,
    PLAYER_4_INPUT,
    PLAYER_5_INPUT,
    PLAYER_6_INPUT,
    PLAYER_7_INPUT,
    PLAYER_8_INPUT
}
