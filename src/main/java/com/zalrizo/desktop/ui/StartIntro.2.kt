package com.zalrizo.desktop.ui

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.platform.Font
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.em
import com.zalrizo.desktop.Log
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.Stage
import java.lang.management.ManagementFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.skia.FilterBlurMode
import org.jetbrains.skia.MaskFilter
import org.jetbrains.skia.Paint
import org.jetbrains.skia.PaintMode
import org.jetbrains.skia.PaintStrokeCap
import org.jetbrains.skia.PaintStrokeJoin
import org.jetbrains.skia.Path

private val EaseDraw = CubicBezierEasing(0.2f, 0.8f, 0.2f, 1f)
private val EaseSlide = CubicBezierEasing(0.16f, 1f, 0.3f, 1f)
private val EaseOut = CubicBezierEasing(0f, 0f, 0.58f, 1f)
private val EaseInOut = CubicBezierEasing(0.42f, 0f, 0.58f, 1f)

// Font family and weight of the wordmark, resolved once.
private val wordFont by lazy {
    // Poppins Bold when it is bundled; otherwise the app's Bricolage at ExtraBold.
    val res = StartIntro::class.java.classLoader.getResource("font/poppins_700.ttf")
    if (res != null) FontFamily(Font("font/poppins_700.ttf", FontWeight.Bold)) to FontWeight.Bold
    else Bricolage to FontWeight.ExtraBold
}

/**
 * The start screen: the animated wordmark, faded out at the end of the animation or shortly
 * after a skip, then ended.
 */
@Composable
fun StartIntroHost(session: Session) {
    if (!StartIntro.showing) return

    // Seconds since the intro's start; handed down as a function so ticks only redraw.
    val timeSeconds = remember { mutableFloatStateOf(0f) }
    val alpha = remember { mutableFloatStateOf(1f) }

    LaunchedEffect(Unit) {
        val haveSound = withContext(Dispatchers.IO) { IntroSound.prepare() }
        val asked = System.nanoTime()
        if (haveSound) launch(Dispatchers.IO) { startIntroHostSound() }

        var t0 = 0L
        var skipFade = -1f  // opacity when the skip was first seen
        var skipAt = 0L     // nanos when it was
        while (true) {
            // Waiting for a frame paces the loop at the display rate instead of spinning.
            withFrameNanos {}
            val now = System.nanoTime()
            if (t0 == 0L) {
                // The clock starts with the sound; without sound, or when the sound has not
                // started 100 ms after it was asked for, at the moment it was asked for.
                t0 = when {
                    !haveSound -> asked
                    IntroSound.startedAt != 0L -> IntroSound.startedAt
                    // Without this fallback a sound that reports ready but never starts would hold
                    // the intro on its first frame for ever.
                    now - asked > 100_000_000L -> asked
                    else -> 0L
                }
            }
            // Before the clock starts, t0 is 0 and the time stays at 0, so the picture holds its
            // first frame; the clamp keeps a sound start stamped after this frame's now from
            // giving a negative time.
            if (t0 != 0L) timeSeconds.floatValue = ((now - t0) / 1_000_000_000f).coerceAtLeast(0f)

            var a = 1f - part(timeSeconds.floatValue, FADE_AT, FADE_LEN)
            if (StartIntro.skipAt != 0L) {
                // A negative skipFade means the skip has not been seen yet; it is recorded once
                // and kept for later frames.
                if (skipFade < 0f) {
                    skipFade = a
                    skipAt = now
                }
                val dt = (now - skipAt) / 1_000_000_000f
                // The skip fade starts from the opacity at the moment the skip was first seen, so
                // a skip during the normal fade never brightens the screen; minOf lets whichever
                // fade is further along win. With skipFade 0.8, 0.125 s after the skip the opacity
                // is 0.8 * 0.5 = 0.4.
                a = minOf(a, skipFade * (1f - (dt / SKIP_FADE).coerceIn(0f, 1f)))
            }
            alpha.floatValue = a
            // The loop ends only when opacity reaches 0: at FADE_AT + FADE_LEN = 3.6 s when
            // played, or SKIP_FADE = 0.25 s after a skip is seen.
            if (a <= 0f) break
        }
        // ms since the JVM started.
        val goneMs = ManagementFactory.getRuntimeMXBean().uptime
        val verdict = if (StartIntro.skipAt != 0L) "skipped" else "played"
        val readiness = if (session.stage == Stage.Ready) "ready" else "still preparing"
        Log.i("app", "start screen $verdict, gone $goneMs ms after Java started; app $readiness under it")
        // Runs after the fade, so the intro is already invisible when it is ended.
        StartIntro.end()
    }

    Box(
        Modifier
            .fillMaxSize()
            .graphicsLayer { this.alpha = alpha.floatValue }
            .pointerInput(Unit) {
                // Swallows pointer input so nothing underneath is clicked through the intro.
                awaitPointerEventScope {
                    while (true) {
                        awaitPointerEvent().changes.forEach { it.consume() }
                    }
                }
            }
    ) {
        // Passing the getter rather than the value keeps time reads inside the draw phase, so
        // ticks redraw the canvas without recomposing.
        IntroPicture(timeSeconds::floatValue)
    }
}

/** Draws the intro at `time()` seconds: backdrop, play mark, glow, sliding word and sheen. */
@Composable
fun IntroPicture(time: () -> Float) {
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    val HAND = 0.86f // width of the play mark, in units of its height
    val STAMP = 0.657f // font size of the word, in units of the mark's height

    val (family, weight) = wordFont
    // Width of the word per px of font size, from one measure at 100 px.
    val basePx = remember {
        measurer.measure("StreamPlay", introStyle(density, weight, family, 100f)).size.width / 100f
    }
    val boxSize = remember { mutableStateOf(IntSize.Zero) }
    // Mark height: mark plus word span 40% of the width.
    val h = if (boxSize.value.width > 0) {
        // Mark width is HAND * h and word width is STAMP * h * basePx, so h solves HAND * h +
        // STAMP * basePx * h = 0.4 * width. With width 1000 and basePx 5, h = 400 / (0.86 + 3.285)
        // ≈ 96.5 px.
        boxSize.value.width * 0.4f / (HAND + STAMP * basePx)
    } else 0f
    // Keyed on the box size: the word is measured again only after a resize, and stays null until
    // the first size is known.
    val wordLayout = remember(boxSize.value) {
        if (h > 0f) measurer.measure("StreamPlay", introStyle(density, weight, family, STAMP * h))
        else null
    }

    // Reused across frames by the glow.
    val glowPaint = remember {
        Paint().apply {
            mode = PaintMode.STROKE
            strokeCap = PaintStrokeCap.ROUND
            strokeJoin = PaintStrokeJoin.ROUND
            isAntiAlias = true
        }
    }
    val glowPath = remember { Path() }

    Canvas(Modifier.fillMaxSize().onSizeChanged { boxSize.value = it }) {
        val t = time()
        val w = size.width
        val hh = size.height
        val cx = w * 0.5f
        val cy = hh * 0.45f

        // Backdrop: a radial gradient squashed into an ellipse around (cx, cy).
        val rx = w * 1.2f
        val ry = hh * 0.9f
        // Scaling y by ry / rx turns the circular gradient of radius rx into an ellipse rx wide
        // and ry tall.
        withTransform({ scale(1f, ry / rx, pivot = Offset(cx, cy)) }) {
            drawRect(
                brush = Brush.radialGradient(
                    0.0f to Color(0xFF121625),
                    0.62f to Color(0xFF07090F),
                    1.0f to Color(0xFF040509),
                    center = Offset(cx, cy),
                    radius = rx
                ),
                topLeft = Offset(-w, cy - rx * 2f),
                size = Size(w * 3f, rx * 4f)
            )
        }

        // Only the backdrop is drawn until the layout has been measured.
        val layout = wordLayout ?: return@Canvas
        // The mark lives on an 80-unit grid scaled to its height; mark and word are centred.
        val s = h / 80f
        val left = (w - (HAND * h + layout.size.width)) / 2f
        val top = hh / 2f - h / 2f

        fun p(x: Float, y: Float) = Offset(left + x * s, top + y * s)

        val r0 = p(12f, 10f) // red stroke start
        val joint = p(44f, 40f) // where red ends and orange starts
        val o1 = p(12f, 70f) // orange stroke end
        // The orange stroke begins at 0.38 s, before red finishes at 0.55 s, so the two strokes
        // overlap in time.
        val redT = EaseDraw.transform(part(t, 0.05f, 0.50f))
        val orangeT = EaseDraw.transform(part(t, 0.38f, 0.45f))
        val p1 = r0 + (joint - r0) * redT
        val p2 = joint + (o1 - joint) * orangeT
        val glowing = part(t, 0.55f, 1.6f)
        if (glowing > 0f) {
            // Glow swells for the first 35% of its phase, then settles.
            val (blur, alpha) =
                if (glowing < 0.35f) {
                    val e = EaseOut.transform(glowing / 0.35f)
                    18f * e to 0.85f * e
                } else {
                    val e = EaseOut.transform((glowing - 0.35f) / 0.65f)
                    (18f - 12f * e) to (0.85f - 0.50f * e)
                }
            if (alpha > 0.005f) {
                val cv = drawContext.canvas
                glowPaint.color = Color(1f, 0.23137255f, 0.24705882f, alpha).toArgb()
                glowPaint.strokeWidth = 17f * s
                // The blur radius follows the mark's height, so the glow keeps its look at any
                // window size; it never falls below 0.3.
                glowPaint.maskFilter = MaskFilter.makeBlur(
                    FilterBlurMode.NORMAL, maxOf(0.3f, blur * h / 70f / 2f)
                )
                // The path is reused, so it has to be reset every frame before the strokes are
                // added.
                glowPath.reset()
                glowPath.moveTo(r0.x, r0.y)
                glowPath.lineTo(p1.x, p1.y)
                if (orangeT > 0f) {
                    // A second moveTo keeps the orange segment apart from the red one, with no
                    // line joining them.
                    glowPath.moveTo(joint.x, joint.y)
                    glowPath.lineTo(p2.x, p2.y)
                }
                cv.nativeCanvas.drawPath(glowPath, glowPaint)
            }
        }
        // Orange is drawn before red, so red lies on top where the two meet at the joint.
        if (orangeT > 0.001f) {
            drawLine(
                brush = Brush.verticalGradient(listOf(Color(0xFFFF7A3A), Color(0xFFFF9F43)), joint.y, o1.y),
                start = joint, end = p2, strokeWidth = 17f * s, cap = StrokeCap.Round
            )
        }
        if (redT > 0.001f) {
            drawLine(Color(0xFFFF2E2E), r0, p1, strokeWidth = 17f * s, cap = StrokeCap.Round)
        }

        val sw = part(t, 1.4f, 1.1f)

        // The word slides in from the left, clipped to the area right of the mark.
        val wordP = EaseSlide.transform(part(t, 0.62f, 0.9f))
        if (wordP > 0f) {
            val wordLeft = left + HAND * h
            // Places the baseline 0.22995 h below the centre line, so the word keeps the same
            // height against the mark at every size.
            val capY = hh / 2f + 0.22995f * h - layout.firstBaseline
            withTransform({ clipRect(left = wordLeft, top = 0f, right = w, bottom = hh) }) {
                // At wordP 0 the word sits 1.05 widths to the left, fully hidden by the clip, and
                // it slides to rest at 1.
                translate(left = -1.05f * layout.size.width * (1f - wordP)) {
                    drawText(layout, topLeft = Offset(wordLeft, capY), alpha = wordP)
                }
            }
        }

        // A single diagonal sheen sweeping across the screen.
        if (sw > 0f && sw < 1f) {
            // Travel runs from -1.2 w to +1.2 w, so the band starts and ends off screen.
            val travel = (-1.2f + 2.4f * EaseInOut.transform(sw)) * w
            val u = Offset(0.96593f, 0.25882f) // unit vector 15 degrees below horizontal
            // This is the canvas length projected on u, so the gradient spans the screen along the
            // sweep direction.
            val len = u.x * w + u.y * hh
            val mid = Offset(w / 2f + travel, hh / 2f)
            drawRect(
                brush = Brush.linearGradient(
                    0.0f to Color.White.copy(alpha = 0f),
                    0.4f to Color.White.copy(alpha = 0f),
                    0.5f to Color.White.copy(alpha = 0.22f),
                    0.6f to Color.White.copy(alpha = 0f),
                    1.0f to Color.White.copy(alpha = 0f),
                    start = mid - u * (len / 2f),
                    end = mid + u * (len / 2f)
                ),
                blendMode = BlendMode.Screen
            )
        }
    }
}

private fun introStyle(
    density: Density,
    weight: FontWeight,
    family: FontFamily,
    size: Float
) = TextStyle(
    color = Color.White,
    fontSize = with(density) { size.toSp() },
    fontWeight = weight,
    fontFamily = family,
    letterSpacing = (-0.01).em
)

/**
 * The fade ends at 3.6 s, after the sheen ends at 2.5 s.
 */
private const val FADE_AT = 3.1f      // seconds into the intro when the fade-out starts
private const val FADE_LEN = 0.5f     // length of the fade-out
private const val SKIP_FADE = 0.25f   // length of the fade-out after a skip

/** Progress 0..1 of a phase that starts at [start] seconds and lasts [len] seconds. */
private fun part(t: Float, start: Float, len: Float): Float {
    return ((t - start) / len).coerceIn(0f, 1f)
}
