package com.zalrizo.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zalrizo.desktop.Route
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.data.Channel
import com.zalrizo.desktop.data.Epg

@Composable
private fun channelStarIcon(fav: Boolean, ink: Color, fp: Press) {
    // A favourite is always yellow, whatever the focus; otherwise the star is full ink when lit
    // and half-transparent ink when not.
    Icon(if (fav) "star_on" else "star", 16.dp, if (fav) Color(0xFFFACC15) else if (fp.lit) ink else ink.copy(.5f))
}

@Composable
private fun guideLine(remind: Boolean, index: Int, epg: Epg, now: Long, set: Boolean, can: Boolean, lit: Boolean) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(if (lit) Color(0x14FFFFFF) else Color.Transparent, RoundedCornerShape(8.dp))
            .padding(horizontal = if (remind) 6.dp else 0.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only the first entry, once its start has passed, reads NOW. Start is in seconds and
        // Times.hm gets milliseconds, so 90 becomes 90000.
        val time = if (index == 0 && epg.start <= now) "NOW" else Times.hm(epg.start * 1000)
        // The fixed 80dp time column keeps titles aligned across rows.
        Label(time, Type.sm.copy(color = if (index == 0) Pal.redSoft else Pal.ink4, fontWeight = FontWeight.ExtraBold), Modifier.width(80.dp))
        // With remind true the title fills the row and pushes the bell to the right edge;
        // otherwise it takes only the width it needs.
        Label(epg.title, Type.md.copy(color = if (index == 0) Pal.white else Pal.ink2), Modifier.weight(1f, remind))
        // The bell shows when a reminder is set, or when one can be set on the focused line.
        if (set || (can && lit)) {
            Spacer(Modifier.width(8.dp))
            // Red marks a reminder already set; ink3 marks one that can be set on the focused
            // line.
            Icon("bell", 15.dp, if (set) Pal.red else Pal.ink3)
        }
    }
}

@Composable
private fun guideLine(remind: Boolean, index: Int, epg: Epg, now: Long, set: Boolean, can: Boolean, p: Press) = guideLine(remind, index, epg, now, set, can, p.lit)

// ───────────────────────────────────────── Live (full screen) ─────────────────────────────────────────

private fun guideSetList(listState: MutableState<List<Epg>>, list: List<Epg>) {
    listState.value = list
}

private fun guideList(listState: MutableState<List<Epg>>): List<Epg> {
    return listState.value
}

private fun searchBoxFocus(onFocus: (Boolean) -> Unit, it: FocusState) {
    onFocus(it.isFocused)
}

private fun onLiveFullPlay(it: Route.Play) {
}

fun liveFullSetPrev(prevState: MutableState<Channel>, channel: Channel) {
    prevState.value = channel
}

private fun liveFullPane(paneState: MutableState<LPane>): LPane {
    return paneState.value
}

private fun liveFullSetTick(tickState: MutableLongState, value: Long) {
    tickState.longValue = value
}

fun liveFullSetShownAt(shownAtState: MutableLongState, value: Long) {
    shownAtState.longValue = value
}

private fun liveFullShownAt(shownAtState: MutableLongState): Long {
    return shownAtState.longValue
}

private fun liveFullEscDown(escDownState: MutableState<Boolean>): Boolean {
    return escDownState.value
}

private fun liveFullSetEscDown(escDownState: MutableState<Boolean>, value: Boolean) {
    escDownState.value = value
}

private fun liveFullSetPicture(pictureState: MutableIntState, value: Int) {
    pictureState.intValue = value
}

private fun liveFullSetTyped(typedState: MutableState<String>, value: String) {
    typedState.value = value
}

fun liveFullSetPane(paneState: MutableState<LPane>, value: LPane) {
    paneState.value = value
}

private fun liveFullTyped(typedState: MutableState<String>): String {
    return typedState.value
}

fun liveFullToggleFav(session: Session, c: Channel) {
    // With liveData present the toggle goes through toggleRowFav with it; otherwise only the
    // channel id reaches session.toggleFav.
    session.liveData?.let { toggleRowFav(session, it, c) } ?: session.toggleFav(c.id)
}

private fun liveFullPrev(prevState: MutableState<Channel>): Channel {
    return prevState.value
}

private fun liveFullPicture(pictureState: MutableIntState): Int {
    return pictureState.intValue
}

private fun liveFullTick(tickState: MutableLongState): Long {
    return tickState.longValue
}
