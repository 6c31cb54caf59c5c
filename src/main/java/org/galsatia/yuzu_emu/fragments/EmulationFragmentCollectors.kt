/*
 * Remaps a launch id to a collector id, then collects the flow with that collector.
 */
package org.galsatia.yuzu_emu.fragments

import kotlinx.coroutines.flow.Flow

suspend fun <T> EmulationFragment.collectWithLaunchId(flow: Flow<T>, id: Int) {
    // Launch ids map onto collector ids, with collector 5 left out
    val collectorId = when (id) {
        0, 1, 2, 3, 4 -> id
        5 -> 6
        6 -> 7
        7 -> 8
        else -> 9
    }
    // Any id outside 0 to 7, negative ones included, goes to collector 9.
    flow.collect(fragmentCollector(this, collectorId))
}
