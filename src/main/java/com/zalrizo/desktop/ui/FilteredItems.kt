package com.zalrizo.desktop.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.zalrizo.desktop.BrowsePin
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.data.BItem
import com.zalrizo.desktop.data.BrowseData

// Apply the current filters, the pin's items and the search results to the loaded data.
internal suspend fun filteredItems(data: BrowseData, series: Boolean, session: Session, pin: BrowsePin?, filtersState: MutableState<Filters>, foundState: State<List<BItem>?>): List<BItem> =
    filtered(data, filtersState.value, series, session, pin?.items, foundState.value)
