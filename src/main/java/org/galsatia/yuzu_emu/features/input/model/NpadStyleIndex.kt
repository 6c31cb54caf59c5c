/*
 * Controller styles a player can take in the emulator core (engine stand-in enum).
 */
package org.galsatia.yuzu_emu.features.input.model

enum class NpadStyleIndex {
    Fullkey,
    Handheld,
    JoyconDual,
    JoyconLeft,
    JoyconRight
}
