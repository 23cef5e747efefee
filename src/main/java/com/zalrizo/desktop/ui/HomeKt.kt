/*
 * Builds the home screen as one full-size column that stacks the hero above the home rows, passing
 * both the same session and tab callback.
 */
package com.zalrizo.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalrizo.desktop.Session

/** Home: featured hero followed by the home rows, in a vertically draggable column. */
@Composable
fun HomeScreen(session: Session, onTab: (Tab) -> Unit) {
    // Modifiers apply in order, so the 40 dp bottom padding sits inside dragVerticalScroll.
    Column(
        Modifier.fillMaxSize().dragVerticalScroll().padding(bottom = 40.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        // Column children stack in call order, so Hero sits above HomeRows.
        Hero(session, onTab)
        HomeRows(session, onTab)
    }
}
