/*
 * Shows the profile picker and switches between three views using two remembered flags: the grid
 * of profiles plus an add tile, a PIN prompt for a locked profile, and the new-profile form.
 * Picking an unlocked profile passes it straight to session.chooseProfile. Picking a locked one
 * stores it in asking, and it is chosen only after a matching PIN.
 */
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.data.Profile
import com.zalrizo.desktop.data.hashPin

/** First screen: who's watching? */
@Composable
fun ProfilePicker(session: Session) {
    // adding being true shows NewProfileForm, unless a PIN prompt is open.
    var adding by remember { mutableStateOf(false) }
    // Holds the locked profile waiting for its PIN; null means no prompt is shown.
    var asking by remember { mutableStateOf<Profile?>(null) }

    // Escape only acts while a PIN prompt is open, and clearing asking returns to the grid. Other
    // keys are ignored here.
    Box(Modifier.fillMaxSize().background(Pal.bg).padding(64.dp.s)
            .deskKeys { k -> if (k == Key.Escape && asking != null) asking = null }) {
        // Copied to a local val because the delegated var asking cannot be smart-cast to non-null.
        val p = asking
        if (p != null && !adding) {
            // These are remembered inside this branch, so they are dropped when the prompt closes,
            // and the next prompt starts with an empty field and no error.
            var pin by remember { mutableStateOf("") }
            var wrong by remember { mutableStateOf(false) }

            // Compares the entered PIN's hash with the stored one; a miss clears the field.
            fun tryPin() {
                // Every locked profile is checked against the single pinHash in session.settings,
                // not against a value stored per profile.
                if (hashPin(pin) == session.settings.pinHash) {
                    // asking is cleared first so the prompt is gone once the chosen profile takes
                    // over.
                    asking = null
                    session.chooseProfile(p)
                } else {
                    // wrong stays true while the user types a second attempt; only a correct PIN
                    // or closing the prompt resets it.
                    wrong = true
                    pin = ""
                }
            }

            Column(Modifier.align(Alignment.Center), verticalArrangement =
                Arrangement.spacedBy(24.dp.s), horizontalAlignment = Alignment.CenterHorizontally) {
                Avatar(p.avatar, 150.dp, kids = p.kids)
                Label(p.name, Type.lg)
                // Only digits are kept, at most six of them.
                BasicTextField(pin, onValueChange = { pin = it.filter(Char::isDigit).take(6) },
                    keyboardActions = KeyboardActions(onDone = { tryPin() }), singleLine = true)
                if (wrong) Label(s("wrong_pin"), Type.sm)
            }
            // Ends the Box content here so the grid is not drawn under the prompt.
            return@Box
        }
        // The form's callback sets adding back to false, which brings the grid back.
        if (adding) { NewProfileForm(session) { adding = false }; return@Box }

        Column(Modifier.align(Alignment.Center), verticalArrangement =
            Arrangement.spacedBy(40.dp.s), horizontalAlignment = Alignment.CenterHorizontally) {
            Label(s("who_is_watching"), Type.xxl)

            Row(horizontalArrangement = Arrangement.spacedBy(48.dp.s)) {
                // One tile per profile, in the order session.profiles gives them; p shadows the
                // outer local.
                session.profiles.forEach { p ->
                    Button(onClick = { if (p.locked) asking = p else session.chooseProfile(p) }) { pr ->
                        Column(verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.CenterHorizontally) {
                            // A lit tile gets a white ring around its avatar.
                            Box(Modifier.border(if (pr.lit) 4.dp else 0.dp, Pal.white,
                                RoundedCornerShape(26.dp)).padding(if (pr.lit) 4.dp else 0.dp)) {
                                Avatar(p.avatar, 150.dp, kids = p.kids)
                            }
                            Spacer(Modifier.height(14.dp))
                            // The name turns white on the lit tile, matching the ring drawn around
                            // its avatar.
                            Label(p.name, Type.lg.copy(color = if (pr.lit) Pal.white else Pal.ink2))
                            if (p.locked) Label("\uD83D\uDD12", Type.sm)
                        }
                    }
                }
                // The add tile always comes after every profile tile in the same row.
                Button(onClick = { adding = true }) {
                    Column(verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally) {
                        Box(Modifier.size(150.dp.s).background(Pal.surface,
                            RoundedCornerShape(22.dp.s)).border(1.dp, Pal.hair,
                            RoundedCornerShape(22.dp.s)), contentAlignment = Alignment.Center) {
                            Label("+", Type.xl.copy(fontSize = 72.sp.s))
                        }
                        Spacer(Modifier.height(14.dp))
                        Label(s("add_profile"), Type.lg.copy(color = Pal.ink2))
                    }
                }
            }
        }
    }
}
