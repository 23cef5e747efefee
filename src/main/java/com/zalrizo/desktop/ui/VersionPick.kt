/*
 * Builds the controls for choosing which copy of a title plays: a row of three dropdown pickers
 * (language, quality, subtitles) and a full-screen panel with four columns. Both take the language
 * list and the current language's copies from the TitleFamily and report a chosen copy through
 * onCopy instead of switching it themselves. The panel's audio and subtitle columns act directly
 * on the Player. Each picker row is a Triple of label, note and selected flag, and a pick comes
 * back as an index into the same list the rows were built from.
 */
package com.zalrizo.desktop.ui

import com.zalrizo.desktop.data.AUDIO_LANGS

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalrizo.desktop.data.TitleFamily
import com.zalrizo.desktop.data.Version
import com.zalrizo.desktop.data.langName
import com.zalrizo.desktop.play.Player

/** Subtitle choices: "Off" first, then every audio language after the first entry. */
val SUB_CHOICES: List<Pair<String, String>> = listOf("" to "Off") + AUDIO_LANGS.drop(1)

/** The distinct quality words of a language's copies, "subtitled" appended where it applies. */
fun qualitiesOf(list: List<Version>): String = list.map {
    // Each copy's label is built first and duplicates are removed afterwards, so copies HD, HD
    // subtitled and HD give "HD · HD · subtitled", using the same separator inside and between
    // labels.
    if (it.subtitled) "${it.quality} · ${tr("subtitled")}" else it.quality
}.distinct().joinToString(" · ")

/** A short note for a quality row: the source when several copies read the same, else a plain hint. */
private fun qualityHint(v: Version, same: List<Version> = emptyList()): String =
    if (same.count { it.quality == v.quality && it.subtitled == v.subtitled } > 1) v.source
    else when (v.quality) {
        "4K" -> "3840 × 2160"
        "4K HDR" -> tr("for an HDR screen")
        "Low data" -> tr("for slow internet")
        "CAM" -> tr("filmed in a cinema")
        else -> ""
    }

/**
 * The three pickers share one onCopy path. A language pick asks fam.preferred for a copy in that
 * language, a quality pick hands over the copy itself, and a subtitle pick hands onSub a code from
 * SUB_CHOICES, where the empty code means Off.
 */
@Composable
fun VersionPickers(
    fam: TitleFamily,
    current: Version,
    sub: String,
    onCopy: (Version) -> Unit,
    onSub: (String) -> Unit,
) {
    val langs = fam.languages
    // If the current language is not among the family's languages, mine is empty and the Quality
    // picker has no rows, so its list never opens.
    val mine = langs.firstOrNull { it.first == current.lang }?.second ?: emptyList()
    Row(
        modifier = Modifier.padding(top = 26.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The index from onPick points back into langs because the rows are mapped from langs in
        // the same order.
        Picker(
            title = "Audio", value = langName(current.lang), width = 300.dp,
            rows = langs.map { (l, list) -> Triple(langName(l), qualitiesOf(list), l == current.lang) },
            onPick = { onCopy(fam.preferred(langs[it].first)) },
        )
        Picker(
            title = "Quality",
            value = current.quality + if (current.subtitled) " · ${tr("subtitled")}" else "",
            width = 280.dp,
            rows = mine.map {
                // The selected flag compares item ids rather than labels, so only the playing copy
                // gets the check even when two copies read the same. qualityHint then shows their
                // sources to tell them apart.
                Triple(it.quality + if (it.subtitled) " · ${tr("subtitled")}" else "", qualityHint(it, mine), it.item.id == current.item.id)
            },
            onPick = { onCopy(mine[it]) },
        )
        // A sub code that is not in SUB_CHOICES shows as "Off" in the field, and no row in the
        // list is marked.
        val subLabel = SUB_CHOICES.firstOrNull { it.first == sub }?.second ?: "Off"
        Picker(
            title = "Subtitles", value = tr(subLabel), width = 220.dp,
            rows = SUB_CHOICES.map { Triple(tr(it.second), "", it.first == sub) },
            onPick = { onSub(SUB_CHOICES[it].first) },
        )
    }
}

/** A chooser: an upper-case heading, a field, and a dropdown list attached to the field. */
@Composable
private fun Picker(title: String, value: String, width: Dp, rows: List<Triple<String, String, Boolean>>, onPick: (Int) -> Unit) {
    // Each Picker keeps its own open flag, and remember keeps it across recompositions.
    var open by remember { mutableStateOf(false) }
    Column {
        Label(
            tr(title).uppercase(), Type.xs.copy(color = Glass.t55, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 1.3.sp),
            Modifier.padding(start = 2.dp, bottom = 6.dp),
        )
        Box(contentAlignment = Alignment.TopStart) {
            // The list only opens when there is more than one row to choose from.
            GlassSelect(value, open, minWidth = 150.dp, onClick = { if (rows.size > 1) open = true })
            EscCloses(open) { open = false }
            // Dismissing the list clears the flag and calls MainFocus.restore(). Picking an item
            // only clears the flag before calling onPick.
            DropdownMenu(
                expanded = open,
                onDismissRequest = { open = false; MainFocus.restore() },
                modifier = Modifier.background(Cj.menu).width(width).heightIn(max = 420.dp),
            ) {
                // The current row is drawn in white with a trailing check, and other rows use
                // Cj.t70. An empty note leaves out the note label.
                rows.forEachIndexed { i, (name, note, on) ->
                    DropdownMenuItem(onClick = { open = false; onPick(i) }) {
                        Label(name, Type.md.copy(color = if (on) Color.White else Cj.t70, fontWeight = FontWeight.SemiBold), Modifier.weight(1f), 1)
                        if (note.isNotEmpty()) Label(note, Type.xs.copy(color = Cj.t50, fontSize = 11.sp), Modifier.padding(start = 8.dp).widthIn(max = 150.dp), 1)
                        if (on) { Spacer(Modifier.width(8.dp)); Icon("check", 16.dp) }
                    }
                }
            }
        }
    }
}

/**
 * Audio, quality and subtitles in one place, with large readable rows. The audio and subtitle
 * columns list the tracks the player reports.
 *
 * An overlay inside the surrounding Box; tapping the dimmed area outside the card closes it.
 */
@Composable
fun BoxScope.FilmVersionsPanel(fam: TitleFamily, current: Version, player: Player, onCopy: (Version) -> Unit, onClose: () -> Unit) {
    // The track lists are remembered with tracksTick and ready as keys, so they are fetched again
    // whenever the player changes either value. Without the keys they would keep whatever the
    // first composition returned.
    val tick = player.tracksTick
    val ready = player.ready
    val audio = remember(tick, ready) { player.audioTracks() }
    val subs = remember(tick, ready) { player.subtitleTracks() }
    val langs = fam.languages
    val mine = langs.firstOrNull { it.first == current.lang }?.second ?: emptyList()

    // The dimmed layer is drawn before the card so the card sits on top of it. It fills the whole
    // box, and any tap on it calls onClose.
    Box(Modifier.fillMaxSize().background(Color(0xB3000000))
        .pointerInput(Unit) { detectTapGestures(onTap = { onClose() }) })   // tap outside closes
    // The card is centred and capped at 620dp tall. Its four columns split the 1120dp width
    // equally.
    Column(Modifier.align(Alignment.Center).width(1120.dp).heightIn(max = 620.dp)
        .background(Color(0xFA0D1019), RoundedCornerShape(Dim.radiusLg))
        .pointerInput(Unit) { detectTapGestures { } }   // taps on the card itself do not close it
        .padding(30.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Label(tr("Audio, quality and subtitles"), Type.xl)
                Label(tr("Changing the language or the quality keeps your place."), Type.sm.copy(color = Pal.ink3))
            }
            // Done calls onClose, the same as tapping outside the card.
            Pill("Done", onClick = onClose, primary = true)
        }
        Spacer(Modifier.padding(top = 18.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(24.dp), verticalAlignment = Alignment.Top) {
            // Only the language column scrolls. The other three grow with their content up to the
            // card's height cap.
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                Label("LANGUAGE", Type.xs.copy(fontWeight = FontWeight.ExtraBold, letterSpacing = 2.sp))
                Spacer(Modifier.padding(top = 6.dp))
                for ((l, list) in langs)
                    // The row note shows the quality of the first copy listed for that language.
                    // Tapping the current language does nothing, and tapping another one passes
                    // fam.preferred's copy to onCopy.
                    PanelRow(langName(l), list.first().quality, selected = l == current.lang) {
                        if (l != current.lang) onCopy(fam.preferred(l))
                    }
            }
            Column(Modifier.weight(1f)) {
                Label(tr("QUALITY") + " · " + langName(current.lang).uppercase(), Type.xs.copy(fontWeight = FontWeight.ExtraBold, letterSpacing = 2.sp))
                Spacer(Modifier.padding(top = 6.dp))
                for (v in mine)
                    // Rows are built the same way as in the Quality picker. Tapping the playing
                    // copy does nothing.
                    PanelRow(v.quality + if (v.subtitled) " · ${tr("subtitled")}" else "", qualityHint(v, mine), selected = v.item.id == current.item.id) {
                        if (v.item.id != current.item.id) onCopy(v)
                    }
            }
            Column(Modifier.weight(1f)) {
                Label("AUDIO", Type.xs.copy(fontWeight = FontWeight.ExtraBold, letterSpacing = 2.sp))
                Spacer(Modifier.padding(top = 6.dp))
                // When the player reports no audio tracks, for example before it is ready, a
                // single selected placeholder row is shown and tapping it does nothing.
                if (audio.isEmpty()) PanelRow("Default", selected = true) {}
                // Choosing a track here goes straight to the player and leaves the copy unchanged.
                // The marked row follows t.selected once the list is fetched again.
                for (t in audio) PanelRow(t.label, selected = t.selected) { player.chooseAudio(t) }
            }
            Column(Modifier.weight(1f)) {
                Label("SUBTITLES", Type.xs.copy(fontWeight = FontWeight.ExtraBold, letterSpacing = 2.sp))
                Spacer(Modifier.padding(top = 6.dp))
                // As with audio, an empty track list shows one selected placeholder row with no
                // action. The selected marks come from the player's tracks, not from the sub value
                // that VersionPickers uses.
                if (subs.isEmpty()) PanelRow("Off", selected = true) {}
                // A negative track id stands for "no subtitles".
                for (t in subs) PanelRow(t.label, selected = t.selected) { player.chooseSubtitles(if (t.id >= 0) t else null) }
            }
        }
    }
}
