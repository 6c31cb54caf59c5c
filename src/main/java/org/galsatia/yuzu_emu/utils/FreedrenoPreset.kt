/*
 * Holds a named, described preset with an icon and an untyped map of variables.
 */
package org.galsatia.yuzu_emu.utils

data class FreedrenoPreset(
    val name: String,
    val description: String,
    val icon: String,
    val variables: Map<*, *>
)
