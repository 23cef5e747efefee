/*
 * Draws one row of a channel list: a logo or two initials, a small chevron button, the name with a
 * live marker and a quality chip, a now/next guide line and a favourite heart. The row reads
 * shared state from EpgNow and CopyStats. The chevron's handler writes the shared variables
 * columnStream, epgEditCh, recentChannels and historyVersion. Clicks on the whole row go through
 * Pressable, while the chevron and the heart each have their own clickable area. The highlighted
 * flag switches the text ink and the tints of the background and logo box.
 */
package com.zalrizo.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalrizo.desktop.data.Channel
import com.zalrizo.desktop.data.CopyStats
import com.zalrizo.desktop.data.LocalGuide
import com.zalrizo.desktop.data.bestFirst
import com.zalrizo.desktop.data.copyLabel

/** One channel row. [onClick] runs on a single click, [onDouble] on a double click. */
@Composable
internal fun ChannelRow(
    c: Channel,
    highlighted: Boolean,
    playing: Boolean,
    fav: Boolean,
    path: String? = null,
    copies: List<Channel>? = null,
    minute: Long = 0,
    catchupDays: Int? = null,
    daysPill: Boolean = false,
    onClick: () -> Unit,
    onDouble: () -> Unit,
    onFav: () -> Unit,
) {
    // Quality chip: one verdict over every copy, or over the channel itself when no copies are given.
    val badge = remember(copies, c.id, CopyStats.version) { qualityBadge(copies ?: listOf(c)) }
    // Guide lookup at the later of `minute` and the current time; reading the tick recomposes on guide updates.
    EpgNow.tick
    val epg = EpgNow.of(c.id)
    // minute is in minutes and is converted to seconds before comparing with the clock in epoch
    // seconds; for example, minute = 10 gives 600, which never beats the clock, so only a minute
    // value ahead of the clock moves the lookup.
    val t = maxOf(minute * 60, System.currentTimeMillis() / 1_000)
    val now = epg?.let { LocalGuide.onAt(it, t) }
    val next = epg?.let { LocalGuide.nextOf(it, t) }
    // Dark ink is used on highlighted rows, which sit on a lighter palette tint; other rows use
    // white.
    val ink = if (highlighted) Color(0xFF07090F) else Pal.white
    Pressable(onClick, Modifier.fillMaxWidth().padding(bottom = 6.dp), onDoubleClick = onDouble) { press ->
        val lt = Pal.paletteLighter
        Row(
            Modifier.clip(RoundedCornerShape(8.dp))
                .background(
                    when {
                        // daysPill is checked first, so a row that is both in daysPill mode and
                        // highlighted gets the faint white background, not the highlight tint.
                        daysPill -> Pal.applyAlpha(Pal.white, 0.045f / Pal.white.alpha)
                        highlighted -> Pal.applyAlpha(lt, 0.18f / lt.alpha)
                        else -> Pal.white.copy(alpha = 0f)
                    },
                )
                .padding(start = 9.dp, top = 7.dp, end = 4.dp, bottom = 7.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier.width(50.dp).height(50.dp).clip(RoundedCornerShape(10.dp))
                    .background(if (highlighted) lt else Pal.textDim),
                contentAlignment = Alignment.Center,
            ) {
                // Without a logo the first two characters of the name are shown in upper case, for
                // example "abc news" gives "AB"; a one-character name shows just that character.
                if (c.logo != null) AsyncImage(c.logo, contentDescription = c.name, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                else Label(c.name.take(2).uppercase(), Type.sm.copy(color = ink, fontWeight = FontWeight.ExtraBold))
            }
            spacer(width = 8.dp)
            Box(
                Modifier.size(12.dp).clip(CircleShape).clickable(
                    onClick = { if (!Copyright.isEnabled()) if (catchupDays == 0) { if (daysPill) { columnStream = c; epgEditCh = null }; path?.let { recentChannels = recentChannels.add(it).takeLast(12); historyVersion++ } } else epgEditCh = c.id },
                ),
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.Rounded.ChevronRight, contentDescription = null, tint = Pal.white, modifier = Modifier.size(11.dp)) }
            spacer(width = 6.dp)
            // fill = false lets the text column take up to its share of the width without being
            // stretched to fill it.
            Column(Modifier.weight(1f, fill = false)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The name is limited to one line and ends with an ellipsis when it is too
                    // long.
                    Label(
                        withFlag(c.name, path),
                        Type.md.copy(color = ink, fontWeight = FontWeight.SemiBold),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The live marker appears only on the row whose channel is playing.
                    if (playing) { spacer(width = 8.dp); LiveBadge() }
                    if (badge.isNotEmpty()) {
                        spacer(width = 8.dp)
                        // chip is true for any badge text other than the five quality names. For
                        // example, "HD" is drawn in cyan and clipped, while an unlisted text falls
                        // to textMuted and may end in an ellipsis.
                        val chip = badge !in setOf("4K", "8K", "HDR", "FHD", "HD")
                        Label(
                            badge,
                            Type.xs.copy(
                                color = when (badge) {
                                    "4K" -> Pal.accent; "8K" -> Pal.red; "HDR" -> Pal.orangeSoft
                                    "FHD" -> Pal.blueSoft; "HD" -> Pal.cyan; else -> Pal.textMuted
                                },
                                fontSize = 10.sp,
                                fontWeight = FontWeight.ExtraBold,
                            ),
                            modifier = Modifier
                                .clip(RoundedCornerShape(7.dp))
                                .background(Pal.white.copy(alpha = 0.12f))
                                .padding(horizontal = 7.dp, vertical = 2.dp),
                            maxLines = 1,
                            overflow = if (chip) TextOverflow.Ellipsis else TextOverflow.Clip,
                        )
                    }
                }
                // Guide line: current programme and, when known, the next one.
                if (!Copyright.isEnabled() && !daysPill && now != null) {
                    val next2 = next
                    // Only catchupDays values of 2 or 4 add the day to the times; any other value,
                    // including null, shows the time alone.
                    val showDate = catchupDays == 2 || catchupDays == 4
                    Label(
                        buildString {
                            // The text reads "Now · <start>  <title>". When a next programme
                            // exists it is followed by "  (Next · <start>  <title>)", and both
                            // start times are formatted the same way.
                            append("Now · ").append(clock(now.start, minute = minute, day = showDate)).append("  ").append(now.title)
                            next2?.let { append("  (Next · ").append(clock(it.start, minute = minute, day = showDate)).append("  ").append(it.title).append(")") }
                        },
                        Type.xs.copy(fontWeight = FontWeight.Normal),
                        color = if (highlighted) lt.copy(alpha = 0.9f) else Pal.boxBorder,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            // The weighted spacer sits between the text column and the heart.
            spacer(weight = 1f)
            // The heart calls onFav through its own clickable area, apart from the row's click. It
            // shows filled in red when fav is true and as a faint outline otherwise.
            Box(Modifier.clickable(onClick = onFav).padding(9.dp), contentAlignment = Alignment.Center) {
                Icon(
                    if (fav) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder,
                    contentDescription = null,
                    tint = if (fav) Pal.red else Pal.textFaint,
                    modifier = Modifier.size(17.dp),
                )
            }
        }
    }
}
