/*
 * Stand-in for the emulator core's input bridge (the engine is not part of this program): it keeps
 * each player's connection, controller style and the last button and stick states it was sent.
 */
package org.galsatia.yuzu_emu.features.input

import org.galsatia.yuzu_emu.features.input.model.NpadStyleIndex

object NativeInput {
    private val connected = BooleanArray(8).also { it[0] = true }
    private val styles = Array(8) { NpadStyleIndex.Fullkey }
    private val buttons = HashMap<Pair<Int, Int>, Boolean>()
    private val sticks = HashMap<Pair<Int, Int>, Pair<Float, Float>>()

    fun getIsConnected(playerIndex: Int): Boolean = connected[playerIndex]

    fun connectControllers(playerIndex: Int, connected: Boolean) {
        this.connected[playerIndex] = connected
    }

    fun getStyleIndex(playerIndex: Int): NpadStyleIndex = styles[playerIndex]

    fun setStyleIndex(playerIndex: Int, style: NpadStyleIndex) {
        styles[playerIndex] = style
    }

    fun onOverlayButtonEvent(playerIndex: Int, buttonId: Int, pressed: Boolean) {
        buttons[playerIndex to buttonId] = pressed
    }

    fun onOverlayJoystickEvent(playerIndex: Int, stickId: Int, x: Float, y: Float) {
        sticks[playerIndex to stickId] = x to y
    }

    fun isButtonPressed(playerIndex: Int, buttonId: Int): Boolean = buttons[playerIndex to buttonId] == true
}
