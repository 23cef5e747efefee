package com.zalrizo.desktop.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.LayoutCoordinates
import kotlin.math.roundToInt

/**
 * Pinta el fondo de la tarjeta enfocada con la escarcha de la imagen del héroe y abre el hueco
 * correspondiente en el lienzo del héroe.
 */
internal class Frost {
    var sheet: LayoutCoordinates? = null
    var cardAt: LayoutCoordinates? = null
    var hero: Rect = Rect.Zero
    var card by mutableStateOf(Rect.Zero)
    var art by mutableStateOf<WashArt?>(null)

    /** La tarjeta en coordenadas de la hoja, redondeada a píxeles enteros. */
    fun update() {
        val s = sheet ?: return
        // Detached coordinates can't be measured; the previous card rect is kept.
        if (!s.isAttached) return
        val c = cardAt ?: return
        if (!c.isAttached) return
        // Untransformed box, so a card partly clipped by a scroll still gives its full rect to
        // match against the hero.
        val r = s.localBoundingBoxOf(c, clipBounds = false)
        // Whole pixels keep the hole and the card background on the same edges.
        card = Rect(
            r.left.roundToInt().toFloat(),
            r.top.roundToInt().toFloat(),
            r.right.roundToInt().toFloat(),
            r.bottom.roundToInt().toFloat(),
        )
    }

    /** Quita del lienzo del héroe la zona que ocupa la tarjeta. */
    fun drawHole(d: DrawScope, radius: Float) {
        val p = card
        val h = hero
        // Nothing to cut until art exists, so the hero stays whole while drawCard has nothing to
        // paint; a zero-width card or one outside the hero leaves it untouched.
        if (art == null || p.width <= 0f || !p.overlaps(h)) return
        d.drawRoundRect(
            color = Color.Black,
            topLeft = Offset(p.left - h.left, p.top - h.top),
            size = p.size,
            cornerRadius = CornerRadius(radius, radius),
            blendMode = BlendMode.DstOut,
        )
    }

    /** Dibuja el fondo de la tarjeta —la escarcha y los fundidos del héroe— y nada más. */
    fun drawCard(d: DrawScope) {
        val a = art ?: return
        val p = card
        val h = hero
        if (p.width <= 0f || !p.overlaps(h)) return
        val canvas = d.drawContext.canvas
        // La capa abarca todo el lienzo; no se recorta a la tarjeta.
        canvas.saveLayer(Rect(Offset.Zero, d.size), Paint())
        val off = Offset(h.left - p.left, h.top - p.top)
        // Shifts the origin so the hero, drawn from 0,0, lands where it sits relative to the card;
        // e.g. hero at 0,0 and card at 100,40 gives −100,−40.
        d.drawContext.transform.translate(off.x, off.y)
        try {
            d.drawCover(a.frost, h.width, h.height)
            d.heroFades(h.width, h.height)
        } finally {
            // Undoes the shift even if drawing throws, so later draws in this scope keep their
            // origin.
            d.drawContext.transform.translate(-off.x, -off.y)
        }
        canvas.restore()
    }
}
