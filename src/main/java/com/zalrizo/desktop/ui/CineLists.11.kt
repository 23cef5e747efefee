package com.zalrizo.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.data.SearchEntry
import com.zalrizo.desktop.play.Player

/** One search result row; clicking it remembers the query and plays the matching live channel. */
@Composable
private fun searchEntryItem(chans: List<SearchEntry>, session: Session, player: Player, onWatchLive: () -> Unit, query: MutableState<String>, scope: LazyItemScope, index: Int) {
    val channel = chans[index]
    // The click lambda reads query.value when clicked, so the current text is used even though
    // query is not a remember key.
    Pressable(
        remember(session, channel, player, onWatchLive) {
            {
                // The search is stored before the lookup, so it is kept even when the channel no
                // longer resolves.
                session.rememberSearch(query.value)
                // If live data is absent or the id is unknown, the click does nothing more.
                session.live?.byId(channel.id)?.let { c ->
                    session.prefs.lastGroup = c.cat
                    // A missing category yields an empty list, which falls through to playing the
                    // channel alone.
                    val list = session.liveData?.byCat?.get(c.cat) ?: emptyList()
                    // Play within the channel's category when it is listed there, else on its own.
                    watchChannel(session, player, c, list.takeIf { l -> l.any { it.id == c.id } } ?: listOf(c))
                    onWatchLive()
                }
            }
        },
        Modifier.fillMaxWidth().padding(horizontal = Cj.pad, vertical = 3.dp),
    ) { p: Press ->
        Row(
            Modifier.fillMaxWidth()
                .background(if (p.lit) Cj.s2 else Cj.s1, RoundedCornerShape(12.dp))
                .border(1.dp, if (p.focused) Color.White else Cj.hair, RoundedCornerShape(12.dp))
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A fixed width keeps channel names aligned across rows.
            Label(channel.sub, CjType.small.copy(color = Cj.t40), Modifier.width(80.dp))
            Picture(channel.image, 60.dp, 42.dp, Modifier.size(60.dp, 42.dp).clip(RoundedCornerShape(8.dp)), ContentScale.Fit)
            Spacer(Modifier.width(16.dp))
            // Weight takes the leftover width, pushing the watch label to the row's end.
            Label(channel.name, Type.md.copy(fontSize = 15.sp), Modifier.weight(1f))
            Label("Watch \u203a", Type.sm.copy(color = if (p.lit) Color.White else Cj.t50))
        }
    }
}
