package com.zalrizo.desktop

import kotlinx.coroutines.flow.FlowCollector

// Triggers a pull on every section change.
internal class SectionCollector(private val devices: Devices) : FlowCollector<Section> {
    /**
     * The section value itself is not used; any change just schedules a pull.
     */
    override suspend fun emit(value: Section) { devices.pullSoon() }
}
