package com.zalrizo.desktop.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * List item shown for an empty list; its only action opens the Movies tab.
 */
@Composable
private fun LazyItemScope.MyListEmptyItem(onTab: (Tab) -> Unit) {
    Box(
        modifier = Modifier.padding(horizontal = Cj.pad, vertical = 32.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // Keyed on onTab so one lambda survives recompositions and onAction stays equal between
        // passes; a new onTab rebuilds it.
        val goMovies = remember(onTab) { { onTab(Tab.Movies) } }
        CjEmpty(
            iconName = "bookmark",
            title = "Your list is empty",
            body = "Add films and series with + on their page or card, and channels with the star in Live TV. They show up here.",
            actionLabel = "Browse films",
            onAction = goMovies,
        )
    }
}
