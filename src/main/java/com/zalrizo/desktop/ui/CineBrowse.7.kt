package com.zalrizo.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.data.BrowseData
import com.zalrizo.desktop.data.isAdult

// Header row for the search results of the browse screen: the query title, the result count
// and, when the query looks adult and such content is hidden, a prompt to show it.
@Composable
private fun CineBrowseHeader(s: Session, d: BrowseData, q: String, isSeries: Boolean,
                             found: State<List<BItem>?>, items: State<List<BItem>>) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The top padding clears the nav bar height plus a 28dp gap.
        Row(
            Modifier.fillMaxWidth()
                .padding(
                    start = Cj.pad,
                    top = Cj.navH + 28.dp,
                    end = Cj.pad,
                    bottom = 8.dp,
                ),
            verticalAlignment = Alignment.Bottom,
        ) {
            Label(
                trf(if (isSeries) "Series matching \u201c%s\u201d" else "Films matching \u201c%s\u201d", q),
                CjType.page,
            )
            Spacer(Modifier.width(16.dp))
            // The count appears only once found is non-null. It shows the size of items, not of
            // found.
            if (found.value != null) {
                // One result gets its own singular text. Other counts use %,d, which asks for
                // digit grouping.
                Label(
                    if (items.value.size == 1) tr("1 title") else trf("%,d titles", items.value.size),
                    CjType.body.copy(color = Cj.t50),
                    Modifier.padding(bottom = 8.dp),
                )
            }
        }
        // A kids profile never gets this prompt. Otherwise it appears only while adult content is
        // offered but not yet shown, and the query itself passes isAdult.
        if (!s.profile.kids && !d.adultShown && d.adultOffered && isAdult(q)) {
            Box(Modifier.padding(horizontal = Cj.pad, vertical = 6.dp), Alignment.TopStart) {
                Pill(
                    tr("For adults") + " · " + tr("Click to show"),
                    onClick = { s.askAdult() },
                )
            }
        }
    }
}
