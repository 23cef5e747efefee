package com.zalrizo.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalrizo.desktop.Session

// The ProfilePicker screen: the profile row, the add-profile tile, and the PIN entry shown for a locked profile.
// Declared elsewhere in this file:
//   private fun tryPin(session: Session, profile: Profile, pin: MutableState<String>, asking: MutableState<Profile?>, wrong: MutableState<Boolean>)
//   @Composable private fun pressedProfileContent(profile: Profile, press: Press)
@Composable
fun ProfilePicker(session: Session) {
    Column(
        modifier = Modifier.fillMaxSize().background(
            brush = Brush.radialGradient(listOf(Color(0xFF2A0F14), Pal.bg), radius = 1300f)
        ),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Label("Who is watching?", Type.hero)
        Spacer(Modifier.height(44.dp))
        // Kept as a MutableState instead of a delegated var so it can be passed to tryPin, which
        // receives the state object rather than a value.
        val asking = remember { mutableStateOf<com.zalrizo.desktop.data.Profile?>(null) }
        var adding by remember { mutableStateOf(false) }
        Row(horizontalArrangement = Arrangement.spacedBy(34.dp), verticalAlignment = Alignment.Top) {
            for (p in session.profiles) {
                // Keyed on p and session, so the click handler is rebuilt when either changes and
                // never picks a stale profile.
                val onPick = remember(p, session) {
                    {
                        // A locked profile asks for a PIN only when a PIN hash is stored. Without
                        // a stored hash, a locked profile opens directly like any other.
                        if (p.locked && session.settings.pinHash.isNotEmpty()) asking.value = p
                        else session.chooseProfile(p)
                    }
                }
                Pressable(onClick = onPick) { press -> pressedProfileContent(p, press) }
            }
            // The add tile shows only while there are fewer than 5 profiles. At 5 or more it is
            // not composed at all.
            if (session.profiles.size < 5) {
                val onAdd = remember { { adding = true } }
                // + "Add" tile
                Pressable(onClick = onAdd) { press ->
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Box(
                            modifier = Modifier.size(150.dp).clip(CircleShape)
                                .background(
                                    if (press.focused) Pal.bg3 else Pal.bg2,
                                    CircleShape,
                                )
                                .border(
                                    if (press.focused) 3.dp else 1.5.dp,
                                    if (press.focused) Color.White else Color.White.copy(alpha = 0.16f),
                                    CircleShape,
                                ),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text("+", color = Pal.fg3, fontFamily = Type.display,
                                fontWeight = FontWeight.Light, fontSize = 46.sp, lineHeight = 46.sp)
                        }
                        Spacer(Modifier.height(12.dp))
                        Label("Add", Type.lg.copy(
                            color = if (press.focused) Pal.fg else Pal.fg2,
                            fontWeight = FontWeight.SemiBold,
                        ))
                    }
                }
            }
        }
        // Inline PIN entry for a locked profile that was clicked.
        val p = asking.value
        if (p != null) {
            Spacer(Modifier.height(30.dp))
            // Keyed on p, so picking a different locked profile starts with an empty PIN and no
            // error, rather than carrying over the last attempt.
            val pin = remember(p) { mutableStateOf("") }
            val wrong = remember(p) { mutableStateOf(false) }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Bottom) {
                Box(modifier = Modifier.width(240.dp), contentAlignment = Alignment.TopStart) {
                    // Enter in the field and the Open pill both call tryPin with the same states.
                    val submit = remember(pin, session, p, wrong) { { tryPin(session, p, pin, asking, wrong) } }
                    Field(
                        trf("PIN for %s", p.name),
                        pin.value,
                        "",
                        masked = true,
                        onSubmit = submit,
                        onChange = { pin.value = it },
                    )
                }
                Pill("Open", accent = true,
                    onClick = { tryPin(session, p, pin, asking, wrong) })
                // Clearing asking removes the whole PIN row, which also drops the remembered pin
                // and wrong states.
                val onCancel = remember { { asking.value = null } }
                Pill("Cancel", onClick = onCancel)
            }
            if (wrong.value) Label("That PIN is not right.", Type.sm.copy(color = Pal.redSoft))
        }
        if (adding) {
            // The trailing lambda clears adding, which takes the editor out of composition.
            ProfileEditor(session, null) { adding = false }
        }
    }
}
