/*
 * Builds the My countries screen, where the user picks which country places come first in Live TV
 * and in what order. countryPlaces builds the tile list from the session's live data.
 * CountryPicker lays those tiles out in rows of four, next to a panel that lists the picks, the
 * only-mine switch and two buttons. Every tap goes straight to the session through toggleCountry,
 * useOnlyMine or clearCountries. The screen keeps no copy of the picks: it reads myCountries and
 * onlyMine back on each recomposition. CountryTile, OnlySwitch and BigButton each take their press
 * state from Pressable and choose their colours from it.
 */
package com.zalrizo.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.data.GroupOrder

/** Country places of the live panel, leaving out the adult groups. */
fun countryPlaces(session: Session): List<String> {
    // Without live data there is nothing to pick, so the list is empty and the picker shows no
    // tiles.
    val live = session.liveData ?: return emptyList()
    // Each panel entry is a pair. Its first part is checked against adultIds and the entry is
    // dropped on a match; only the second part, the place, goes on to GroupOrder.places.
    return GroupOrder.places(
        live.panel
            .filterNot { live.adultIds.contains(it.first) }
            .map { it.second }
    )
}

/** A full view which asks which country places come first in Live TV. */
@Composable
fun CountryPicker(session: Session, onClose: () -> Unit) {
    // The list is keyed on the liveData reference, so it is rebuilt only when new live data
    // arrives, not after each pick.
    val places = remember(session.liveData) { countryPlaces(session) }
    // This is read on each recomposition, so a toggle in the session updates the tile numbers and
    // the order panel together.
    val picks = session.myCountries

    EscBox(onClose) {
        Column(Modifier.fillMaxSize().padding(Dim.pad, 30.dp, Dim.pad, 28.dp)) {
            // Head.
            Row(verticalAlignment = Alignment.CenterVertically) {
                RoundIcon("arrow_back", tip = "Back", onClick = onClose)
                Spacer(Modifier.width(18.dp))
                Column(Modifier.weight(1f)) {
                    Label(tr("Settings") + "  ›  " + tr("Manage channels"), Type.xs.copy(color = Pal.ink3, fontSize = 13.sp))
                    Label("My countries", Type.hero.copy(fontSize = 36.sp))
                }
                Label("Esc or Done when you are finished", Type.sm.copy(color = Pal.ink3, fontWeight = FontWeight.Medium))
            }
            Spacer(Modifier.height(16.dp))
            Label(
                "Click the countries you watch. They come first in Live TV, in the order you pick them. Turn on Only my countries to hide the others in Live TV.",
                Type.md.copy(color = Pal.ink2, fontSize = 15.sp, fontWeight = FontWeight.Medium),
                modifier = Modifier.fillMaxWidth(0.72f), lines = 3,
            )
            Spacer(Modifier.height(20.dp))

            Row(Modifier.fillMaxSize()) {
                val st = rememberLazyListState()
                Box(Modifier.weight(1f).fillMaxHeight()) {
                    LazyColumn(
                        Modifier.fillMaxSize().dragScroll(st).padding(end = 14.dp),
                        state = st, verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // Places go in rows of four, so 10 places give rows of 4, 4 and 2. Each
                        // row's key is its first place, so those first places must be distinct,
                        // since LazyColumn throws on a repeated key.
                        items(places.chunked(4), key = { it.first() }) { row ->
                            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                                // Every row has four cells. A missing place becomes an
                                // equal-weight Spacer, so the tiles in the last row keep the same
                                // width as the others.
                                repeat(4) { col ->
                                    val place = row.getOrNull(col)
                                    // A tile's place is its 1-based rank in picks, or 0 when it is
                                    // not picked. With picks [A, B], tile B shows 2 and tile C
                                    // gets 0.
                                    if (place == null) Spacer(Modifier.weight(1f))
                                    else CountryTile(
                                        name = GroupOrder.placeName(place),
                                        place = picks.indexOf(place) + 1,
                                        modifier = Modifier.weight(1f),
                                        onClick = { session.toggleCountry(place) },
                                    )
                                }
                            }
                        }
                    }
                    // The bar shares st with the list, so it follows the list's scroll position.
                    ListBar(st, Modifier.align(Alignment.CenterEnd))
                }
                Spacer(Modifier.width(26.dp))
                // Order and actions.
                Column(
                    Modifier.width(330.dp).fillMaxHeight()
                        .clip(RoundedCornerShape(16.dp)).background(Pal.surface)
                        .border(1.dp, Pal.line, RoundedCornerShape(16.dp)).padding(20.dp),
                ) {
                    Label("YOUR ORDER IN LIVE TV", Type.xs.copy(color = Pal.ink3, fontSize = 11.sp,
                        fontWeight = FontWeight.ExtraBold, letterSpacing = 1.5.sp))
                    Spacer(Modifier.height(12.dp))
                    Column(Modifier.weight(1f).dragVerticalScroll(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // With no picks this note stands alone, because the loop below then draws
                        // no rows.
                        if (picks.isEmpty()) Label("No country picked yet: the usual order.",
                            Type.sm.copy(color = Pal.ink3, fontWeight = FontWeight.Medium), lines = 2)
                        // The rows are numbered index + 1, the same rank that the tiles show.
                        picks.forEachIndexed { index, place ->
                            Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(11.dp)).background(Pal.surface3)
                                .padding(horizontal = 10.dp, vertical = 9.dp), verticalAlignment = Alignment.CenterVertically) {
                                Box(Modifier.size(26.dp).background(Pal.red, RoundedCornerShape(50)),
                                    contentAlignment = Alignment.Center) {
                                    Label((index + 1).toString(), Type.sm.copy(fontWeight = FontWeight.ExtraBold))
                                }
                                Spacer(Modifier.width(12.dp))
                                Label(GroupOrder.placeName(place), Type.md.copy(fontSize = 15.sp), modifier = Modifier.weight(1f))
                            }
                        }
                        // The shape of what is left after your picks.
                        Column(
                            Modifier.fillMaxWidth().clip(RoundedCornerShape(11.dp))
                                .border(1.dp, Pal.line2, RoundedCornerShape(11.dp))
                                .padding(horizontal = 12.dp, vertical = 10.dp),
                        ) {
                            // The stored onlyMine counts only while something is picked. With no
                            // picks, this text and the switch both read as off, even if onlyMine
                            // is true.
                            val hiding = session.onlyMine && picks.isNotEmpty()
                            Label(
                                when {
                                    picks.isEmpty() -> "The usual order"
                                    hiding -> "Only these in Live TV"
                                    else -> "Then everything else"
                                },
                                Type.md.copy(color = Pal.ink2),
                            )
                            Label(
                                if (hiding) "4K and 8K and the event groups stay. Films, series and search keep everything."
                                else "The US, Canada, the UK, Europe, then the other countries, as usual.",
                                Type.xs.copy(color = Pal.ink3), lines = 3,
                            )
                        }
                    }
                    Spacer(Modifier.height(12.dp))
                    // The switch is shown as on by the same rule as hiding. A click flips the
                    // stored onlyMine, not the shown value, and OnlySwitch drops the click while
                    // nothing is picked.
                    OnlySwitch(session.onlyMine && picks.isNotEmpty(), enabled = picks.isNotEmpty(), onClick = {
                        session.useOnlyMine(!session.onlyMine)
                    })
                    Spacer(Modifier.height(12.dp))
                    BigButton("Done", primary = true, onClick = onClose)
                    Spacer(Modifier.height(8.dp))
                    // dim only changes the look: a click still calls clearCountries when nothing
                    // is picked.
                    BigButton("Back to the usual order", primary = false, dim = picks.isEmpty(), onClick = {
                        session.clearCountries()
                    })
                }
            }
        }
    }
}

/** A country tile. Unchosen ones stay quiet, chosen ones show their place. */
@Composable
private fun CountryTile(name: String, place: Int, modifier: Modifier, onClick: () -> Unit) {
    // place is 0 for an unpicked tile, so any positive value marks the tile as chosen.
    val on = place > 0
    Pressable(onClick, modifier) { p ->
        Row(
            Modifier.fillMaxWidth().height(62.dp)
                .clip(RoundedCornerShape(13.dp))
                .background(when {
                    // Chosen comes before lit, so a chosen tile keeps its fill while it is lit.
                    on -> Pal.surface2
                    p.lit -> Pal.hover
                    else -> Pal.surface
                })
                .border(
                    if (on || p.focused) 2.dp else 1.dp,
                    when {
                        // Focus comes before the chosen red, so focus stays visible on a chosen
                        // tile. The border is 2 dp for either case.
                        p.focused -> Pal.white
                        on -> Pal.red
                        p.hovered -> Pal.line2
                        else -> Pal.line
                    },
                    RoundedCornerShape(13.dp),
                )
                .padding(start = 16.dp, end = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Label(name, Type.md.copy(color = if (on || p.lit) Pal.white else Pal.ink2,
                fontSize = 15.sp, fontWeight = FontWeight.Bold), lines = 2, modifier = Modifier.weight(1f))
            Spacer(Modifier.width(8.dp))
            // When chosen, the badge is a red circle with the rank in it. ring gets !on, so its
            // outline setting differs between chosen and unchosen tiles.
            Box(
                Modifier.size(28.dp)
                    .background(if (on) Pal.red else Color.Transparent, RoundedCornerShape(50))
                    .ring(!on, 1.5.dp, Pal.line2, RoundedCornerShape(50)),
                contentAlignment = Alignment.Center,
            ) {
                if (on) Label(place.toString(), Type.sm.copy(fontWeight = FontWeight.ExtraBold))
            }
        }
    }
}

@Composable
fun BigButton(text: String, primary: Boolean, dim: Boolean = false, onClick: () -> Unit) {
    Pressable(onClick, Modifier.fillMaxWidth()) { p ->
        val lit = p.lit && !dim
        Box(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(50))
                .background(when {
                    // Order matters here: lit comes before primary, and a button that is neither
                    // takes a fill chosen by dim.
                    lit -> Pal.white
                    primary -> Pal.red
                    else -> Color(if (dim) 0x0DFFFFFF else 0x1FFFFFFF)
                })
                .padding(vertical = 12.dp),
            contentAlignment = Alignment.Center,
        ) {
            Label(text, Type.md.copy(
                color = if (lit) Pal.bg else if (dim) Pal.ink4 else Pal.white,
                fontSize = 15.sp,
            ))
        }
    }
}

/** The switch that hides the countries you did not pick in Live TV; it only acts once a country is picked. */
@Composable
private fun OnlySwitch(on: Boolean, enabled: Boolean, onClick: () -> Unit) {
    // The enabled check sits inside the click, so a press while disabled reaches Pressable but
    // calls nothing.
    Pressable(onClick = { if (enabled) onClick() }, modifier = Modifier.fillMaxWidth()) { p ->
        val lit = p.lit && enabled
        // The lit fill shows only when the switch is enabled.
        Row(
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(if (lit) Pal.hover else Pal.surface3)
                .border(
                    if (p.focused) 2.dp else 1.dp,
                    when { p.focused -> Pal.white; on -> Pal.red; else -> Pal.line2 },
                    RoundedCornerShape(12.dp),
                )
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The label takes the row, the switch stays its own size.
            Column(Modifier.weight(1f)) {
                Label(
                    "Only my countries",
                    Type.md.copy(
                        color = if (enabled) Pal.white else Pal.ink4,
                        fontSize = 15.sp, fontWeight = FontWeight.Bold,
                    ),
                     lines = 1,
                )
                Label(
                    when {
                        // The disabled text is checked first, so it shows even when on is true.
                        !enabled -> "Pick a country first"
                        on -> "The other countries are hidden in Live TV"
                        else -> "Hide the other countries in Live TV"
                    },
                    Type.xs.copy(color = if (enabled) Pal.ink3 else Pal.ink4, fontSize = 12.sp),
                     lines = 2,
                )
            }
            Spacer(Modifier.width(10.dp))
            // When disabled, the switch is drawn at 0.4 alpha, and on still sets its state.
            Box(Modifier.alpha(if (enabled) 1f else 0.4f)) {
                OnOffSwitch(on)
            }
        }
    }
}
