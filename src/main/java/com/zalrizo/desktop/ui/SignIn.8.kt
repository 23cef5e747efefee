/*
 * Builds the signed-out screen as stacked layers: a dimmed poster backdrop, two gradient scrims,
 * then a centred column holding the app mark, a plan picker, the title and helper text, and either
 * the sign-in card or a no-internet card. Sign-in state comes from the session's signIn flow and
 * is re-read on every emission, while a local remembered flag picks between the sign-in card and
 * the no-internet card. The card's callbacks write back into the session to restart or adopt
 * device sign-in. Private helpers scale phone-first caption text by a factor before handing it to
 * Label.
 */
package com.zalrizo.desktop.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.data.DeviceUrls
import com.zalrizo.desktop.data.SIGNIN_SOFTWARE
import com.zalrizo.desktop.data.appIdText

// The signed-out screen: a poster-wall backdrop behind a centred sign-in form.
@Composable
fun SignInScreen(session: Session) {
    // The title and helper copy come from here; the helper text below is only a fallback for when
    // the SIGNIN_SOFTWARE lookup gives no override.
    val copy = rememberSignInText(session)
    // collectAsState subscribes to the session's sign-in flow, so each new state recomposes the
    // screen with fresh error and requestId values.
    val st = session.signIn.collectAsState().value
    val scale = UiScale.current
    // Starts true and survives recomposition; while it is false, the whole form is replaced by
    // NoInternetCard.
    val (net, setNet) = remember { mutableStateOf(true) }
    // Clear the red "no internet" card the moment the network is back.
    val netRestored = {
        if (!net) {
            // Flipping the flag first brings the normal form back, and beginDeviceSignIn then
            // starts a fresh device sign-in; when the flag is already true, the lambda does
            // nothing.
            setNet(true)
            session.beginDeviceSignIn()
        }
    }

    // Children are drawn in order, so the wall sits at the bottom, both scrims darken it, and the
    // content column is drawn on top.
    Box(Modifier.fillMaxSize().background(Pal.bg)) {
        SignInWall()

        // Legibility scrims over the wall so the form reads on any poster.
        Box(
            Modifier.fillMaxSize().background(
                Brush.verticalGradient(
                    listOf(Color(0x73070A10), Color(0x00070A10), Color(0xF2070A10)),
                    startY = 500f,
                ),
            ),
        )
        // Left to right, the alphas run 0xBB, 0x33 and 0x99, so both side edges are darker than
        // the middle and the left edge is the darkest.
        Box(
            Modifier.fillMaxSize().background(
                Brush.horizontalGradient(
                    listOf(Color(0xBB070A10), Color(0x33070A10), Color(0x99070A10)),
                ),
            ),
        )

        BoxWithConstraints(Modifier.fillMaxSize()) {
            // Widths of 1700dp or less are not capped; for example, a 2000dp window gives 2000 ×
            // 1400 / DesignServer.BASE.width.
            val cap =
                if (maxWidth > 1700.dp) {
                    maxWidth * (1400f / DesignServer.BASE.width.toFloat())
                } else {
                    maxWidth
                }
            // Every padding, spacing and card width below is multiplied by this factor, so the
            // form keeps its proportions when the window is resized.
            val layoutS = scaleFor(maxWidth, maxHeight)

            // Content column: a fixed readable width, centred.
            Column(
                Modifier
                    .align(Alignment.Center)
                    .widthIn(max = scale.size.cardWidth * layoutS)
                    .widthIn(max = cap)
                    .padding(
                        horizontal = scale.size.padHorizontal * layoutS,
                        vertical = scale.size.padVertical * layoutS,
                    ),
                verticalArrangement = Arrangement.spacedBy(Spacing.xl * layoutS),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Right-to-left copy aligns the form to the end.
                val rtl = UiText.rightToLeft()
                // In right-to-left text, labels align to the end; otherwise they start-align while
                // their column stays centred.
                val textAlign = if (rtl) TextAlign.End else TextAlign.Start
                val horizontalAlignment = if (rtl) Alignment.End else Alignment.CenterHorizontally

                // App mark.
                Box(
                    Modifier
                        .size(64.dp, 64.dp)
                        .clip(RoundedCornerShape(Radius.xl))
                        .background(Pal.brand)
                        .border(1.dp, Pal.line, RoundedCornerShape(Radius.xl)),
                    contentAlignment = Alignment.Center,
                ) { Glyph(GName.Play, 28f, color = Pal.text) }

                // The brand override applies only inside PlanQuickPick and leaves the rest of the
                // form on the outer LocalServiceBrand.
                CompositionLocalProvider(LocalServiceBrand provides ServiceProfile.viewBrand) {
                    PlanQuickPick(session)
                }

                Column(horizontalAlignment = horizontalAlignment) {
                    DisplayLabel(copy.title, textAlign = textAlign, style = Type.display)
                    Spacer(Modifier.height(Spacing.md * layoutS))
                    // If the lookup returns its own key unchanged, that counts as no override, and
                    // copy.helper is shown instead.
                    val softRaw = sc(SIGNIN_SOFTWARE)
                    val soft = if (softRaw != SIGNIN_SOFTWARE) softRaw else copy.helper
                    UiText.Label(
                        soft,
                        color = Pal.textSoft,
                        style = Type.md,
                        textAlign = textAlign,
                    )
                }

                if (net) {
                    // This is true only when the error mentions "internet" in any case and a
                    // request id exists; in that case the red error line is hidden. For example,
                    // "No Internet" with requestId "a1" is hidden, while the same error with a
                    // null or empty requestId is shown.
                    val bloc =
                        st.error?.contains("internet", ignoreCase = true) == true &&
                            !st.requestId.isNullOrEmpty()
                    Column(
                        Modifier
                            .widthIn(max = scale.size.cardMaxWidth * layoutS)
                            .fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(Spacing.md * layoutS),
                    ) {
                        // netRestored runs as the card's onLoggedIn callback, so it only restarts
                        // sign-in when the flag is false.
                        SignInCard(st, copy, horizontalAlignment, textAlign, layoutS, onLoggedIn = netRestored)
                        if (st.error != null && !bloc) {
                            Text(
                                st.error,
                                color = Pal.accentRed,
                                style = Type.sm,
                                textAlign = textAlign,
                                modifier = Modifier.fillMaxWidth(),
                            )
                        }
                    }
                } else {
                    // Both callbacks set the flag back to true so the form returns; continuing a
                    // login also hands the value it receives to adoptDeviceAuthProvisioning.
                    NoInternetCard(
                        developer = DeveloperMode.enabled,
                        onContinueLogin = { h ->
                            setNet(true)
                            session.adoptDeviceAuthProvisioning(h)
                        },
                    ) { setNet(true) }
                }
            }
        }
    }
}

// Full-screen poster wall behind the sign-in screen, with a radial tint on top.
// Falls back to a dim brand gradient when there is no wall to show.
@Composable
private fun SignInWall() {
    // Reading .value inside composition subscribes this wall to the state, so the backdrop
    // switches as soon as the image is set.
    val wall = wallImage().value
    val rtl = rtl()
    if (wall != null) {
        Image(
            wall,
            contentDescription = null,
            modifier =
                Modifier.fillMaxSize().graphicsLayer {
                    // graphicsLayer scales about the centre, so 1.04 pushes about 2% of the image
                    // past each edge before it is drawn at 16% opacity.
                    scaleX = 1.04f
                    scaleY = 1.04f
                },
            contentScale = ContentScale.Crop,
            alpha = 0.16f,
        )
    }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Constraints are in pixels, so the gradient centre and radius are pixels. For example, a
        // 1600×900 box puts the tint at (1360, 270) with radius 720, or at x 240 in right-to-left.
        val w = constraints.maxWidth.toFloat()
        val h = constraints.maxHeight.toFloat()
        if (wall != null) {
            // Tint centred toward the trailing side, mirrored for right-to-left.
            Box(
                Modifier.fillMaxSize().background(
                    Brush.radialGradient(
                        listOf(Color(0x38FF2B2B), Color.Transparent),
                        center = Offset(if (rtl) w * 0.15f else w * 0.85f, h * 0.3f),
                        radius = w * 0.45f,
                    ),
                ),
            )
        } else {
            // Branded gradient backdrop when there's no poster wall to show.
            Box(
                Modifier.fillMaxSize()
                    .background(
                        Brush.radialGradient(
                            listOf(Color(0xFF2A0F14), Pal.bg),
                            radius = 1400f,
                        ),
                    ),
            )
        }
    }
}

/**
 * Multiplies a design value by the scale factor before turning it into dp; for example, k 1.25 and
 * v 16 give 20dp.
 */
private fun scaledDp(
    k: Float,
    v: Float,
) = (v * k).dp

/**
 * Works like scaledDp but produces sp for font sizes; for example, k 0.5 and v 36 give 18sp.
 */
private fun scaledSp(
    k: Float,
    v: Float,
) = (v * k).sp

/**
 * The 36sp font and 43sp line height scale together, so at k 0.5 the title becomes 18sp on 21.5sp
 * lines, wrapping to at most two lines.
 */
@Composable
private fun phoneFirstTitle(
    k: Float,
    a: TextAlign,
) = Label(
    "Sign in with your phone",
    Type.lg.copy(fontSize = scaledSp(k, 36f), textAlign = a, lineHeight = scaledSp(k, 43f)),
    maxLines = 2,
)

/**
 * Line height is always 1.45 times the scaled font size; for example, smallF 14 with k 1 gives
 * 14sp text on 20.3sp lines.
 */
@Composable
private fun phoneFirstHint(
    appId: String,
    smallF: Float,
    k: Float,
    a: TextAlign,
) {
    // Host and id are each their own LTR island so an RTL caption keeps their
    // order; the word joiner after each slash and the no-break spaces in the id
    // keep them from breaking across lines.
    val hint =
        trf(
            "No camera? On any phone open %1\$s and type %2\$s.",
            ltrPiece(DeviceUrls.phonePageShort.replace("/", "/\u2060")),
            ltrPiece(appIdText(appId).replace(' ', '\u00a0')),
        )
    // Four lines leave room for the host and id, which cannot break internally and so may push the
    // caption onto extra lines.
    Label(
        hint,
        Type.xs.copy(
            color = Color(0xFF8E95A6),
            fontSize = scaledSp(k, smallF),
            fontWeight = FontWeight.Medium,
            textAlign = a,
            lineHeight = scaledSp(k, smallF * 1.45f),
        ),
        maxLines = 4,
    )
}

/**
 * Each call site remembers its own holder, and it starts at null, which shows the gradient
 * backdrop.
 */
@Composable
private fun wallImage(): State<ImageBitmap?> = remember { mutableStateOf(null) }
