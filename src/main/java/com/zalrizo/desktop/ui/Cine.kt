/*
 * Builds the cards, rows, buttons, hero and hover pop-out of a browse screen in Compose, plus
 * helpers that turn items and saved progress into play routes. Most buttons wrap a private content
 * composable in Pressable, which hands it a Press whose hovered, lit and focused flags drive
 * colours, rings and scale. A card records its root-space bounds and the time of the last pointer
 * move, waits for the pointer to rest, then sets the shared HoverCard target; HoverCardHost draws
 * that target as a larger pop-out. PreviewVideo in the pop-out and the hero claims the shared
 * Previews player with an owner object and shows frames only while that owner holds it.
 */
package com.zalrizo.desktop.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalrizo.desktop.Route
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.data.Art
import com.zalrizo.desktop.data.BItem
import com.zalrizo.desktop.data.Channel
import com.zalrizo.desktop.data.Cred
import com.zalrizo.desktop.data.Episode
import com.zalrizo.desktop.data.Progress
import com.zalrizo.desktop.data.VodApi
import com.zalrizo.desktop.data.channelTitle
import com.zalrizo.desktop.data.episodeUrl
import com.zalrizo.desktop.data.isAdult
import com.zalrizo.desktop.data.movieUrl
import com.zalrizo.desktop.data.qualityOf
import com.zalrizo.desktop.play.Player
import com.zalrizo.desktop.play.PreviewPlayer
import com.zalrizo.desktop.play.Previews
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Border that is drawn only when [show] is true. */
fun Modifier.ring(show: Boolean, width: Dp, color: Color, shape: Shape) =
    if (show) this.border(width, color, shape) else this

/** Play button. */
@Composable
fun CjPlay(text: String, height: Dp = 52.dp, onClick: () -> Unit) =
    Pressable(onClick = onClick) { CjPlayItem(height, text, it) }

/** Split play button: a play target and an info target separated by a thin divider.
 *  The wrapper's background and border live here. */
@Composable
fun CjSplit(mine: Boolean, onMine: () -> Unit, onInfo: () -> Unit) =
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .height(52.dp)
            .background(Color(0xFF1D1D21), RoundedCornerShape(50))
            .border(1.dp, Cj.line, RoundedCornerShape(50)),
    ) {
        // The play/my-list target gets its check or plus icon from the default parameter of
        // CjSplitItem, chosen by mine; the Press from Pressable only changes the fill and focus
        // ring.
        Pressable(onClick = onMine) { CjSplitItem(mine, it) }
        // A 1×24dp translucent white divider between the two targets; the pill's own background
        // and border come from the Row above.
        Box(Modifier.width(1.dp).height(24.dp).background(Color(0x40FFFFFF)))
        // The info target reuses CjSplitItem with an explicit "info" icon, so it gets the same
        // height, lit fill and focus ring as the play target.
        Pressable(onClick = onInfo) { cjSplitInfoContent(it) }
    }

/** Circular icon button. */
@Composable
fun CjCircle(icon: String, size: Dp = 46.dp, active: Boolean = false, onClick: () -> Unit) =
    Pressable(onClick = onClick) { cjCircleContent(size, active, icon, it) }

/** Dropdown trigger pill. */
@Composable
fun CjDropPill(
    text: String,
    set: Boolean = false,
    minWidth: Dp = 0.dp,
    icon: String? = null,
    open: Boolean = false,
    onClick: () -> Unit,
) =
    Pressable(onClick = onClick) { cjDropPillContent(minWidth, open, set, icon, text, it) }

/** "View all" link button. */
@Composable
fun CjViewAll(onClick: () -> Unit) =
    Pressable(onClick = onClick) { cjViewAllContent(it) }

/**
 * The link text is white while the press is lit and Cj.t60 otherwise.
 */
@Composable
private fun cjViewAllContent(p: Press) =
    Label(tr("View all"), CjType.small.copy(color = if (p.lit) Color.White else Cj.t60, fontWeight = FontWeight.Bold))

/**
 * mine is passed as false but has no effect here, because it only picks the default icon and the
 * icon is given explicitly.
 */
@Composable
private fun cjSplitInfoContent(p: Press) = CjSplitItem(false, p, "info")


// ─────────────────────────────────────────────────────────────────────────────
// CjRow — label + hover arrows + drag-to-scroll
// ─────────────────────────────────────────────────────────────────────────────

@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun <T> CjRow(
    title: String,
    items: List<T>,
    onViewAll: (() -> Unit)? = null,
    header: (@Composable () -> Unit)? = null,
    bottom: Dp = 36.dp,
    item: @Composable (index: Int, item: T) -> Unit,
) {
    // The early return means an empty list draws nothing at all, not even the label row or the
    // view-all link.
    if (items.isEmpty()) return
    // One list state is shared by the LazyRow, its drag scrolling and both arrows, so all three
    // see the same scroll position.
    val scroll = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // Set by Enter and Exit on the whole column, so the arrows show while the pointer is anywhere
    // over the label or the cards.
    var hovered by remember { mutableStateOf(false) }

    Column(
        Modifier.fillMaxWidth().padding(top = 10.dp)
            .onPointerEvent(PointerEventType.Enter) { hovered = true }
            .onPointerEvent(PointerEventType.Exit) { hovered = false },
    ) {
        // Label row
        Row(Modifier.fillMaxWidth().padding(horizontal = Cj.pad),
            verticalAlignment = Alignment.CenterVertically) {
            // The weight pushes the view-all link to the row's end; a supplied header replaces the
            // plain title label.
            Box(Modifier.weight(1f)) {
                header?.invoke() ?: Label(title, CjType.row)
            }
            if (onViewAll != null) CjViewAll(onViewAll)
        }
        // Scroller
        Box(Modifier.fillMaxWidth()) {
            LazyRow(
                state = scroll,
                contentPadding = PaddingValues(start = Cj.pad, top = 16.dp, end = Cj.pad, bottom = bottom),
                horizontalArrangement = Arrangement.spacedBy(Cj.gap),
                modifier = Modifier.dragScroll(scroll, false),
            ) {
                // Items have no keys, so they are matched by position; the index is passed on so
                // callers such as the top-10 row can draw a rank.
                itemsIndexed(items) { i, _ -> item(i, items[i]) }
            }

            // derivedStateOf makes these reads recompose only when the boolean flips, not on every
            // scroll offset change.
            val canBack by remember { derivedStateOf { scroll.canScrollBackward } }
            val canFwd  by remember { derivedStateOf { scroll.canScrollForward } }

            // The bottom padding of bottom − 16dp centres the arrow on the cards rather than on
            // the padded row: with 16dp top padding and a card of height H, the centre lands at 16
            // + H/2, e.g. bottom 36dp gives 20dp of padding.
            RowArrow("chevron_left",  hovered && canBack, Modifier.align(Alignment.CenterStart)
                .padding(start = 12.dp, bottom = bottom - 16.dp),
                onClick = { scope.launch { scrollPageBack(scroll) } })
            RowArrow("chevron_right", hovered && canFwd, Modifier.align(Alignment.CenterEnd)
                .padding(end = 12.dp, bottom = bottom - 16.dp),
                onClick = { scope.launch { scrollPageForward(scroll) } })
        }
    }
}


/**
 * Draws the pop-out for HoverCard.target when there is one; it places the box by the card's
 * root-space bounds, so it lines up with the card when this full-size box starts at the root's
 * origin.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun HoverCardHost(session: Session) {
    val t = HoverCard.target
    if (t != null) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            val density = LocalDensity.current
            // The pop-out is 16% wider than the card it covers, e.g. a 300dp card gives a 348dp
            // pop-out.
            val popW = with(density) { t.bounds.width.toDp() } * 1.16f
            val popWPx = with(density) { popW.toPx() }
            // The height keeps 16:9, so 348dp wide becomes about 195.75dp tall (computed in pixels
            // here).
            val popHPx = popWPx * 9f / 16f
            val maxW = constraints.maxWidth.toFloat()
            val maxH = constraints.maxHeight.toFloat()
            // Centres the pop-out on the card, then clamps it inside the box; coerceAtLeast(0)
            // keeps the range valid when the pop-out is wider than the box. Example: card centre
            // at 100px with a 400px pop-out gives −100, clamped to 0.
            val x = (t.bounds.center.x - popWPx / 2f).coerceIn(0f, (maxW - popWPx).coerceAtLeast(0f))
            val y = (t.bounds.center.y - popHPx / 2f).coerceIn(0f, (maxH - popHPx).coerceAtLeast(0f))
            // Horizontal tolerance in pixels beyond the card's left and right edges before a move
            // closes the pop-out.
            val slack = with(density) { 12.dp.toPx() }
            // Keyed on the target, so each new target gets a fresh Animatable at 0 and replays the
            // appear animation.
            val appear = remember(t) { Animatable(0f) }
            LaunchedEffect(t) { animateHoverCardAppear(appear) }
            Box(
                Modifier
                    .absoluteOffset { IntOffset(x.toInt(), y.toInt()) }
                    .graphicsLayer {
                        // Scale grows from 0.92 to 1 while alpha goes from 0 to 1, both following
                        // the same animated value.
                        val k = 0.92f + 0.08f * appear.value
                        scaleX = k
                        scaleY = k
                        alpha = appear.value
                    }
                    .onPointerEvent(PointerEventType.Enter) { HoverCard.overPop = true }
                    .onPointerEvent(PointerEventType.Exit) { HoverCard.overPop = false }
                    .onPointerEvent(PointerEventType.Move) { e ->
                        val change = e.changes.firstOrNull()
                        // The change position is local to the pop-out; adding x and y puts it in
                        // the same root space as t.bounds.
                        if (change != null) {
                            val at = change.position
                            val rx = x + at.x
                            val ry = y + at.y
                            // Pointer moved sideways out of the card's row, beyond the slack: close the pop-up.
                            if (ry in t.bounds.top..t.bounds.bottom &&
                                (rx < t.bounds.left - slack || rx > t.bounds.right + slack)
                            ) {
                                // Only sideways exits within the card's vertical band close the
                                // pop-out here; moving above or below the card does not trigger
                                // this branch.
                                HoverCard.hide()
                            }
                        }
                    }
            ) {
                HoverBody(session, t, popW)
            }
        }
    }
}

/**
 * Fills the pop-out with the card art and a preview video; a click hides the pop-out before
 * opening the show or movie page.
 */
@Composable
private fun HoverBody(session: Session, t: HoverTarget, width: Dp) {
    val item = t.item
    // A fresh object that identifies this body to the shared preview player for as long as the
    // body stays composed.
    val owner = remember { Any() }
    Pressable({ HoverCard.hide(); session.open(if (t.series) Route.Show(item.id) else Route.Movie(item.id)) }) { _ ->
        Box(Modifier.size(width, width * 9f / 16f)) {
            // The art keeps its title at size 22, and the preview is layered over it at the same
            // size, so the video fades in on top of the art.
            CardArt(item, t.series, width, width * 9f / 16f, titleSize = 22)
            PreviewVideo(session, owner, item, t.series, Modifier.matchParentSize(), 1000L)
        }
    }
}


/** Постер рядом с заголовком; под заголовком год и рейтинг, если они есть. */
@Composable
private fun PosterTile(
    item: BItem,
    width: androidx.compose.ui.unit.Dp,
    height: androidx.compose.ui.unit.Dp,
    titleSize: Int,
) {
    // Fallback card when no wide art exists: a dark gradient, a poster on the left and the title
    // with year and rating at the bottom right.
    Row(
        modifier =
            Modifier
                .size(width, height)
                .background(
                    Brush.linearGradient(
                        listOf(Color(0xFF26262B), Color(0xFF111114)),
                    ),
                ),
        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top,
    ) {
        // With a blank image there is no poster and the text column takes the whole width.
        if (item.image.isNotBlank()) {
            // The poster is 2:3, e.g. a 169dp tall tile gives a poster about 112.7dp wide.
            val pw = height * 0.667f
            Picture(
                item.image,
                pw,
                height,
                modifier = Modifier.size(pw, height),
            )
        }
        Column(
            modifier =
                Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .padding(12.dp),
            verticalArrangement = Arrangement.Bottom,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                item.title,
                style =
                    CjType.cardTitle
                        .copy(
                            fontSize = titleSize.sp,
                            lineHeight = (titleSize * 1.12f).sp,
                        ).withDirectionOf(item.title),
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
            // Year is kept only when above 0 and rating only in (0, 10], formatted with one
            // decimal in the default locale and joined by two spaces, e.g. year 2019 and rating
            // 8.0 give "2019  ★ 8.0".
            val meta =
                listOfNotNull(
                    item.year.takeIf { it > 0 }?.toString(),
                    item.rating.takeIf { it > 0f && it <= 10f }?.let { "★ %.1f".format(it) },
                ).joinToString("  ")
            // With neither value there is no spacer and no label, so the title alone sits at the
            // bottom.
            if (meta.isNotEmpty()) {
                Spacer(Modifier.height(4.dp))
                Label(
                    meta,
                    style = CjType.small.copy(color = Cj.t60),
                )
            }
        }
    }
}


/**
 * Draws one 16:9 card with press effects, badge, optional progress bar and a right-click menu, and
 * feeds the hover pop-out through cjCardPressContent.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun CjCard(session: Session, item: BItem, series: Boolean, width: Dp = Cj.cardW, badge: Badge = Badge.None, progress: Float = -1f, onClick: (() -> Unit)? = null) {
    // The card's height follows from its width at a 16:9 aspect ratio.
    val h = width * 9f / 16f
    // Per-card menu state, reset when the item or its kind changes.
    val id = item.id
    // Keyed on id and series so a recycled card does not keep a menu open for a different item.
    val menu = remember(id, series) { mutableStateOf(false) }
    // Plain arrays, not state: writing them on every layout or move does not recompose, and code
    // running later reads the latest value.
    val where = remember { arrayOfNulls<LayoutCoordinates>(1) }
    val moved = remember { longArrayOf(0L) }
    // Without an explicit handler the card opens the show or movie page.
    val open: () -> Unit = onClick ?: remember(session, series, item) {
        { session.open(if (series) Route.Show(item.id) else Route.Movie(item.id)) }
    }
    // Stores the card's coordinates on each layout, the time of each pointer move in milliseconds,
    // and opens the menu when a press has the secondary button down.
    var b = Modifier.onGloballyPositioned { where[0] = it }.onPointerEvent(PointerEventType.Move) { moved[0] = System.currentTimeMillis() }.onPointerEvent(PointerEventType.Press) { if (it.buttons.isSecondaryPressed) menu.value = true }
    // TopStart alignment anchors the dropdown menu at the card's top-left corner.
    Box(b, contentAlignment = Alignment.TopStart) {
        // The context menu is drawn inside the card's own box while it is open.
        if (menu.value) PosterMenu(session, item, series, { menu.value = false })
        // The press content gets the same arrays and menu state, so it can time the pop-out and
        // close the menu when hover ends.
        Pressable(onClick = open) { press -> press.cjCardPressContent(item, series, width, h, badge, progress, moved, where, menu, session) }
    }
}


/** Título seguido de uma fileira horizontal rolável de tiles; nada é desenhado se a lista estiver vazia. */
@Composable
internal fun CjTiles(title: String, tiles: List<Tile>, onPick: (Tile) -> Unit) {
    // An empty list returns before any layout, so neither the title nor the row appears.
    if (tiles.isEmpty()) return
    Column(modifier = Modifier.fillMaxWidth().padding(top = 10.dp), verticalArrangement = Arrangement.Top) {
        Label(title, CjType.row, Modifier.padding(horizontal = Cj.pad))
        val listState = rememberLazyListState()
        // Uses a fixed 24dp spacing and 30dp bottom padding rather than the card row's Cj.gap and
        // configurable bottom.
        LazyRow(
            modifier = Modifier.dragScroll(listState, false),
            state = listState,
            contentPadding = PaddingValues(start = Cj.pad, top = 16.dp, end = Cj.pad, bottom = 30.dp),
            horizontalArrangement = Arrangement.spacedBy(24.dp),
        ) {
            // Tiles have no keys, so they are matched by position; picking one passes the tile
            // itself to onPick.
            items(tiles) { t ->
                Pressable({ onPick(t) }) { TileFace(it, t) }
            }
        }
    }
}


/** Empty-state card: round icon, title, centered text and an optional action pill. */
@Composable
fun CjEmpty(icon: String, title: String, text: String, modifier: Modifier = Modifier, action: String? = null, onAction: () -> Unit = {}) {
    // A rounded translucent panel that fills the given width and stacks its content centred.
    Column(
        modifier.fillMaxWidth()
            .background(Color(0x99141414), RoundedCornerShape(20.dp))
            .border(1.dp, Color(0x14FFFFFF), RoundedCornerShape(20.dp))
            .padding(horizontal = 48.dp, vertical = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(Modifier.size(52.dp).background(Cj.s2, CircleShape), contentAlignment = Alignment.Center) {
            Icon(icon, 22.dp, Cj.t80)
        }
        Spacer(Modifier.height(14.dp))
        Label(title, Type.md.copy(fontSize = 17.sp))
        Spacer(Modifier.height(6.dp))
        // The body text is capped at 440dp wide and three lines.
        Label(text, CjType.body.copy(color = Cj.t50, textAlign = TextAlign.Center), Modifier.widthIn(max = 440.dp), lines = 3)
        // The action pill and its spacer appear only when action is non-null; onAction defaults to
        // doing nothing.
        if (action != null) { Spacer(Modifier.height(14.dp)); Pill(action, onClick = onAction) }
    }
}


// Loading placeholder: a title bar followed by a row of six card-shaped boxes.
@Composable
fun SkelRow() {
    // The bars use the default card size of CjCard (Cj.cardW wide, 9/16 of that tall) and its
    // Cj.gap spacing.
    Column(
        Modifier.fillMaxWidth().padding(top = 28.dp, bottom = 40.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Box(
            Modifier
                .padding(start = Cj.pad)
                .size(220.dp, 20.dp)
                .background(Cj.s1, RoundedCornerShape(6.dp))
        )
        Spacer(Modifier.height(16.dp))
        Row(
            Modifier.padding(start = Cj.pad),
            horizontalArrangement = Arrangement.spacedBy(Cj.gap),
            verticalAlignment = Alignment.Top
        ) {
            // Six card-sized boxes at Cj.cardW × Cj.cardW·9/16.
            repeat(6) {
                Box(
                    Modifier.size(Cj.cardW, Cj.cardW * 9f / 16f)
                        .background(Cj.s1, RoundedCornerShape(8.dp))
                )
            }
        }
    }
}
@Composable
fun BackToTop(show: Boolean, modifier: Modifier, onClick: () -> Unit) {
    // Fades in and out over 300ms; once faded out the content leaves composition and cannot be
    // clicked.
    AnimatedVisibility(show, modifier, enter = fadeIn(tween(300)), exit = fadeOut(tween(300))) {
        // Clipping before clickable keeps the click indication inside the circle.
        Row(
            Modifier.clip(CircleShape)
                .background(Cj.bg.copy(alpha = 0.85f))
                .border(1.2.dp, Color.White.copy(alpha = 0.5f), CircleShape)
                .clickable(onClick = onClick)
                .padding(horizontal = 14.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) { Text("↑ NUBIRI", color = Cj.t90, fontSize = 11.sp, fontWeight = FontWeight.Bold) }
    }
}


/** MetaLine renders the film meta line: year · quality · Series · rating. */
@Composable
fun MetaLine(item: BItem, series: Boolean, size: Int = 14) {
    Row(horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.CenterVertically) {
        // The year shows only when it lies in 1900..2100, a narrower check than PosterTile's year
        // > 0.
        if (item.year in 1900..2100) { Label(item.year.toString(), Type.md.copy(color = Pal.ink2, fontSize = size.sp, fontWeight = FontWeight.SemiBold)) }
        // Quality is taken from item.name rather than title; when qualityOf finds none the badge
        // reads "HD".
        val q = qualityOf(item.name).ifEmpty { "HD" }
        Label(q, Type.xs.copy(color = Pal.ink2, fontSize = 11.sp, fontWeight = FontWeight.Bold),
            Modifier.border(1.dp, Color(0x99C3C9DA), RoundedCornerShape(3.dp)).padding(horizontal = 6.dp, vertical = 1.dp))
        if (series) Label("Series", Type.md.copy(color = Pal.ink2, fontSize = size.sp, fontWeight = FontWeight.SemiBold))
        // The rating shows only in (0, 10], with one decimal, in amber.
        if (item.rating > 0 && item.rating <= 10) Label("★ %.1f".format(item.rating), Type.md.copy(color = Pal.amber, fontSize = size.sp))
    }
}

/** Opens the player on movie [id] from its start. */
fun playMovie(session: Session, id: Int, title: String, image: String, ext: String) =
    session.open(Route.Play("m$id", "movie", "$id", title, image, ext))

/** Opens the player on a saved position [p], from where it stopped. */
fun resume(session: Session, p: Progress) =
    session.open(Route.Play(p.key, p.kind, p.id, p.title, p.image, p.ext, resumeMs = p.pos, showId = p.showId))

/** The route that plays episode [e] of show [showId] from season [season]. */
fun episodeRoute(session: Session, showId: Int, showName: String, season: String, e: Episode, image: String): Route.Play =
    Route.Play("e${e.id}", "episode", e.id, "$showName · S$season E${e.num} · ${e.title}", e.image.ifEmpty { image }, e.ext, showId = showId)

/** Plays a movie directly, or resumes / opens a series depending on saved progress. */
fun playItem(session: Session, item: BItem, series: Boolean) {
    if (!series) {
        // The movie's extension comes from the loaded movie list; a missing entry or empty
        // extension falls back to "mp4". The route key "m" + id is the same string previewSource
        // and PosterMenuItems pass to progressOf.
        playMovie(session, item.id, item.title, item.image, session.movies?.byId(item.id)?.ext?.ifEmpty { null } ?: "mp4")
        return
    }
    // For series, the first progress entry with a matching showId wins, so the order of
    // session.progress decides which episode resumes; with none, the show page opens.
    val r = session.progress.firstOrNull { it.showId == item.id }
    if (r != null) resume(session, r) else session.open(Route.Show(item.id))
}


// Picks a stream URL and a start position (ms) for a preview of a movie or series.
private suspend fun previewSource(session: Session, c: Cred, item: BItem, series: Boolean): Pair<String, Long>? {
    // Movie branch: the stream URL uses the listed extension or "mp4"; the start time comes from
    // saved progress or the known duration.
    if (!series) {
        val ext = session.movies?.byId(item.id)?.ext?.ifEmpty { null } ?: "mp4"
        val p = session.progressOf("m${item.id}")
        // Duration comes from the cached movie info, parsed by durationMs; unknown means 0.
        val dur = session.movieInfos[item.id]?.duration?.let(::durationMs) ?: 0L
        // Resume the saved position unless it is near the start or the end; otherwise jump ~12% in.
        val start = if (p != null && p.pos > 60_000L && (p.dur == 0L || p.dur - p.pos > 300_000L)) p.pos
            else if (dur > 0L) (dur * 0.12).toLong().coerceAtLeast(20_000L) else 480_000L
        return c.movieUrl(item.id, ext) to start
    }
    // Series with saved progress preview that episode from its saved position, but never earlier
    // than 60 s, e.g. 20,000 becomes 60,000.
    val last = session.progress.firstOrNull { it.showId == item.id }
    if (last != null) return c.episodeUrl(last.id, last.ext) to last.pos.coerceAtLeast(60_000L)
    // The cached show info is used first; otherwise it is fetched on the IO dispatcher, any
    // failure becomes null, and a success is stored in the cache.
    val info = session.showInfos[item.id] ?: runCatching {
        withContext(Dispatchers.IO) { VodApi.showInfo(c, item.id) }
    }.getOrNull()?.also { session.showInfos[item.id] = it }
    // Takes the first episode of the first season; missing info, no seasons or an empty season
    // means no preview.
    val e = info?.seasons?.firstOrNull()?.second?.firstOrNull() ?: return null
    // A new series starts its preview 3 minutes into the first episode.
    return c.episodeUrl(e.id, e.ext) to 180_000L
}

// Parses "h:m:s", "m:s" or a single number; a lone number above 400 counts as seconds, otherwise minutes.
fun durationMs(d: String): Long {
    // Non-digits are stripped from each part, and parts left with no digits are dropped, which
    // lowers the part count; an empty string therefore yields no parts and 0.
    val p = d.trim().split(":").mapNotNull { it.trim().filter(Char::isDigit).toLongOrNull() }
    return when (p.size) {
        // Examples: "95" is 95 ≤ 400, so 95 minutes = 5,700,000; "5400" is above 400, so 5400
        // seconds = 5,400,000.
        1 -> if (p[0] > 400L) p[0] * 1000 else p[0] * 60000
        2 -> (p[0] * 60 + p[1]) * 1000
        // Example: "1:32:10" gives (3600 + 1920 + 10) × 1000 = 5,530,000.
        3 -> (p[0] * 3600 + p[1] * 60 + p[2]) * 1000
        else -> 0L
    }
}


/** Pill-shaped contents of the play button and the split toggle, drawn for the given press state. */
@Composable
private fun CjPlayItem(height: Dp, text: String, p: Press) {
    // The fill turns white on hover (otherwise Cj.btn), a 3dp red ring marks focus, and the icon
    // and text stay black.
    Row(
        Modifier.height(height)
            .background(if (p.hovered) Color.White else Cj.btn, RoundedCornerShape(50))
            .ring(p.focused, 3.dp, Pal.red, RoundedCornerShape(50)).padding(horizontal = 24.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon("play_fill", 20.dp, Color.Black)
        Spacer(Modifier.width(8.dp)); Label(text, Type.md.copy(color = Color.Black, fontSize = 16.sp, fontWeight = FontWeight.Bold))
    }
}
@Composable
private fun CjSplitItem(mine: Boolean, p: Press, icon: String = if (mine) "check" else "plus") {
    // When not lit the fill is transparent so the CjSplit wrapper's background shows through;
    // focus adds a 2dp white ring.
    Box(
        Modifier.height(52.dp)
            .background(if (p.lit) Color(0xFF2A2A2F) else Color.Transparent, RoundedCornerShape(50))
            .ring(p.focused, 2.dp, Color.White, RoundedCornerShape(50)).padding(horizontal = 20.dp),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, 24.dp)
    }
}


// Round icon button; the icon is drawn at 45% of the diameter.
@Composable
private fun cjCircleContent(diameter: Dp, active: Boolean, icon: String, p: Press) {
    // active overrides the lit colour with a white fill and a black icon; for the default 46dp
    // diameter the icon is 20.7dp.
    run {
        Box(
            Modifier
                .size(diameter)
                .background(if (active) Color.White else if (p.lit) Color(0xFF2A2A2F) else Color(0xFF1D1D21), CircleShape)
                .border(1.dp, if (p.focused) Color.White else Cj.line, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, diameter * 0.45f, if (active) Color.Black else Color.White)
        }
    }
}

// Filter-row dropdown pill with chevron; width is the minimum width.
@Composable
private fun cjDropPillContent(
    width: Dp,
    open: Boolean,
    set: Boolean,
    icon: String?,
    text: String,
    p: Press,
) {
    // The fill darkens while lit or open; the border goes white on focus, semi-white when set,
    // open or hovered, and Cj.line otherwise, in that order of priority.
    run {
        Row(
            Modifier
                .height(38.dp)
                .widthIn(min = width)
                .background(if (p.lit || open) Cj.s2 else Cj.s1, RoundedCornerShape(50))
                .border(1.dp, when {
                    p.focused -> Color.White
                    set || open || p.hovered -> Color(0x59FFFFFF)
                    else -> Cj.line
                }, RoundedCornerShape(50))
                .padding(horizontal = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (icon != null) {
                Icon(icon, 16.dp, Cj.t80)
                Spacer(Modifier.width(8.dp))
            }
            // The text turns white once a value is set and is capped at 220dp wide.
            Label(text, Type.md.copy(
                color = if (set) Color.White else Cj.t80,
                fontWeight = FontWeight.SemiBold,
            ), Modifier.widthIn(max = 220.dp))
            // Only the exact icon name "shuffle" drops the chevron; every other pill, with or
            // without an icon, shows one.
            if (icon != "shuffle") {
                Spacer(Modifier.width(8.dp))
                Icon("chevron_down", 16.dp, Cj.t60)
            }
        }
    }
}


/** Card body for one press state: hover and lit effects, scaled art, badge and progress bar. */
@Composable
fun Press.cjCardPressContent(
    item: BItem, series: Boolean, width: Dp, height: Dp,
    badge: Badge, progress: Float,
    moved: LongArray, where: Array<LayoutCoordinates?>, menu: MutableState<Boolean>, session: Session,
) {
    // Keyed on hovered, so this runs on each hover change and acts only when hover ends.
    LaunchedEffect(hovered) {
        // Pointer left the card: forget the last move and close its menu.
        if (!hovered) {
            // Resetting the move time to 0 means a later lit with no new move passes the 600ms
            // wait at once.
            moved[0] = 0L
            menu.value = false
        }
    }
    // The preview starts each time lit turns true, and nothing happens when it turns false. The
    // pop-out waits until the pointer has rested on the card for a moment, so a quick right-click
    // still reaches the card's menu, and it stays away while that menu is open.
    LaunchedEffect(lit) {
        // When lit turns false the key change cancels any running wait, so the pop-out never opens
        // for a card no longer lit.
        if (!lit) return@LaunchedEffect
        // Polls every 100ms until 600ms have passed since the last recorded move, e.g. a move at T
        // and lit at T+50ms opens the pop-out at roughly T+600 to T+700ms.
        while (System.currentTimeMillis() - moved[0] < 600) delay(100)
        if (!menu.value) showHover(item, series, where, width)
    }
    // The card grows to 104% over 300ms while lit.
    val grow by animateFloatAsState(if (lit) 1.04f else 1f, tween(300))
    val elev = if (lit) 16.dp else 6.dp
    val borderW = 2.dp
    val ringC = if (focused) Color.White else Color(0xD9FFFFFF)
    Box(
        Modifier.width(width).scale(grow).shadow(elev, RoundedCornerShape(8.dp)).clip(RoundedCornerShape(8.dp))
            .ring(lit, borderW, ringC, RoundedCornerShape(8.dp)),
    ) {
            // Art is drawn without its title overlay, but titleSize still reaches the PosterTile
            // fallback; it scales with width: 280dp gives 14, 200dp gives 10 raised to 12, 400dp
            // gives 20 capped at 18.
            CardArt(item, series, width, height, showTitle = false, titleSize = (width.value / 300f * 15f).toInt().coerceIn(12, 18))
        when (badge) {
            // Padding before the background insets the red label 8dp from the card's top-left
            // corner.
            Badge.New -> com.zalrizo.desktop.ui.Label(
                if (series) "New episodes" else "New",
                Type.xs.copy(color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold),
                Modifier.padding(8.dp).background(Color(0xFFDF0511), RoundedCornerShape(3.dp))
                    .padding(horizontal = 7.dp, vertical = 2.dp),
            )
            Badge.Top -> Top10Mark(Modifier.align(Alignment.TopEnd).padding(end = 8.dp))
            Badge.None -> Unit
        }
        // A negative progress (the default −1) draws no bar at all.
        if (progress >= 0f) {
            Box(Modifier.align(Alignment.BottomStart).fillMaxWidth().height(3.dp)
                .background(Color(0x4DFFFFFF))) {
                // The red fill is at least 3% wide so any started item shows a sliver, e.g. 0
                // gives 3% and 1.5 gives 100%.
                Box(Modifier.fillMaxWidth(progress.coerceIn(0.03f, 1f)).height(3.dp).background(Pal.red))
            }
        }
    }
}


/** Opens the pop-out card over the card laid out at [where]. */
private fun showHover(item: BItem, series: Boolean, where: Array<LayoutCoordinates?>, width: Dp) {
    // Does nothing if the card has not been laid out yet or its coordinates are no longer
    // attached.
    val at = where[0]?.takeIf { it.isAttached } ?: return
    HoverCard.overCard = item
    // Root-space bounds let HoverCardHost place and size the pop-out over this card.
    HoverCard.show(HoverTarget(item, series, at.boundsInRoot(), width))
}

@Composable // continue-watching card: focus motion + resume progress
fun CjContinue(session: Session, p: Progress, item: BItem?, series: Boolean) {
    // The whole card resumes the saved position when pressed.
    Pressable({ resume(session, p) }) { pr ->
        val grow by androidx.compose.animation.core.animateFloatAsState(if (pr.lit) 1.05f else 1f,
            androidx.compose.animation.core.tween(400))
        Column(Modifier.width(Cj.cardW)) {
            Box(modifier = Modifier.scale(grow).shadow(10.dp, RoundedCornerShape(8.dp))
                .clip(RoundedCornerShape(8.dp)).ring(pr.focused, 2.dp, Color.White, RoundedCornerShape(8.dp))) {
                // Without a catalogue item, the saved progress's own image and title are drawn
                // instead.
                if (item != null) {
                    CardArt(item, series, Cj.cardW, Cj.cardW * 9f / 16f)
                } else {
                    Box(Modifier.size(Cj.cardW, Cj.cardW * 9f / 16f)) {
                        Picture(p.image, Cj.cardW, Cj.cardW * 9f / 16f, Modifier.matchParentSize(),
                            align = Alignment.TopCenter, title = p.title)
                    }
                }
                // centered play badge while the card is lit
                if (pr.lit) {
                    Box(modifier = Modifier.align(Alignment.Center).size(48.dp).background(Color.White, CircleShape),
                        contentAlignment = Alignment.Center) { Icon("play_fill", 22.dp, Color.Black) }
                }
                // red-bar resume progress along the card's bottom, over a translucent white track
                Box(modifier = Modifier.align(Alignment.BottomStart).fillMaxWidth().height(3.dp)
                    .background(Color(0x4DFFFFFF))) {
                    // The fraction is pos over dur, with dur floored at 1ms to avoid dividing by
                    // zero, e.g. 1,800,000 of 3,600,000 gives 0.5; then clamped to 3%..100%.
                    Box(modifier = Modifier.fillMaxWidth((p.pos.toFloat() / p.dur.coerceAtLeast(1L)).coerceIn(0.03f, 1f))
                        .height(3.dp).background(Pal.red))
                }
            }
            Spacer(Modifier.height(9.dp))
            // episodes show the middle " · " segment of the title
            val ep = if (p.kind == "episode") p.title.substringAfter(" · ", "").substringBefore(" · ") else ""
            // Remaining time is floored at one minute, e.g. 10,000ms left still shows as "1 min".
            Label(listOf(ep, trf("%s left", minutes((p.dur - p.pos).coerceAtLeast(60_000L))))
                    .filter { it.isNotBlank() }.joinToString("  ·  "), CjType.small.copy(color = Cj.t60))
        }
    }
}


// This file shows part of the Cine screen's top-level file. The other parts hold its other
// members. This part holds the entry drawn for each item of the top-10 row. The members it uses are:
//
// fun CjCard(session: Session, item: BItem, series: Boolean, f: Dp, badge: Badge?, progress: Float, onClick: (() -> Unit)?)
// fun CjTop10Row(session: Session, title: String, items: List<BItem>, series: Boolean)

// One entry of the top-10 row: the outlined rank number behind a 280dp card.
@Composable
private fun CjTop10Item(session: Session, series: Boolean, i: Int, item: BItem) {
    // 392dp wide leaves 112dp for the rank left of the 280dp card; 158dp fits the card's 280 ×
    // 9/16 = 157.5dp height.
    Box(Modifier.width(280.dp + 112.dp).height(158.dp)) {
        // The rank is drawn before the card so the card covers its right part; it is an outline
        // (5px stroke) with tight negative letter spacing.
        Text(
            (i + 1).toString(),
            Modifier.align(Alignment.BottomStart).offset((-4).dp, 30.dp),
            style = TextStyle(
                color = Color(0xFF6E7894),
                fontSize = 178.sp,
                fontWeight = FontWeight.ExtraBold,
                fontFamily = Jakarta,
                letterSpacing = (-14).sp,
                drawStyle = Stroke(width = 5f)
            )
        )
        Box(Modifier.align(Alignment.BottomEnd)) {
            // The card uses its defaults for badge and progress, so it shows no badge and no
            // progress bar.
            CjCard(session, item, series, 280.dp)
        }
    }
}


// Scrolls a row by roughly one viewport width in the given direction.
internal suspend fun page(state: LazyListState, dir: Int) {
    // Scrolls by max(viewport − 160px, 60% of viewport) in the sign of dir, e.g. 1600px gives
    // 1440px and 300px gives 180px.
    val w = state.layoutInfo.viewportSize.width
    state.animateScrollBy(dir * (w - 160f).coerceAtLeast(w * 0.6f), tween(450))
}

@Composable
private fun RowArrow(icon: String, show: Boolean, modifier: Modifier, onClick: () -> Unit) {
    // Fades the arrow in or out over 300ms as show changes.
    val a by animateFloatAsState(if (show) 1f else 0f, tween(300))
    // Once nearly transparent the arrow is not composed at all, so a hidden arrow cannot be
    // clicked.
    if (a <= 0.01f) return
    Pressable(onClick = onClick, modifier = modifier.alpha(a)) {
        Box(
            Modifier
                .size(38.dp)
                .clip(CircleShape)
                .background(Pal.surface2)
                .border(1.dp, if (it.focused) Pal.white else Pal.line2, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // Focus turns both the ring and the icon white.
            Icon(icon, 15.dp, if (it.focused) Pal.white else Pal.ink3)
        }
    }
}

/**
 * Card artwork: the cached art from [Art] when there is one, otherwise a [PosterTile].
 */
@Composable
fun CardArt(
    item: BItem,
    series: Boolean,
    w: Dp,
    h: Dp,
    showTitle: Boolean = true,
    titleSize: Int = 16,
) {
    // Re-compose when Art populates new artwork.
    val tick = Art.tick
    // Re-runs the lookup whenever Art.tick changes, so art that arrives later replaces the
    // fallback tile.
    val wide = remember(item.id, series, tick) { Art.of(item.id, series) }
    // Keyed only on id and series, so the request is made once per item; leaving composition
    // during the 220ms delay cancels it and no request is sent.
    LaunchedEffect(item.id, series) {
        if (wide == null) {
            // Short delay before requesting art for this card.
            delay(220)
            Art.want(item.id, series)
        }
    }
    Box(
        Modifier
            .size(w, h)
            .background(Pal.surface2),
    ) {
        // Null or blank art falls back to PosterTile.
        if (!wide.isNullOrBlank()) {
            // Pick the image size from the render width.
            val url = Art.sized(wide, if (w > 400.dp) 1280 else 780)
            Picture(
                url,
                w, h,
                Modifier.matchParentSize(),
                // Anchor the crop at the top.
                align = Alignment.TopCenter,
            )

            // The dark gradient starts halfway down so the title, at most two lines, stays
            // readable over the art.
            if (showTitle) {
                Box(
                    Modifier
                    .matchParentSize()
                    .background(
                        Brush.verticalGradient(
                            0.50f to Color.Transparent,
                            1.0f to Color(0xD9000000),
                        ),
                    ),
                )

                Text(
                    item.title,
                    Modifier.align(Alignment.BottomStart).padding(12.dp),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = CjType.cardTitle.copy(
                        fontSize = titleSize.sp,
                        lineHeight = (titleSize * 1.12f).sp,
                    ).withDirectionOf(item.title),
                )
            }
        } else {
            PosterTile(
                item = item,
                width = w,
                height = h,
                titleSize = titleSize,
            )
        }
    }
}

/** The "Top 10" badge: a red flag with stacked label/number. */
@Composable
fun Top10Mark(modifier: Modifier = Modifier, f: androidx.compose.ui.unit.Dp = 26.dp) {
    // Only the bottom corners are rounded; text sizes scale with f, e.g. 26dp gives "TOP" at 7.8sp
    // and "10" at 13.52sp.
    Column(
        modifier
            .width(f)
            .background(Pal.red, RoundedCornerShape(topStart = 0.dp, topEnd = 0.dp, bottomStart = 3.dp, bottomEnd = 3.dp))
            .padding(vertical = 3.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("TOP", style = TextStyle(fontSize = (f.value * 0.30f).sp, fontWeight = FontWeight.ExtraBold, fontFamily = Jakarta, color = Color.White, lineHeight = (f.value * 0.32f).sp))
        Text("10", style = TextStyle(fontSize = (f.value * 0.52f).sp, fontWeight = FontWeight.ExtraBold, fontFamily = Jakarta, color = Color.White, lineHeight = (f.value * 0.54f).sp))
    }
}


@Composable
fun CjTop10Row(session: Session, title: String, items: List<BItem>, series: Boolean) {
    // Passes at most the first ten items, and the index from CjRow becomes the rank drawn as i +
    // 1.
    CjRow(title, items.take(10)) { i, it -> CjTop10Item(session, series, i, it) }
}

@Composable
fun PreviewVideo(
    session: Session, owner: Any, item: BItem, series: Boolean,
    modifier: Modifier, delayMs: Long, active: Boolean = true,
) {
    // With no shared player nothing is drawn and no effects are started.
    val pv = Previews.player ?: return
    // The key distinguishes series and movies with the same id and is compared with the player's
    // current key below.
    val key = (if (series) "s" else "m") + item.id
    val enabled = Previews.enabled

    // Restarts when the owner, active or the enabled setting changes; a restart cancels a pending
    // delay or fetch.
    LaunchedEffect(owner, active, enabled) {
        // When inactive or previews are off, this owner's claim is given up through
        // Previews.leave.
        if (!active || !Previews.enabled) { Previews.leave(owner); return@LaunchedEffect }
        delay(delayMs)
        val c = session.cred ?: return@LaunchedEffect
        // No credentials or no playable source leaves the player untouched.
        val (url, start) = previewSource(session, c, item, series) ?: return@LaunchedEffect
        Previews.want(owner, key, url, start)
    }
    DisposableEffect(owner) { PreviewVideoDisposable(owner) }

    // The shared player belongs to this call only when the same owner instance holds it for this item.
    val mine = Previews.owner === owner && pv.key == key
    // Fades in over 450ms only when this owner holds the player for this key and it is playing
    // with a frame; otherwise it fades out over 700ms.
    val alpha by animateFloatAsState(
        targetValue = if (mine && pv.state == PreviewPlayer.State.Playing && pv.frame != null) 1f else 0f,
        animationSpec = tween(if (mine) 450 else 700),
    )
    // The frame is read from the shared player, so during a fade-out the box shows whatever frame
    // the player currently holds.
    val frame = pv.frame
    // Below 1% alpha, or with no frame, nothing is drawn over the art.
    if (alpha > 0.01f && frame != null) {
        Box(modifier.alpha(alpha).background(Color.Black), contentAlignment = Alignment.TopStart) {
            Image(frame, null, Modifier.matchParentSize(), contentScale = ContentScale.Crop)
            Box(Modifier.matchParentSize().background(
                Brush.verticalGradient(0.55f to Color.Transparent, 1f to Color(0xB3000000))))
        }
    }
}

/** Loading placeholder of the hero. */
@Composable
fun SkelHero() {
    Box(Modifier.fillMaxWidth().height(560.dp).background(Cj.s1))
}

/**
 * The hero of a browse or home page: one slide at a time over its art, with the muted preview
 * once the pointer rests there; slides turn every 9 s while [playing].
 */
@Composable
internal fun CjHero(session: Session, slides: List<Slide>, playing: Boolean) {
    // Keyed on the slide list, so a new list starts again from the first slide.
    var at by remember(slides) { mutableIntStateOf(0) }
    LaunchedEffect(slides, playing) {
        // Turns only while playing with more than one slide, wrapping with modulo; toggling
        // playing restarts the 9 s timer but keeps the index.
        while (playing && slides.size > 1) { delay(9000); at = (at + 1) % slides.size }
    }
    // An empty list or an out-of-range index draws nothing.
    val slide = slides.getOrNull(at) ?: return
    val item = slide.item
    // One owner for the whole hero, shared by every slide's preview.
    val owner = remember { Any() }
    BoxWithConstraints(Modifier.fillMaxWidth().height(560.dp)) {
        // Art spans the measured width, so CardArt asks for the 1280 size once that width exceeds
        // 400dp.
        CardArt(item, slide.series, maxWidth, 560.dp, showTitle = false)
        // The preview waits 2.5 s and stays off while the hero is not playing.
        PreviewVideo(session, owner, item, slide.series, Modifier.matchParentSize(), 2500L, active = playing)
        // A left-to-right fade into the page background keeps the text area on the left readable.
        Box(Modifier.matchParentSize().background(Brush.horizontalGradient(0f to Cj.bg, 0.45f to Color(0x99000000), 0.8f to Color.Transparent)))
        Box(Modifier.matchParentSize().background(Brush.verticalGradient(0.6f to Color.Transparent, 1f to Cj.bg)))
        Column(Modifier.align(Alignment.BottomStart).padding(start = Cj.pad, bottom = 48.dp).width(620.dp)) {
            Label(item.title, CjType.page, lines = 2)
            Spacer(Modifier.height(12.dp))
            MetaLine(item, slide.series)
            Spacer(Modifier.height(22.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                CjPlay("Play") { playItem(session, item, slide.series) }
                // Whether the item is in the matching My List set decides the check or plus icon.
                val mine = item.id in (if (slide.series) session.myShows else session.myMovies)
                CjSplit(mine,
                    onMine = { if (slide.series) session.toggleMyShow(item.id) else session.toggleMyMovie(item.id) },
                    onInfo = { session.open(if (slide.series) Route.Show(item.id) else Route.Movie(item.id)) })
            }
        }
        // One dot per slide; the current one is white.
        Row(Modifier.align(Alignment.BottomEnd).padding(end = Cj.pad, bottom = 56.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Clicking a dot jumps to that slide; the running 9 s delay is not restarted, so the
            // next turn can come sooner.
            slides.indices.forEach { i ->
                Box(Modifier.size(8.dp).clip(CircleShape).background(if (i == at) Color.White else Cj.t40).clickable { at = i })
            }
        }
    }
}

@Composable
fun PosterMenu(session: Session, item: BItem, series: Boolean, onClose: () -> Unit) {
    // The menu is always expanded; it is shown and hidden by the caller composing it, and a
    // dismiss calls onClose.
    val mine = if (series) item.id in session.myShows else item.id in session.myMovies
    DropdownMenu(
        expanded = true, onDismissRequest = onClose,
        modifier = Modifier.background(Pal.surface).width(240.dp),
    ) { PosterMenuItems(session, item, series, mine, onClose) }
}


// Builds the items of a poster's dropdown menu: play or resume, the My List toggle, and opening the page.
@Composable
private fun ColumnScope.PosterMenuItems(s: Session, item: BItem, series: Boolean, mine: Boolean, close: () -> Unit) {
    // Only movies get a play line; series menus start with the My List toggle.
    if (!series) {
        // Saved movie progress is looked up under the same "m" + id key that playMovie uses as its
        // route key.
        val saved = s.progressOf("m" + item.id)
        val onPlay = remember(s, item, saved) {
            { if (saved != null) resume(s, saved) else playMovie(s, item.id, item.title, item.image, s.movies?.byId(item.id)?.ext.orEmpty().ifEmpty { "mp4" }) }
        }
        PosterMenuLine(close, "play_fill", if (saved != null) "Resume" else "Play", onPlay)
    }
    val toggle = remember(series, s, item) {
        { if (series) s.toggleMyShow(item.id) else s.toggleMyMovie(item.id) }
    }
    PosterMenuLine(
        close,
        if (mine) "close" else "plus",
        if (mine) "Remove from My List" else "Add to My List",
        toggle
    )
    val openPage = remember(s, series, item) {
        { s.open(if (series) Route.Show(item.id) else Route.Movie(item.id)) }
    }
    PosterMenuLine(close, "info", if (series) "Open the series" else "Open the film", openPage)
}

// A menu entry that closes the menu before running its action.
@Composable
private fun PosterMenuLine(close: () -> Unit, icon: String, text: String, act: () -> Unit) {
    // The menu closes before the action runs, so its state is cleared before navigation or a list
    // toggle.
    val onClick = remember(close, act) { { close(); act() } }
    DropdownMenuItem(onClick = onClick) {
        Icon(icon, 18.dp, Pal.ink2)
        Spacer(Modifier.width(12.dp))
        Label(text, Type.md)
    }
}

fun minutes(ms: Long): String {
    // Integer division floors to whole minutes, e.g. 59,999ms gives 0, shown as "1 min" through
    // coerceAtLeast.
    val m = (ms / 60000).toInt()
    // An hour or more uses hours and two-digit minutes, e.g. 3,720,000ms is 62 minutes and gives
    // "1h 02".
    return if (m >= 60) String.format("%dh %02d", m / 60, m % 60)
    else trf("%d min", m.coerceAtLeast(1))
}
