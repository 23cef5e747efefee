/*
 * Builds the reminder and start-over UI. Reminder state lives on Session: reminderNow holds the
 * due reminder, and reminders with hasReminder, toggleReminder and removeReminder hold the saved
 * ones. ReminderHost shows reminderNow as a ReminderCard and checks player.playingKey to hide it
 * when that channel is already playing. RemindPill and ReminderLines add and remove saved
 * reminders. startOverRoute packs channel, start and length into a Route.Play key and id, and
 * startOverMore parses them back to reach the programme after.
 */
package com.zalrizo.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalrizo.desktop.Route
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.data.Channel
import com.zalrizo.desktop.data.Epg
import com.zalrizo.desktop.data.Reminder
import com.zalrizo.desktop.data.Reminders
import com.zalrizo.desktop.data.StartOver
import com.zalrizo.desktop.data.StartOvers
import com.zalrizo.desktop.data.channelTitle
import com.zalrizo.desktop.play.Player
import kotlinx.coroutines.delay

// "Skip intro" pill.
internal val skipIntroPill: @Composable (Press) -> Unit = { p ->
    val ink = if (p.lit) Pal.bg else Pal.white
    Row(
        Modifier
            .background(if (p.lit) Pal.white else Color(0xE60A0C14), RoundedCornerShape(50))
            .border(1.5.dp, if (p.lit) Pal.white else Color(0x80FFFFFF), RoundedCornerShape(50))
            .padding(start = 20.dp, top = 11.dp, end = 12.dp, bottom = 11.dp),
        Arrangement.Start, Alignment.CenterVertically
    ) {
        // ink flips with p.lit so the icon and text stay readable on both the white lit background
        // and the dark one.
        Icon("next", 16.dp, ink)
        Spacer(Modifier.width(10.dp))
        Label("Skip intro", Type.md.copy(color = ink, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold))
        Spacer(Modifier.width(12.dp))
        // The small "S" badge; its tint also follows p.lit so it shows on either pill background.
        Box(
            Modifier.clip(RoundedCornerShape(7.dp))
                .background(if (p.lit) Color(0x1F07090F) else Color(0x24FFFFFF))
                .padding(horizontal = 8.dp, vertical = 3.dp),
            Alignment.TopStart
        ) { Label("S", Type.xs.copy(color = ink, fontSize = 12.sp, fontWeight = FontWeight.Bold)) }
    }
}

// Programme reminders, the skip-intro chip and start-over catch-up routes.

fun reminderOf(c: Channel, e: Epg) = Reminder(
    channel = c.id,
    start = e.start,
    stop = e.stop,
    title = guideTitle(e.title).ifBlank { e.title },
    channelName = channelTitle(c.name),
    num = c.num,
)

/** The toast that fires when a live reminder's programme starts. Stays up for a minute,
 *  unless the app is already playing that very channel. */
@Composable
fun ReminderHost(session: Session, player: Player, modifier: Modifier = Modifier) {
    // With no due reminder nothing composes, and the effect below never starts.
    val r = session.reminderNow ?: return
    // Only keys starting with "l" count as live: "l7" gives 7, mapped through liveData.rowId when
    // live data is loaded, while a key such as "c3@…" gives null.
    val playingRow = (player.playingKey ?: "").takeIf { it.startsWith("l") }
        ?.removePrefix("l")?.toIntOrNull()
        ?.let { session.liveData?.rowId(it) ?: it }
    // Keyed on the reminder key and the playing row, so the effect restarts when either changes.
    // After the minute it clears only if the same reminder is still showing, so a newer reminder
    // is not wiped.
    LaunchedEffect(r.key, playingRow) {
        if (playingRow == r.channel) session.reminderNow = null
        else {
            delay(60_000)
            if (session.reminderNow?.key == r.key) session.reminderNow = null
        }
    }
    // Also skips drawing during the first composition, before the effect has had a chance to clear
    // reminderNow.
    if (playingRow == r.channel) return
    // Both buttons clear reminderNow first; Watch then passes the reminder to ReminderAct.watch.
    ReminderCard(r, modifier, onLater = { session.reminderNow = null }, onWatch = {
        session.reminderNow = null; ReminderAct.watch(r)
    })
}

@Composable
fun ReminderCard(r: Reminder, modifier: Modifier = Modifier, onLater: () -> Unit, onWatch: () -> Unit) {
    Row(
        modifier.width(440.dp).clip(RoundedCornerShape(18.dp)).background(Pal.surface)
            .border(1.dp, Pal.line2, RoundedCornerShape(18.dp))
            // swallows taps so they don't reach what lies under the card
            .pointerInput(Unit) { detectTapGestures { } }
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(72.dp).clip(RoundedCornerShape(14.dp)).background(Color(0x24FF2B2B)),
            contentAlignment = Alignment.Center,
        ) { Icon("bell", 28.dp, Pal.red) }
        Spacer(Modifier.width(16.dp))
        // weight(1f) gives the text column the width left after the 72dp tile and spacer inside
        // the 440dp card.
        Column(Modifier.weight(1f)) {
            Label("STARTING NOW", Type.xs.copy(color = Pal.red, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 1.5.sp))
            Spacer(Modifier.height(3.dp))
            Label(r.title.ifBlank { tr("Programme") }, Type.lg.copy(fontSize = 17.sp))
            // The number prefix appears only when num > 0: num 5 on "News" gives "5 · News  ·
            // hh:mm". start is in seconds, so it is scaled to milliseconds for Times.hm.
            Label(
                "${r.num.takeIf { it > 0 }?.let { "$it · " } ?: ""}${r.channelName}  ·  ${Times.hm(r.start * 1000)}",
                Type.xs.copy(color = Pal.ink3),
            )
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Pill("Watch", icon = "play_fill", primary = true, onClick = { onWatch() })
                Pill("Not now", onClick = { onLater() })
            }
        }
    }
}

/** A pill that toggles a reminder for a programme and shows whether one is set. */
@Composable
fun RemindPill(session: Session, c: Channel, e: Epg) {
    // Checked by channel id and start, the same fields reminderOf copies, so the label matches
    // what the toggle adds or removes.
    val on = session.hasReminder(c.id, e.start)
    Pill(if (on) "Reminder set" else "Remind me", icon = "bell", selected = on,
        onClick = { session.toggleReminder(reminderOf(c, e)) })
}

/** Lists the kept reminders, each with a button that removes it. */
@Composable
fun ReminderLines(session: Session) {
    // now is in epoch seconds, the same unit as reminder starts, and Reminders.kept decides which
    // remain. When none do, even the header is skipped.
    val now = System.currentTimeMillis() / 1000
    val kept = Reminders.kept(session.reminders, now)
    if (kept.isEmpty()) return
    Label(
        "REMINDERS",
        Type.xs.copy(color = Pal.ink4, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 1.5.sp),
        Modifier.padding(start = 16.dp, top = 12.dp, bottom = 6.dp),
    )
    kept.forEach { r ->
        Row(Modifier.padding(start = 16.dp, end = 10.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon("bell", 16.dp, Pal.red)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Label(r.title.ifBlank { tr("Programme") }, Type.md.copy(color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold))
                Label(
                    "${reminderWhen(r.start)}  ·  ${r.num.takeIf { it > 0 }?.let { "$it · " } ?: ""}${r.channelName}",
                    Type.xs.copy(color = Pal.ink3, fontSize = 12.sp),
                )
            }
            // Removal goes by r.key, so it affects only this entry.
            RoundIcon("close", size = 30.dp, tip = "Remove the reminder", onClick = { session.removeReminder(r.key) })
        }
    }
    Label(
        "Reminders show while the app is open.",
        Type.xs.copy(color = Pal.ink4, fontSize = 12.sp),
        Modifier.padding(start = 16.dp, end = 16.dp, bottom = 10.dp),
        2,
    )
}

/**
 * startSec is epoch seconds. A start on today's date in the system zone reads "Today hh:mm"; any
 * other day uses the "EEE d" pattern, such as "Mon 3 hh:mm".
 */
fun reminderWhen(startSec: Long): String {
    val zone = java.time.ZoneId.systemDefault()
    val d = java.time.Instant.ofEpochSecond(startSec).atZone(zone).toLocalDate()
    val day = if (d == java.time.LocalDate.now(zone)) tr("Today")
    else Dates.format(d, "EEE d")
    return "$day ${Times.hm(startSec * 1000)}"
}

/** A chip that skips the intro when clicked. */
@Composable
fun SkipIntroPill(modifier: Modifier = Modifier, onClick: () -> Unit) {
    Pressable(onClick, modifier) {
        Row(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Label("Skip intro", Type.md)
            Spacer(Modifier.width(8.dp))
            Icon("special", 12.dp, Color.White)
        }
    }
}

/** The route for the programme after the one [r] plays, or null when there is none.
 *  The part counter after '+' in [Route.Play.key] goes up by one each step. */
fun startOverMore(r: Route.Play, nowSec: Long = System.currentTimeMillis() / 1000): Route.Play? {
    // The id is expected as channel|start text|minutes, the layout startOverRoute writes. p[0] is
    // reused as the channel in the new key and id.
    val p = r.id.split('|')
    if (p.size != 3) return null // expects channel|start|minutes
    // The start seconds sit between '@' and '+' in the key: "c12@1700000000+2" gives 1700000000. A
    // key without '+' still parses, since substringBefore then keeps the rest.
    val startSec = r.key.substringAfter('@').substringBefore('+').toLongOrNull() ?: return null
    // Despite the name, ch is the third id part, the minutes field, and is passed to
    // StartOvers.next as its fourth argument.
    val ch = p[2].toIntOrNull() ?: return null
    // When StartOvers.next finds nothing for this start and nowSec, there is no route to offer,
    // and null is returned.
    val s = StartOvers.next(p[1], startSec, "", ch, nowSec) ?: return null
    // A key with no '+' counts as step 0, so the first follow-on is +1; "…+2" yields +3.
    val step = (r.key.substringAfter('+', "0").toIntOrNull() ?: 0) + 1
    // the next programme plays from its beginning
    return r.copy("c${p[0]}@${s.start}+$step", r.kind, "${p[0]}|${s.startText}|${s.minutes}", r.title, r.image, r.ext, 0L)
}

/** The catch-up route that plays [s] on [copy] from its start, titled after [row]. */
fun startOverRoute(row: Channel, copy: Channel, s: StartOver) = Route.Play(
    key = "c${copy.id}@${s.start}", kind = "catchup", id = "${copy.id}|${s.startText}|${s.minutes}",
    title = "${channelTitle(row.name)} · ${guideTitle(s.title).ifBlank { tr("Programme") }} · ${tr("from the start")}",
    image = row.logo, ext = "ts",
)
