package com.zalrizo.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.data.Channel
import com.zalrizo.desktop.data.Epg
import com.zalrizo.desktop.data.LocalGuide
import com.zalrizo.desktop.data.Reminders
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The guide for one channel: the programmes that have not finished yet, at most [rows].
 *
 * With [remind] a programme that has *not* started yet can be pressed to set or clear a
 * reminder, and one already set shows it.
 */
@Composable
fun Guide(session: Session, c: Channel, rows: Int, remind: Boolean = false) {
    // Keyed on the channel id, so switching channel shows the placeholder instead of the last
    // channel's guide.
    var guide by remember(c.id) { mutableStateOf<List<Epg>?>(null) }

    // From the saved guide when one was loaded; otherwise asked from the server with the
    // session's credentials, and an empty guide when that fails.
    LaunchedEffect(c.id, LocalGuide.version) {
        val st = guideFile(session, c.id)
        if (st != null) { guide = st; return@LaunchedEffect }
        // Without credentials the guide stays null and the placeholder remains.
        val cr = session.cred ?: return@LaunchedEffect
        guide = runCatching { withContext(Dispatchers.IO) { loadGuide(cr, c, rows) } }
            .onFailure { if (it is CancellationException) throw it }
            .getOrDefault(emptyList())
    }

    // Seconds, the same unit as the programme start and stop times. For example, 1_700_000_000_123
    // ms becomes 1_700_000_000. It is read again on each recomposition.
    val now = System.currentTimeMillis() / 1000 // in seconds
    val g = guide
    when {
        g == null -> Label("…", Type.sm.copy(color = Pal.ink4))
        g.isEmpty() -> Label("No guide for this channel", Type.sm.copy(color = Pal.ink3))
        else -> Column {
            if (remind) {
                Label(
                    "Click a programme that has not started to be reminded when it starts.",
                    Type.xs.copy(color = Pal.ink4), Modifier.padding(bottom = 6.dp), lines = 2,
                )
            }
            // Finished programmes are dropped before the limit, so [rows] counts only unfinished
            // ones. With 5 rows and 2 finished at the top, the next 5 unfinished are shown.
            g.filter { it.stop > now }.take(rows).forEachIndexed { i, e ->
                // Only a programme that has not started can be set.
                val canSet = remind && Reminders.canSet(e.start, now)
                // Checked only when one can be set, so a programme that has started never shows a
                // bell as set.
                val set = canSet && session.hasReminder(c.id, e.start)
                @Composable
                fun line(lit: Boolean) {
                    Row(
                        Modifier.fillMaxWidth().background(if (lit) Pal.hover else Color.Transparent)
                            .padding(vertical = 9.dp, horizontal = 2.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Label(guideStart(e.start), Type.xs.copy(color = Pal.ink3),
                            Modifier.width(44.dp).padding(horizontal = 2.dp))
                        Column(Modifier.weight(1f)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // Start is inclusive and stop exclusive, so at most one of two
                                // back-to-back programmes is marked.
                                val inProgress = e.start <= now && now < e.stop
                                if (inProgress) {
                                    Icon {
                                        drawCircle(
                                            Pal.red,
                                            radius = 3.dp.toPx(),
                                            center = Offset(size.width / 2, size.height / 2),
                                        )
                                    }
                                }
                                Label(e.title, Type.sm)
                            }
                            // How long ago the programme finished, shown under the cursor
                            // when no reminder can be set.
                            val ago = now - e.stop
                            if (ago > 0 && lit && !canSet) {
                                Label("finished ${guideAgo(ago)}", Type.xs.copy(color = Pal.ink4))
                            }
                        }
                        // The bell: marked while set, brighter under the cursor, hidden otherwise.
                        if (remind) {
                            // Transparent keeps the bell's 13 dp, so titles do not shift when the
                            // cursor moves.
                            Icon(
                                Modifier.size(13.dp),
                                when {
                                    set -> Pal.brand
                                    lit && canSet -> Pal.ink2
                                    lit -> Pal.ink4
                                    else -> Color.Transparent
                                },
                            ) { drawBell(set) }
                        }
                    }
                }
                // Only programmes that can take a reminder are pressable and highlight under the
                // cursor.
                if (canSet) {
                    // Remembered per session, channel and programme.
                    val toggle = remember(session, c, e) {
                        { session.toggleReminder(reminderOf(c, e)) }
                    }
                    Pressable(onClick = toggle, Modifier.fillMaxWidth()) { p -> line(p.hover) }
                } else {
                    line(false)
                }
                Box(Modifier.fillMaxWidth().height(1.dp).background(Pal.line))
            }
        }
    }
}
