package com.zalrizo.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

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
    // Scrolls so the form and button stay reachable when the window is too short for the full
    // layout.
    Column(Modifier.verticalScroll(rememberScrollState())) {
        // Short mode puts the greeting on one row, drops the tagline and tightens the spacing.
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
                // Switching mode clears the error but keeps the typed code, username and password.
                Pill("App code \u00b7 fastest", selected = byCode.value) {
                    byCode.value = true
                    error.value = ""
                }
                Pill("Username and password", selected = !byCode.value) {
                    byCode.value = false
                    error.value = ""
                }
            }
            // Only one of the two forms is composed at a time, so the single requester always
            // targets the field currently shown first.
            if (byCode.value) {
                // Input is uppercased and stripped of anything but letters and digits, so a pasted
                // "k7q4-9m2x" is stored as "K7Q49M2X". The dash is only ever drawn by CodeDash.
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
                Field(
                    "Password",
                    pass.value,
                    "",
                    secret = true,
                    onNext = submit,
                ) { pass.value = it }
            }
            Pressable(submit, Modifier.fillMaxWidth()) { press ->
                Box(
                    Modifier
                        .fillMaxWidth()
                        .background(Pal.red, RoundedCornerShape(12.dp))
                        .padding(vertical = if (short) 12.dp else 15.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // The label reflects busy, but pressing the button still calls submit.
                    Label(if (busy.value) "Signing in\u2026" else "Sign in", Type.cta)
                }
            }
            // The error takes room only when non-empty and wraps to at most three lines.
            if (error.value.isNotEmpty()) {
                Label(error.value, Type.sm.copy(color = Pal.redSoft), maxLines = 3)
            }
            Label(
                if (byCode.value) "It is in your login email and WhatsApp message."
                else "Your login details are in your Brightcast welcome email.",
                Type.xs.copy(color = Color(0xFF8C93A8)),
                maxLines = 2,
            )
        }
    }
}

/**
 * Only KeyDown triggers onNext for Down arrow, so one press fires once. Returning true consumes
 * the event before the text field sees it.
 */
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
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(7.dp)) {
        Label(label, Type.xs.copy(color = Pal.muted, fontWeight = FontWeight.SemiBold))
        // When both format and secret are given, format is used and the text is not masked.
        // ImeAction.Next is chosen only when onNext exists, because KeyboardActions here reacts
        // only to Next.
        BasicTextField(
            value = value,
            onValueChange = onChange,
            singleLine = true,
            visualTransformation = format ?: if (secret) PasswordVisualTransformation() else VisualTransformation.None,
            keyboardOptions = KeyboardOptions(imeAction = if (onNext != null) ImeAction.Next else ImeAction.Done),
            keyboardActions = KeyboardActions(onNext = { onNext?.invoke() }),
            textStyle = (if (mono) Type.cta else Type.md).copy(color = Pal.fg, textAlign = TextAlign.Start),
            cursorBrush = SolidColor(Color.White),
            modifier = Modifier
                .fillMaxWidth()
                .defaultFocusHighlight(10.dp)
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
                    // The placeholder is drawn before inner() so the caret sits on top. It shows
                    // only while value is empty, and an empty placeholder draws nothing visible.
                    if (value.isEmpty()) {
                        Label(placeholder, (if (mono) Type.cta else Type.md).copy(color = Pal.dim, textAlign = TextAlign.Start))
                    }
                    inner()
                }
            },
        )
    }
}

// Shows an app code with a dash after its first four characters.
private object CodeDash : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val clean = text.text
        // Codes of four characters or fewer get no dash, so a trailing dash never appears while
        // typing the first group.
        val shown = if (clean.length <= 4) clean else "${clean.take(4)}-${clean.drop(4)}"
        // Offsets up to 4 map unchanged and later ones shift by the dash. For "K7Q49M2X" shown as
        // "K7Q4-9M2X", original 5 maps to 6 and shown 6 maps back to 5. Shown offset 5 is just
        // after the dash and maps to 4.
        val mapping = object : OffsetMapping {
            override fun originalToTransformed(offset: Int): Int =
                if (clean.length <= 4 || offset <= 4) offset else offset + 1

            override fun transformedToOriginal(offset: Int): Int =
                if (clean.length <= 4 || offset <= 4) offset else offset - 1
        }
        return TransformedText(AnnotatedString(shown), mapping)
    }
}
