package com.zalrizo.desktop

import androidx.compose.runtime.snapshotFlow

// Watches the current section and pulls whenever it changes.
internal class SectionSync(private val devices: Devices) {
    /**
     * snapshotFlow emits the current section first and then only distinct changes, so a pull also
     * runs at start.
     */
    suspend fun sync() = snapshotFlow { devices.s.section }.collect(SectionCollector(devices))
}
