package com.zalrizo.desktop.ui

import kotlin.math.floor

// The sign-in layout as a pure function of the window metrics. Two families:
//   - `stack`: non-TV windows with an aspect below 1.2. One column with a fixed QR size.
//   - wide: side-by-side split; falls back to a stacked card column (`col`) when the
//     side-by-side QR would come out smaller than 330.
// `k` halves the layout sizes on TV.
internal data class SignInLayout(
    val density: Float,    // px per layout unit
    val w: Float,          // layout width
    val h: Float,          // layout height
    val short: Boolean,    // layout height under 960
    val stack: Boolean,    // single-column family
    val col: Boolean,      // QR card stacked in one column
    val qrPx: Int,         // QR side in px, quiet zone included
    val cell: Int,         // px per QR module
    val k: Float,          // TV scale factor
) {
    companion object {
        const val QUIET = 4
        const val TOP = 112f      // top reserve, layout units
        const val BOTTOM = 88f    // bottom reserve
        const val LEFT = 640f     // left brand column width
        const val GAP = 64f       // gap between the two columns
        const val PAD_X = 80f     // horizontal padding on each side

        // Vertical reserve for the stacked card; short layouts get the tighter one.
        fun colExtra(short: Boolean) = if (short) 370f else 430f

        /**
         * Worked example at 1920x1080, density 1, non-TV: fit 1.0, width 1920, right column 1056,
         * wide QR 480, so no stacked card; cell is floor(480/37)=12, QR 444 px.
         */
        fun of(wPx: Int, hPx: Int, sysDensity: Float, tv: Boolean, modules: Int = 29): SignInLayout {
            val k = if (tv) 0.5f else 1f
            val total = modules + 2 * QUIET

            // A zero height divides to infinity, so the window is treated as wide, never stacked.
            val stack = !tv && wPx.toFloat() / hPx < 1.2f // non-tv narrow/portrait windows

            val fitS = minOf(hPx / 1080f, wPx / 1440f)

            // Render scale: the stack family uses a width-based floor, TV fits exactly,
            // and other wide windows keep the fit floored by the system density.
            val s = if (stack) maxOf(wPx / 1000f, 0.72f * sysDensity) else if (tv) fitS else maxOf(fitS, 0.72f * sysDensity)
            // Wide layouts cap the layout width at 2240 so extra width becomes margin rather than
            // column growth.
            val bw = if (stack) wPx / s else minOf(wPx / s, 2240f)
            val bh = hPx / s
            val q: Float
            val col: Boolean
            if (stack) {
                q = 380f
                col = true
            } else {
                val aH = bh - TOP - BOTTOM
                val rW = bw - 2 * PAD_X - LEFT - GAP   // right-column width
                // The side-by-side QR is capped at 480 and must leave 472 of the right column and
                // 160 of the usable height.
                val wide = minOf(480f, minOf(rW - 472f, aH - 160f))
                if (wide >= 330f) { q = wide; col = false }
                else { q = minOf(420f, minOf(rW - 56f, aH - colExtra(bh < 960f))); col = true }
            }
            // Whole-number backing px per cell so the quiet zone is exactly QUIET cells.
            val cell = maxOf(2, floor(maxOf(q, 200f) * s / total).toInt())
            // Density and sizes are divided and multiplied by k, so on TV the layout units are
            // half as large.
            return SignInLayout(s / k, bw * k, bh * k, bh < 960f, stack, col, cell * total, cell, k)
        }
    }
}
