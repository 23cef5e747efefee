/*
 * Builds the desktop sign-in screen in Compose. SignInScreen keeps the form state in remembered
 * MutableState objects and passes them to signInScreenBody, which picks a SignInLayout from the
 * window's pixel size and density. It then draws the wall backdrop, the logo, the form column and,
 * when the device has an app id, the phone QR panel. Submitting runs connect, which checks the
 * input and calls the session's activate or login in a coroutine, reporting back through the
 * shared busy and error states. The screen lays out at the layout's own density, with the form at
 * 1.3 times that, and most phone-panel sizes are multiplied by the layout factor k.
 */
package com.zalrizo.desktop.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalrizo.desktop.BuildConfig
import com.zalrizo.desktop.Devices
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.data.DeviceUrls
import com.zalrizo.desktop.data.QrCode
import com.zalrizo.desktop.data.appIdText
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun SignInScreen(session: Session) {
    // Each piece of form state is its own MutableState so child composables can both read and
    // write it; byCode true means the app code form, false the username and password form, and
    // busy and error are driven by connect.
    val byCode = remember { mutableStateOf(true) }
    val code = remember { mutableStateOf("") }
    val user = remember { mutableStateOf("") }
    val pass = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    // This scope is tied to the composition, so coroutines started through connect are cancelled
    // when the screen leaves composition.
    val scope = rememberCoroutineScope()

    // Receives focus whenever the sign-in mode changes.
    val first = remember { FocusRequester() }

    val dev: Devices = session.devices
    // Keyed on the mode, so it runs again after each switch between the two forms; requestFocus
    // throws when the requester is not attached to a node, and runCatching swallows that.
    LaunchedEffect(byCode.value) {
        runCatching { first.requestFocus() }
    }
    // Wait for the device to be signed in.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so the wait starts once when the screen enters composition and is
        // cancelled if it leaves before waitOnSignIn returns.
        dev.waitOnSignIn()
    }

    // A QR code can only be offered when an app id is available.
    val appId = dev.appId
    // signInScreenContent unwraps appId with !! whenever this flag is true, so both must come from
    // this same read of dev.appId.
    val showQr = appId != null

    // The BoxWithConstraints scope gives signInScreenBody the window's pixel constraints to choose
    // a layout from.
    BoxWithConstraints(
        Modifier.fillMaxSize().background(Pal.bg),
        content = { signInScreenBody(dev, showQr, first, scope, session, byCode, error, code, busy, user, pass, appId) }
    )
}

// Draws the sign-in wall: the wall image (loaded once, null if it can't be read) cropped to
// full size with a colour veil over it, then the screen's content in a BoxWithConstraints.
@Composable
private fun SignInWall() {
    // A missing resource makes !! throw inside runCatching, which yields null, and wallContent
    // then draws the gradient fallback instead of the tint.
    val wall = remember {
        runCatching {
            Session::class.java.getResourceAsStream("/img/signin_wall.webp")!!
                .use { org.jetbrains.skia.Image.makeFromEncoded(it.readBytes()).toComposeImageBitmap() }
        }.getOrNull()
    }
    val rtl = L.rtl
    if (wall != null) {
        Image(
            wall, null,
            Modifier.fillMaxSize().graphicsLayer {
                // Enlarges the cropped image by 4 percent about its centre, pushing its edges just
                // outside the screen.
                scaleX = 1.04f
                scaleY = 1.04f
            },
            contentScale = ContentScale.Crop
        )
        // Darkest at the start edge, fading across the width.
        val veil = listOf(
            Color(0xF706070C),
            Color(0xE606070C),
            Color(0xB806070C),
            Color(0x8C06070C)
        )
        // Mirror the veil for right-to-left languages.
        val side = Brush.horizontalGradient(if (rtl) veil.reversed() else veil)
        Box(Modifier.fillMaxSize().background(side))
    }
    // Children stack in order, so the tint from wallContent lands over the image and veil; with no
    // image, wallContent supplies the whole backdrop.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        wallContent(wall, rtl, this)
    }
}

/**
 * Reads the maximum constraints in pixels, so the centre and radius are pixel values; in a 1920 by
 * 1080 window in LTR the tint centres at (1632, 324) with radius 864.
 */
@Composable
private fun wallContent(wall: ImageBitmap?, rtl: Boolean, scope: BoxWithConstraintsScope) = with(scope) {
        val w = constraints.maxWidth.toFloat()
        val h = constraints.maxHeight.toFloat()
        // With no image, the fallback gradient uses a fixed 1400-pixel radius and the gradient's
        // default centre, the middle of the box.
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

// Phone-first sign-in: scan, type, done. Lays out as a wide row or a narrow column
// depending on `lay`; short column layouts drop the camera caption.
@Composable
private fun PhoneFirst(appId: String, done: Boolean, lay: SignInLayout, tv: Boolean) {
    // k is the layout's scale factor that every scaledDp and scaledSp call below multiplies by;
    // qrPx arrives in pixels and becomes dp with the current density, which signInScreenContent
    // has set to the layout's density.
    val k = lay.k
    val qrPx = with(LocalDensity.current) { lay.qrPx.toDp() }
    // TV mode raises the caption and card-label sizes; both are multiplied by k later, so the TV
    // caption at k 1.5 becomes 30 sp.
    val captionF = if (tv) 20f else 17f
    val stepF = if (tv) 18f else 15f
    val steps = listOf(
        "Scan the code with your phone camera",
        "Type your app code",
        if (tv) "This TV signs in by itself" else "This computer signs in by itself",
    )

    // Shared blocks, placed differently by the two layouts.
    val title: @Composable (TextAlign) -> Unit = { a -> phoneFirstTitle(k, a) }
    // The blocks take an alignment so the column layout can centre them and the row layout can
    // start-align them.
    val noCam: @Composable (TextAlign) -> Unit = { a -> phoneFirstHint(appId, captionF, k, a) }
    // stepF becomes the card's label size for the app ID caption; the step text uses stepStyle
    // instead.
    val plate: @Composable () -> Unit = { PhoneFirstCard(k, qrPx, appId, lay, done, stepF) }
    // Base step style at 22 sp times k; the column layout overrides it to 18 sp, centred, with a
    // matching line height.
    val stepStyle = Type.xs.copy(
        color = Color(0xFFDFE2EA),
        fontSize = scaledSp(k, 22f),
        fontWeight = FontWeight.Medium,
        lineHeight = scaledSp(k, 28.6f),
    )

    // Only the column branch checks lay.short, so the row branch always shows the camera caption.
    if (lay.col) {
        // Narrow column, stacked top to bottom: title, the QR plate right under it, the
        // steps, camera caption last.
        Column(
            Modifier.widthIn(max = scaledDp(k, 620f)),
            verticalArrangement = Arrangement.spacedBy(scaledDp(k, 22f)),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            title(TextAlign.Center)
            plate()
            // Steps share the width equally, each with a centered label.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(scaledDp(k, 14f)),
                verticalAlignment = Alignment.Top,
            ) {
                // Badges are picked by index: 0 and 1 get their own icons, and any later index
                // shares the third icon in drawStepBadge.
                steps.forEachIndexed { i, s ->
                    Column(
                        Modifier.weight(1f),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(scaledDp(k, 10f)),
                    ) {
                        // Column badges use 48, 24 and 14 before scaling, smaller than the 58, 28
                        // and 16 used in the row layout.
                        StepBadge(i, scaledDp(k, 48f), scaledDp(k, 24f), scaledDp(k, 14f))
                        Label(
                            s,
                            stepStyle.copy(
                                fontSize = scaledSp(k, 18f),
                                textAlign = TextAlign.Center,
                                lineHeight = scaledSp(k, 23.4f),
                            ),
                             lines = 3,
                        )
                    }
                }
            }
            // Short windows drop the camera caption.
            if (!lay.short) noCam(TextAlign.Center)
        }
    } else {
        // Wide: title, steps and camera caption in a fixed-width column beside the code plate.
        Row(
            horizontalArrangement = Arrangement.spacedBy(scaledDp(k, 56f)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Fixed width of 360 times k dp for the text column; the plate keeps its own size
            // beside it.
            Column(
                Modifier.width(scaledDp(k, 360f)),
                verticalArrangement = Arrangement.spacedBy(scaledDp(k, 30f)),
                horizontalAlignment = Alignment.Start,
            ) {
                title(TextAlign.Start)
                Column(verticalArrangement = Arrangement.spacedBy(scaledDp(k, 20f)), horizontalAlignment = Alignment.Start) {
                    steps.forEachIndexed { i, s ->
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(scaledDp(k, 18f)),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            StepBadge(i, scaledDp(k, 58f), scaledDp(k, 28f), scaledDp(k, 16f))
                            // weight(1f) gives the label the row's width left after the badge.
                            Label(
                                s,
                                stepStyle,
                                modifier = Modifier.weight(1f),
                                 lines = 3,
                            )
                        }
                    }
                }
                noCam(TextAlign.Start)
            }
            // Placed last, so the plate sits at the end side of the row, 56 times k dp from the
            // text column.
            plate()
        }
    }
}

@Composable
private fun StepBadge(
    i: Int,
    box: Dp,
    icon: Dp,
    radius: Dp,
) {
    // radius is shared by the background and the border so their corners line up; the icon canvas
    // is centred in the box.
    Box(
        Modifier
            .size(box)
            .background(Color(0x0FFFFFFF), RoundedCornerShape(radius))
            .border(1.dp, Color(0xFF2A3044), RoundedCornerShape(radius)),
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.size(icon)) { drawStepBadge(i) }
    }
}

@Composable
fun QrImage(
    text: String,
    cell: Int,
    modifier: Modifier,
) {
    // Encoding is remembered per text, so recompositions with the same URL reuse the module
    // matrix.
    val q = remember(text) { QrCode.encode(text) }
    Canvas(modifier) {
        // Modules are drawn in units of cell pixels with a three-cell margin per side; for a
        // 25-module code with cell 4, pad is 12 and total is 124, and a 248-pixel-wide canvas
        // gives a scale of 2.
        val pad = cell * 3
        val total = q.size * cell + pad * 2
        // Only the width sets the factor, applied to both axes from the top-left corner, so a
        // canvas taller than it is wide leaves empty space below the code.
        scale(size.width / total, pivot = Offset.Zero) {
            // The white square covers the code and its margins and is painted first so the dark
            // modules land on top.
            drawRect(Color.White, Offset.Zero, Size(total.toFloat(), total.toFloat()))
            for (y in 0 until q.size) {
                for (x in 0 until q.size) {
                    // q[x, y] true marks a dark module; light modules stay as the white backdrop.
                    if (q[x, y]) drawRect(Color.Black, topLeft = Offset((pad + x * cell).toFloat(), (pad + y * cell).toFloat()), size = Size(cell.toFloat(), cell.toFloat()))
                }
            }
        }
    }
}

// Left side of the sign-in screen: greeting, mode pills, the form and its hints.
@Composable
private fun SignInLeft(
    short: Boolean,
    first: FocusRequester,
    byCode: MutableState<Boolean>,
    error: MutableState<String>,
    code: MutableState<String>,
    busy: MutableState<Boolean>,
    user: MutableState<String>,
    pass: MutableState<String>,
    submit: () -> Unit,
) {
    // Scrolls vertically so the form stays reachable when the enlarged column is taller than its
    // slot.
    Column(Modifier.verticalScroll(rememberScrollState())) {
        // short puts the greeting on one line at 35 sp and drops the tagline; otherwise the
        // greeting takes two lines at 49 sp.
        if (short) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Label("Welcome to", Type.hero.copy(fontSize = 35.sp, lineHeight = 40.sp))
                Label("Brightcast.", Type.hero.copy(color = Pal.red, fontSize = 35.sp, lineHeight = 40.sp))
            }
        } else {
            Label("Welcome to", Type.hero.copy(fontSize = 49.sp, lineHeight = 53.sp))
            Label("Brightcast.", Type.hero.copy(color = Pal.red, fontSize = 49.sp, lineHeight = 53.sp))
            Spacer(Modifier.height(10.dp))
            Label(
                "Sign in once and watch live TV, movies and series on every screen.",
                Type.lg.copy(
                    color = Color(0xFFC9CEDB),
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 24.sp,
                ),
                Modifier.widthIn(max = 440.dp),
                2,
            )
        }
        Spacer(Modifier.height(if (short) 16.dp else 24.dp))
        Column(
            Modifier
                .widthIn(max = 477.dp)
                .fillMaxWidth()
                .background(Color(0xF0121520), RoundedCornerShape(21.dp))
                .border(1.dp, Color(0xFF2A3044), RoundedCornerShape(21.dp))
                .padding(
                    horizontal = if (short) 24.dp else 29.dp,
                    vertical = if (short) 20.dp else 26.dp,
                ),
            verticalArrangement = Arrangement.spacedBy(if (short) 9.dp else 12.dp),
        ) {
            Label("Sign in", Type.xl.copy(fontSize = 21.5.sp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Switching modes clears the error so a message from one form doesn't show under
                // the other; the change also reruns the focus effect in SignInScreen.
                Pill("App code \u00b7 fastest", selected = byCode.value) {
                    byCode.value = true
                    error.value = ""
                }
                Pill("Username and password", selected = !byCode.value) {
                    byCode.value = false
                    error.value = ""
                }
            }
            // Only the visible form's first field carries first, so the focus request has one
            // target after each switch.
            if (byCode.value) {
                // The stored code keeps only uppercased letters and digits, so typing 'k7q4-9m2x'
                // stores 'K7Q49M2X'; CodeDash is a visual transformation and changes only how it
                // is shown.
                Field(
                    "App code",
                    code.value,
                    "K7Q4-9M2X",
                    Modifier.focusRequester(first),
                    mono = true,
                    large = true,
                    onNext = submit,
                    format = CodeDash,
                ) { v -> code.value = v.uppercase().filter { it.isLetterOrDigit() } }
            } else {
                Field(
                    "Username",
                    user.value,
                    "",
                    Modifier.focusRequester(first),
                    onNext = submit,
                ) { user.value = it }
                // Masked through secret; pressing Enter or the Down arrow here submits, just as in
                // the other fields.
                Field(
                    "Password",
                    pass.value,
                    "",
                    secret = true,
                    onNext = submit,
                ) { pass.value = it }
            }
            // submit is passed even while busy; connect returns early when busy is set, so
            // repeated presses start no second request.
            Pressable(submit, Modifier.fillMaxWidth()) { press ->
                Box(
                    Modifier
                        .fillMaxWidth()
                        .background(Pal.red, RoundedCornerShape(12.dp))
                        .padding(vertical = if (short) 12.dp else 15.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Label(if (busy.value) "Signing in\u2026" else "Sign in", Type.lg)
                }
            }
            // An empty string means no error; connect and the mode pills reset it to empty.
            if (error.value.isNotEmpty()) {
                Label(error.value, Type.sm.copy(color = Pal.redSoft), lines = 3)
            }
            Label(
                if (byCode.value) "It is in your login email and WhatsApp message."
                else "Your login details are in your Brightcast welcome email.",
                Type.xs.copy(color = Color(0xFF8C93A8)),
                 lines = 2,
            )
        }
    }
}

@Composable
fun Field(
    label: String,
    value: String,
    placeholder: String,
    modifier: Modifier = Modifier,
    mono: Boolean = false,
    large: Boolean = false,
    secret: Boolean = false,
    onNext: (() -> Unit)? = null,
    format: VisualTransformation? = null,
    onChange: (String) -> Unit,
) {
    // When onNext is set, a Down-arrow key-down calls it and consumes the event, so it submits
    // like the IME action; other keys pass through.
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(7.dp)) {
        Label(label, Type.xs.copy(color = Pal.ink3, fontWeight = FontWeight.SemiBold))
        // format takes precedence over secret, and a secret field with no format is masked; with
        // onNext the IME action is Next and calls it, without it the action is Done with no
        // handler here.
        BasicTextField(
            value = value,
            onValueChange = onChange,
            singleLine = true,
            visualTransformation = format ?: if (secret) PasswordVisualTransformation() else VisualTransformation.None,
            keyboardOptions = KeyboardOptions(imeAction = if (onNext != null) ImeAction.Next else ImeAction.Done),
            keyboardActions = KeyboardActions(onNext = { onNext?.invoke() }),
            textStyle = (if (mono) Type.lg else Type.md).copy(color = Pal.white, textAlign = TextAlign.Start),
            cursorBrush = SolidColor(Color.White),
            modifier = Modifier
                .fillMaxWidth()
                .let { base -> if (onNext != null) base.onPreviewKeyEvent { key -> if (key.type == KeyEventType.KeyDown && key.key == Key.DirectionDown) { onNext(); true } else false } else base }
                .pointerHoverIcon(PointerIcon.Text)
                .background(Color.White.copy(alpha = .035f), RoundedCornerShape(10.dp))
                .border(
                    1.dp,
                    Color.White.copy(alpha = .18f),
                    RoundedCornerShape(10.dp),
                )
                .padding(horizontal = 15.dp, vertical = if (large) 14.dp else 12.dp),
            decorationBox = { inner ->
                Box(contentAlignment = Alignment.CenterStart) {
                    // The placeholder sits under the inner field only while value is empty, using
                    // the same font so typed text replaces it in place.
                    if (value.isEmpty()) {
                        Label(placeholder, (if (mono) Type.lg else Type.md).copy(color = Pal.ink3, textAlign = TextAlign.Start))
                    }
                    // A decoration box must call inner exactly once; it draws the editable text
                    // and the cursor.
                    inner()
                }
            },
        )
    }
}

// This file shows part of the SignIn top-level declarations: the phone-first sign-in panel
// that draws the QR code, the signed-in confirmation and the app ID. The helpers it uses
// are declared elsewhere in the file:
// fun QrImage(text: String, cell: Int, modifier: Modifier)
// private fun scaledDp(k: Float, v: Float): Dp
// private fun scaledSp(k: Float, v: Float): TextUnit

/** Card of the phone-first panel: the QR code (dimmed with a check mark once signed in) above the app ID. */
@Composable
private fun PhoneFirstCard(k: Float, qr: Dp, appId: String, lay: SignInLayout, done: Boolean, labelF: Float) {
    // The corner radius of 36 and padding of 28 are both scaled by k, so the card grows with the
    // rest of the panel.
    Column(
        modifier = Modifier
            .background(Color(0xFF0E1118), RoundedCornerShape(scaledDp(k, 36f)))
            .border(1.dp, Color(0xFF2A3044), RoundedCornerShape(scaledDp(k, 36f)))
            .padding(scaledDp(k, 28f)),
        verticalArrangement = Arrangement.spacedBy(scaledDp(k, 18f)),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Clipping rounds the QR and the done overlay together; matchParentSize makes the overlay
        // cover the QR box without changing its size.
        Box(Modifier.size(qr).clip(RoundedCornerShape(scaledDp(k, 14f)))) {
            // Encodes DeviceUrls.phonePage(appId) using lay.cell as the module size, before
            // QrImage scales the result to the box width.
            QrImage(DeviceUrls.phonePage(appId), lay.cell, Modifier.fillMaxSize())
            if (done) {
                Box(
                    Modifier.matchParentSize().background(Color(0xEB0A0B10)),
                    contentAlignment = Alignment.Center,
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // The check circle is 22 percent of the QR side, for example 66 dp for a
                        // 300 dp code; RoundedCornerShape(50) makes it round.
                        Box(
                            Modifier.size(qr * 0.22f).background(Color(0xFF34C759), RoundedCornerShape(50)),
                            contentAlignment = Alignment.Center,
                        ) {
                            Label("\u2713", Type.lg.copy(fontSize = scaledSp(k, 48f)))
                        }
                        Spacer(Modifier.height(scaledDp(k, 16f)))
                        // The text goes through tr, then any trailing check mark is removed and
                        // the rest trimmed, since the green circle above already shows one.
                        Label(
                            tr("Signed in from your phone \u2713").removeSuffix("\u2713").trim(),
                            Type.lg.copy(fontSize = scaledSp(k, 30f), textAlign = TextAlign.Center),
                            Modifier.padding(horizontal = scaledDp(k, 16f)),
                            3,
                        )
                    }
                }
            }
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // Locale.ROOT keeps the uppercasing independent of the default locale; letter spacing
            // is 0.14 of the size, so labelF 15 at k 1 gives 2.1 sp.
            Label(
                tr("App ID").uppercase(Locale.ROOT),
                Type.xs.copy(
                    color = Pal.ink3,
                    fontSize = scaledSp(k, labelF),
                    fontWeight = FontWeight.Bold,
                    letterSpacing = scaledSp(k, labelF * 0.14f),
                ),
            )
            // TextDirection.Ltr keeps the id's characters in order under right-to-left layouts.
            Label(
                appIdText(appId),
                Type.lg.copy(
                    fontSize = scaledSp(k, 44f),
                    letterSpacing = scaledSp(k, 2f),
                    textDirection = TextDirection.Ltr,
                    lineHeight = scaledSp(k, 50f),
                ),
            )
        }
    }
}

// Validates the sign-in input, marks the screen busy and launches the sign-in request.
private fun connect(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    byCode: MutableState<Boolean>,
    code: MutableState<String>,
    user: MutableState<String>,
    pass: MutableState<String>,
    error: MutableState<String>,
    session: Session,
) {
    // A submit while a request is already running is ignored.
    if (busy.value) return
    // App codes need at least six letters or digits, ignoring any other characters: 'K7Q4-9'
    // passes with six, 'K7Q4' fails; the password form only needs both fields non-blank.
    val ok = if (byCode.value) code.value.filter { it.isLetterOrDigit() }.length >= 6 else user.value.isNotBlank() && pass.value.isNotBlank()
    if (!ok) {
        // Validation failures set error and return without touching busy.
        error.value = tr(if (byCode.value) "Type the app code from your login email." else "Type your username and password.")
        return
    }
    // busy is set before launch, so any submit made in the meantime returns at the first check.
    busy.value = true
    error.value = ""
    scope.launch {
        try {
            // byCode is read again inside the coroutine; the code goes through CodeDash.format,
            // and both credentials are trimmed.
            if (byCode.value) session.activate(CodeDash.format(code.value)) else session.login(user.value.trim(), pass.value.trim())
        } catch (e: Exception) {
            // Any Exception becomes the shown message, or the fallback text when it has none;
            // execution then continues, so busy is cleared after success and after a caught
            // failure.
            error.value = e.message ?: tr("That did not work. Please try again.")
        }
        busy.value = false
    }
}

@Composable
private fun BoxWithConstraintsScope.signInScreenBody(
    dev: Devices,
    showQr: Boolean,
    first: FocusRequester,
    scope: CoroutineScope,
    session: Session,
    byCode: MutableState<Boolean>,
    error: MutableState<String>,
    code: MutableState<String>,
    busy: MutableState<Boolean>,
    user: MutableState<String>,
    pass: MutableState<String>,
    appId: String?
) {
    // Constraints are in pixels; together with the density they pick the SignInLayout, which is
    // rebuilt only when width, height or density change.
    val wPx = constraints.maxWidth
    val hPx = constraints.maxHeight
    val d = LocalDensity.current.density
    val lay = remember(wPx, hPx, d) { SignInLayout.of(wPx, hPx, d, false) }
    // The stacked layout never uses the short greeting, even when the layout reports short.
    val short = lay.short && !lay.stack
    // Drawn first, so everything composed after it lies on top of the backdrop.
    SignInWall()
    // Wrapped in a lambda so signInScreenContent can place the form in either layout without
    // taking its state.
    val left: @Composable () -> Unit = {
        scaledSignInLeft(lay, short, first, scope, session, byCode, error, code, busy, user, pass)
    }
    // Logo; gets the layout as a parameter instead of capturing it.
    val logo: @Composable (Modifier) -> Unit = { m ->
        Image(painterResource("img/brand_logo.png"), null, m.height(44.dp))
    }
    // Lays the screen out at the layout's own density.
    CompositionLocalProvider(LocalDensity provides Density(lay.density, 1f)) {
        // Inside this provider, dp values resolve with lay.density and a font scale of 1, so the
        // split's fixed dp sizes follow the layout's density rather than the screen's.
        signInScreenContent(lay, logo, left, showQr, appId, dev)
    }
    // When the QR panel is shown, the card itself shows the done state, so this overlay appears
    // only without a panel; it is composed last to sit above everything.
    if (dev.signedByPhone && !showQr) {
        Box(Modifier.fillMaxSize().background(Color(0xCC07090F)), contentAlignment = Alignment.Center) {
            Label("Signed in from your phone ✓", Type.xl.copy(color = Pal.green,
                fontSize = 30.sp))
        }
    }
}

/**
 * Runs the form at 1.3 times the layout density with font scale 1, so a 477 dp card at density 1
 * takes about 620 pixels; submit is bound to connect with all the shared state.
 */
@Composable
private fun scaledSignInLeft(lay: SignInLayout, short: Boolean, first: FocusRequester, scope: CoroutineScope, session: Session, byCode: MutableState<Boolean>, error: MutableState<String>, code: MutableState<String>, busy: MutableState<Boolean>, user: MutableState<String>, pass: MutableState<String>) {
    // The left column is drawn 1.3 times larger than the rest of the layout.
    CompositionLocalProvider(
        LocalDensity provides Density(lay.density * 1.3f, 1f)
    ) {
        SignInLeft(short, first, byCode, error, code, busy, user, pass) { connect(scope, busy, byCode, code, user, pass, error, session) }
    }
}

// The sign-in screen's body: either a stacked, scrollable column or a split
// laid out on the layout's fixed canvas, with the phone sign-in panel shown
// beside the left panel when requested.


@Composable
private fun signInScreenContent(
    lay: SignInLayout,
    logo: @Composable (Modifier) -> Unit,
    left: @Composable () -> Unit,
    showQr: Boolean,
    appId: String?,
    dev: Devices,
) {
    if (lay.stack) {
        // Stacked composition. Everything flows top-down in one scrollable
        // column, so nothing can be clipped even when the whole thing is
        // taller than the screen.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 60.dp, vertical = 40.dp),
            verticalArrangement = Arrangement.spacedBy(40.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // In the stacked layout the logo gets no modifier beyond the lambda's fixed 44 dp
            // height.
            logo(Modifier)

            left()

            // showQr is true only when appId is non-null, which is what lets appId!! hold in both
            // branches.
            if (showQr) Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                PhoneFirst(appId!!, dev.signedByPhone, lay, false)
            }
        }
    } else {
        // The split is drawn at the layout's fixed size, centred in the
        // window. The logo is top-left, with the split's panels beneath it.
        Box(
            Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            // requiredSize ignores the window's constraints, so the box keeps the layout's size
            // even when that exceeds the window, and it stays centred.
            Box(
                Modifier.requiredSize(lay.w.dp, lay.h.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // The logo and the row share this box and can overlap; only the row's top padding
                // keeps them apart.
                logo(Modifier.align(Alignment.TopStart).padding(start = 80.dp, top = 40.dp))

                Row(
                    Modifier.fillMaxSize().padding(start = SignInLayout.PAD_X.dp, top = SignInLayout.TOP.dp, end = SignInLayout.PAD_X.dp, bottom = SignInLayout.BOTTOM.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // The left panel keeps a fixed width; the phone sign-in
                    // panel fills the rest when shown.
                    Box(Modifier.width(SignInLayout.LEFT.dp), contentAlignment = Alignment.TopStart) { left() }

                    if (showQr) {
                        Spacer(Modifier.width(SignInLayout.GAP.dp))
                        // weight(1f) gives the phone panel all the width left after the left panel
                        // and the gap; without a QR the row holds only the left panel.
                        Box(Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.Center) {
                            PhoneFirst(appId!!, dev.signedByPhone, lay, false)
                        }
                    }
                }

                // The app version anchors the bottom-right corner.
                Label(
                    trf("Version %s", ltrPiece(BuildConfig.VERSION_NAME)),
                    Type.xs.copy(color = Pal.ink4, fontSize = 17.sp),
                    Modifier.align(Alignment.BottomEnd).padding(end = 80.dp, bottom = 30.dp),
                )
            }
        }
    }
}

// Drawing helpers for the step badges and the QR code cells, and the focus handler of a text field.

private fun DrawScope.drawStepBadge(i: Int) {
    // Icons are designed on a 24-unit grid: s is pixels per unit, so a 28-pixel canvas gives s of
    // about 1.17, with strokes 1.7 units wide.
    val s = size.minDimension / 24f
    val sw = 1.7f * s
    val stroke = Stroke(width = sw, cap = StrokeCap.Round, join = StrokeJoin.Round)
    val c = Color.White
    // Index 0 draws a closed outline with a circle, 1 a rounded rectangle with three dots and a
    // line, and every other index a rounded rectangle, a base line and a tick-shaped polyline.
    when (i) {
        0 -> {
            drawPath(stepBadgePath(s, floatArrayOf(4f, 8f, 7f, 8f, 8.5f, 6f, 15.5f, 6f, 17f, 8f, 20f, 8f, 20f, 19f, 4f, 19f), close = true), c, style = stroke)
            drawCircle(c, 3.5f * s, Offset(12f * s, 13f * s), style = stroke)
        }
        1 -> {
            drawRoundRect(c, topLeft = Offset(3f * s, 6f * s), size = Size(18f * s, 12f * s), cornerRadius = CornerRadius(2f * s), style = stroke)
            for (x in listOf(7f, 11f, 15f)) drawCircle(c, 1f * s, Offset(x * s, 10f * s))
            drawLine(c, Offset(7f * s, 14f * s), Offset(17f * s, 14f * s), sw, StrokeCap.Round)
        }
        else -> {
            drawRoundRect(c, topLeft = Offset(3f * s, 4f * s), size = Size(18f * s, 12f * s), cornerRadius = CornerRadius(2f * s), style = stroke)
            drawLine(c, Offset(8f * s, 20f * s), Offset(16f * s, 20f * s), sw, StrokeCap.Round)
            drawPath(stepBadgePath(s, floatArrayOf(9f, 10f, 11f, 12f, 15f, 8f)), c, style = stroke)
        }
    }
}

/**
 * p holds x,y pairs in grid units: the first pair moves the pen and each later pair draws a line,
 * all multiplied by s; p[0], p[1] and p[i + 1] are read unchecked, so the array needs an even
 * length of at least two.
 */
private fun stepBadgePath(s: Float, p: FloatArray, close: Boolean = false) = Path().apply {
    moveTo(p[0] * s, p[1] * s)
    var i = 2
    while (i < p.size) { lineTo(p[i] * s, p[i + 1] * s); i += 2 }
    if (close) close()
}

// ---------- QR rendering ----------

private fun DrawScope.drawQrModules(cell: Int, q: QrCode) {
    // White backdrop, then one black square per dark module, offset by a four-cell quiet zone.
    drawRect(Color.White)
    val c = cell.toFloat().coerceAtLeast(1f)
    val quiet = 4 * c
    for (y in 0 until q.size) for (x in 0 until q.size) {
        if (q[x, y]) drawRect(Color.Black, Offset(quiet + x * c, quiet + y * c), Size(c, c))
    }
}

// Keeps the field's focused flag in step with its focus state.
private fun onFieldFocusChanged(focused: MutableState<Boolean>, state: FocusState) {
    focused.value = state.isFocused
}

/**
 * Multiplies before converting: k 1.2 and v 22 give 26.4 dp.
 */
private fun scaledDp(
    k: Float,
    v: Float,
) = (v * k).dp

/**
 * The same scaling for text: k 1.5 and v 36 give 54 sp; sp sizes also follow the font scale, which
 * the providers here set to 1.
 */
private fun scaledSp(
    k: Float,
    v: Float,
) = (v * k).sp

/**
 * The title is 36 sp times k with a 43 times k line height, up to two lines, aligned as the caller
 * asks.
 */
@Composable
private fun phoneFirstTitle(
    k: Float,
    a: TextAlign,
) = Label(
    "Sign in with your phone",
    Type.lg.copy(fontSize = scaledSp(k, 36f), textAlign = a, lineHeight = scaledSp(k, 43f)),
     lines = 2,
)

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
    // The line height is 1.45 times the font size, so 17 sp at k 1 gives about 24.65 sp; up to
    // four lines hold the hint with its unbroken host and id.
    Label(
        hint,
        Type.xs.copy(
            color = Color(0xFF8E95A6),
            fontSize = scaledSp(k, smallF),
            fontWeight = FontWeight.Medium,
            textAlign = a,
            lineHeight = scaledSp(k, smallF * 1.45f),
        ),
         lines = 4,
    )
}
