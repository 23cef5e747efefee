package com.zalrizo.desktop.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.platform.Font
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

/** Poppins Bold, loaded once from the classpath resources; falls back to the
 *  Bricolage family when the font file is missing. */
val PoppinsBold: FontFamily by lazy {
    // Checks the resource first so a missing file falls back instead of failing when the font is
    // first used.
    if (Cj::class.java.classLoader.getResource("font/poppins_700.ttf") != null)
        FontFamily(Font("font/poppins_700.ttf", FontWeight.Bold))
    else Bricolage
}

/** Round glass icon button (CineGlass). `active` = solid white fill. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun GlassCircle(icon: String, size: Dp = 50.dp, active: Boolean = false, tip: String = "", onClick: () -> Unit) {
    // With a tip, the button recurses into itself with an empty tip so the tooltip wraps exactly
    // one plain button and cannot nest again.
    if (tip.isNotEmpty()) {
        TooltipArea(
            tooltip = {
                Label(tip, style = Type.xs.copy(color = Color.White),
                    modifier = Modifier.background(Color.Black, RoundedCornerShape(6.dp)).padding(horizontal = 8.dp, vertical = 4.dp))
            },
            delayMillis = 400) { GlassCircle(icon, size, active, "", onClick) }
        // Without this return the button would be drawn twice, once inside the tooltip area and
        // once below.
        return
    }
    // Fill priority is active, then lit, then resting; the edge instead shows focus first, so
    // keyboard focus stays visible even while lit.
    Pressable(onClick) { p ->
        Box(
            Modifier.size(size)
                .background(if (active) Color.White else if (p.lit) Glass.fillLit else Glass.fill, CircleShape)
                .border(1.dp, if (p.focused) Color.White else if (p.lit) Glass.edgeLit else Glass.edge, CircleShape),
            contentAlignment = Alignment.Center,
        ) { Icon(icon, size * 0.42f, if (active) Color.Black else Color.White) }
    }
}

/** Glass pill button: a text label with an optional leading icon and an
 *  optional trailing chevron. Rounded ends; the lit fill and edge show while
 *  `lit` or while its dropdown is `open`. 38dp tall. */
@Composable
fun GlassPill(text: String, icon: String? = null, chevron: Boolean = false, open: Boolean = false, minWidth: Dp = 0.dp, onClick: () -> Unit) {
    Pressable(onClick) { p ->
        Row(
            Modifier.height(38.dp).widthIn(min = minWidth)
                .background(if (p.lit || open) Glass.fillLit else Glass.fill, RoundedCornerShape(50))
                .border(1.dp, if (p.focused) Color.White else if (p.lit || open) Glass.edgeLit else Glass.edge, RoundedCornerShape(50))
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = if (chevron) Arrangement.SpaceBetween else Arrangement.Start,
        ) {
            // The spacer is added only with the icon, so an icon-less pill starts the label flush
            // at the padding.
            if (icon != null) { Icon(icon, 15.dp, Color.White); Spacer(Modifier.width(8.dp)) }
            // Capped at 220dp so a long label cannot stretch the pill without bound.
            Label(text, style = Type.md.copy(color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold),
                modifier = Modifier.widthIn(max = 220.dp))
            // With a chevron the row spreads out, pushing the chevron to the far end when minWidth
            // makes the pill wider than its content.
            if (chevron) { Spacer(Modifier.width(8.dp)); Icon("chevron_down", 15.dp, Cj.t70) }
        }
    }
}

/** Glass select (chevron) — shows the current value, sized to its text. */
@Composable
fun GlassSelect(value: String, open: Boolean, minWidth: Dp = 150.dp, onClick: () -> Unit) {
    Pressable(onClick) { p ->
        Row(
            Modifier.height(44.dp).widthIn(min = minWidth)
                .background(if (p.lit || open) Glass.fillLit else Glass.fill, RoundedCornerShape(12.dp))
                .border(1.dp, if (p.focused) Color.White else if (p.lit || open) Glass.edgeLit else Glass.edge, RoundedCornerShape(12.dp))
                .padding(horizontal = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // Capped at 240dp; together with minWidth the select stays between 150dp and roughly
            // 240dp plus padding, spacer and chevron.
            Label(value, style = Type.md.copy(color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold),
                modifier = Modifier.widthIn(max = 240.dp))
            // Keeps a gap from the chevron even when SpaceBetween has no slack to distribute.
            Spacer(Modifier.width(14.dp))
            Icon("chevron_down", 16.dp, Cj.t70)
        }
    }
}

/**
 * Colour wash for `url`. Starts from the cached art (`null` for a blank url or
 * when nothing is cached yet) and is updated once [Wash.make] returns an art.
 */
@Composable
fun rememberWash(url: String): State<WashArt?> {
    // The initial value is read once per composition slot; if url changes later, only the effect
    // below updates it, so the old wash stays shown until make returns.
    val wash = remember { mutableStateOf(if (url.isBlank()) null else Wash.cached(url)) }
    // Keyed on url, so a new url restarts the work; a null result leaves the cached or previous
    // value in place rather than clearing it.
    LaunchedEffect(url) { if (url.isNotBlank()) Wash.make(url)?.let { wash.value = it } }
    return wash
}

/** CSS object-fit:cover for decoded art — fills `w×h`, centred (or pinned to
 *  the top when `top`) and shifted by `offset`. */
fun DrawScope.drawCover(img: ImageBitmap, w: Float, h: Float, top: Boolean = true, offset: Offset = Offset.Zero, alpha: Float = 1f) {
    // Scale factor is the larger of the two ratios so both sides reach at least w×h; e.g. a
    // 1000×500 image into 400×400 gives k = 0.8, drawn 800×400, with 200px overflowing each side.
    val k = maxOf(w / img.width, h / img.height)
    val dw = img.width * k
    val dh = img.height * k
    drawImage(
        img,
        dstOffset = IntOffset((offset.x + (w - dw) / 2).roundToInt(), (offset.y + if (top) 0f else (h - dh) / 2).roundToInt()),
        dstSize = IntSize(dw.roundToInt(), dh.roundToInt()),
        alpha = alpha,
        filterQuality = FilterQuality.High,
    )
}

/** The wash as a full-screen backdrop layer, scaled 1.4× and centred. */
fun DrawScope.drawWash(img: ImageBitmap, alpha: Float) {
    val w = size.width * 1.4f
    val h = size.height * 1.4f
    // The 1.4× box is shifted back by half its extra size so it stays centred on the screen; on
    // 1000×600 the offset is (-200, -120), spilling 20% past each edge.
    drawCover(img, w, h, top = false, offset = Offset((size.width - w) / 2, (size.height - h) / 2), alpha = alpha)
}

/** Fades drawn over the hero art: a darkening wash over the lower part, then
 *  two DstIn masks that fade the art out toward the left and toward the bottom. */
fun DrawScope.heroFades(w: Float, h: Float) {
    // Transparent down to 45%, then darkening toward the bottom edge.
    drawRect(
        Brush.verticalGradient(0.45f to Color.Transparent,
            1f to Color(0xB307080C), startY = 0f, endY = h),
        Offset.Zero, Size(w, h),
    )
    // Hide the art on the left, keep it from about the middle to the right edge.
    drawRect(
        Brush.horizontalGradient(0f to Color.Transparent, 0.22f to Color(0x8C000000),
            0.48f to Color.Black, startX = 0f, endX = w),
        Offset.Zero, Size(w, h), blendMode = BlendMode.DstIn,
    )
    // Keep the art down to 60%, then fade it out toward the bottom edge.
    drawRect(
        Brush.verticalGradient(0.6f to Color.Black, 1f to Color.Transparent, startY = 0f, endY = h),
        Offset.Zero, Size(w, h), blendMode = BlendMode.DstIn,
    )
}
