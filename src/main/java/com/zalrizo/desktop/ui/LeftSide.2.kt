/*
 * Builds the fixed-width left navigation column: logo, a search field, the main tab items, a
 * Library section, bottom items and a settings row. LeftMenu keeps no state of its own; the caller
 * passes the current tab and an onTab callback. Each item compares its own tab with the current
 * one to pick its highlight, and calls onTab with that tab when pressed. SideItem draws one row,
 * taking its label from a local map and its icon from IMAGES with a fallback. The settings row
 * writes to the session instead of changing the tab.
 */
package com.zalrizo.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.Image
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.res.painterResource

import com.zalrizo.desktop.Session

/* ══════════════════ LEFT MENU ══════════════════ */

private val BOTTOM_ITEMS = listOf(Tab.News to "news")

/**
 * Children stack top-down in call order, so moving a SideItem call moves its row on screen.
 */
@Composable
fun LeftMenu(session: Session, tab: Tab, onTab: (Tab) -> Unit) {
    Column(
        Modifier.width(264.dp).fillMaxHeight().background(Color(0xFF080A10))
            .padding(start = 18.dp, top = 26.dp, end = 18.dp, bottom = 18.dp),
        verticalArrangement = Arrangement.Top
    ) {
        Image(
            painterResource("img/brand_logo.png"), null,
            Modifier.padding(start = 6.dp).height(30.dp)
        )
        Spacer(Modifier.height(26.dp))

        // Pressable search field; opens the Search tab
        Pressable(onClick = { onTab(Tab.Search) }, modifier = Modifier.fillMaxWidth()) { press ->
            Surface(
                color = BackgroundColor(press),
                shape = RoundedCornerShape(13.dp),
                elevation = OutlineElevation(press),
                modifier = Modifier.fillMaxWidth().height(44.dp)
            ) {
                Row(Modifier.padding(horizontal = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Requires a "search" entry in IMAGES, because the !! throws when the key is
                    // absent.
                    Icon(IMAGES["search"]!!, null, Modifier.size(17.dp), tint = BodyPress(press))
                    Spacer(Modifier.width(10.dp))
                    // The search field has no selected look, even when tab is Tab.Search, because
                    // only press state drives its colours.
                    Text("Find movies, shows…", style = Type.sm.copy(color = BodyPress(press)))
                }
            }
        }
        Spacer(Modifier.height(20.dp))

        // Each row's highlight comes from comparing its tab with tab, so exactly the row matching
        // the current tab is drawn as selected.
        SideItem(Tab.Home, "home", tab == Tab.Home) { onTab(Tab.Home) }
        SideItem(Tab.Live, "tv", tab == Tab.Live) { onTab(Tab.Live) }
        SideItem(Tab.Movies, "movies", tab == Tab.Movies) { onTab(Tab.Movies) }
        SideItem(Tab.Series, "series", tab == Tab.Series) { onTab(Tab.Series) }

        Label(tr("Library"), Type.sm.copy(color = Pal.ink4, fontSize = 13.sp, fontWeight = FontWeight.SemiBold),
            Modifier.padding(start = 12.dp, top = 22.dp, bottom = 8.dp))
        SideItem(Tab.Favourites, "star", tab == Tab.Favourites) { onTab(Tab.Favourites) }

        // Because the column fills the full height, this weighted spacer takes all leftover height
        // and pins everything below it to the bottom edge.
        Spacer(Modifier.weight(1f))

        // Each pair is destructured into a tab and an IMAGES key. Adding a pair to BOTTOM_ITEMS
        // adds a bottom row with no other change.
        BOTTOM_ITEMS.forEach { (t, s) -> SideItem(t, s, tab == t) { onTab(t) } }

        Box(Modifier.fillMaxWidth().padding(vertical = 12.dp).height(1.dp)
            .background(Color(0x12FFFFFF)))
        // Pressing this row only sets session.pickingProfile to true and never calls onTab, so the
        // selected tab stays the same.
        Pressable(onClick = { session.pickingProfile = true }, modifier = Modifier.fillMaxWidth()) { press ->
            Row(
                Modifier.fillMaxWidth().padding(vertical = 7.dp, horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Image(IMAGES["settings"]!!, null, Modifier.size(24.dp))
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Text("Settings", style = Type.sm.copy(color = Color.White, fontWeight = FontWeight.Bold), maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // A blank lastUser, such as "" or "   ", fails isNotBlank, so takeIf gives
                    // null and "Premium plan" is shown.
                    Text(session.lastUser.takeIf { it.isNotBlank() } ?: "Premium plan",
                        style = Type.xs.copy(color = Pal.ink4), maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
}

@Composable
private fun SideItem(t: Tab, icon: String, on: Boolean, onClick: () -> Unit) {
    val labels = mapOf(
        Tab.Home to "Home", Tab.News to "News", Tab.Live to "Live TV",
        Tab.Movies to "Movies", Tab.Series to "Series", Tab.Favourites to "Favourites", Tab.Search to "Search"
    )
    Pressable(onClick = onClick, modifier = Modifier.fillMaxWidth()) { press ->
        Surface(
            color = if (on) Pal.accent.copy(alpha = 0.18f) else BackgroundColor(press),
            shape = RoundedCornerShape(13.dp),
            modifier = Modifier.fillMaxWidth().height(46.dp)
        ) {
            Row(Modifier.padding(horizontal = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                // A selected row ignores press state for its tint and background, so pressing it
                // causes no visual change.
                val tint = if (on) Pal.ink else BodyPress(press)
                // An icon key missing from IMAGES falls back to the "home" image, and that
                // fallback itself must exist or !! throws.
                Icon(IMAGES[icon] ?: IMAGES["home"]!!, null, Modifier.size(19.dp), tint = tint)
                Spacer(Modifier.width(12.dp))
                Label(labels[t] ?: "", Type.sm.copy(
                    color = if (on) Pal.ink else BodyPress(press),
                    fontWeight = if (on) FontWeight.Bold else FontWeight.SemiBold))
            }
        }
    }
}
