/*
 * Draws the Settings tab and the pieces its lines are built from. SettingsScreen keeps the chosen
 * part in local state, lists Part.entries on the left and draws the chosen part's lines on the
 * right. Many lines write through session.updateSettings with a changed copy of AppSettings, while
 * others call session methods directly. ProfilesPart and ProfileEditor keep the profile being
 * edited in local state. When Save is tapped, they hand that state to ProfileSaveAction. SetLine
 * lays out each line and draws a divider under it unless it is marked last.
 */
package com.zalrizo.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zalrizo.desktop.BuildConfig
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.data.AVATARS
import com.zalrizo.desktop.data.AppSettings
import com.zalrizo.desktop.data.MAX_PROFILES
import com.zalrizo.desktop.data.PatchUpdate
import com.zalrizo.desktop.data.Profile
import com.zalrizo.desktop.data.SKIP_INTRO_CHOICES
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** One settings line: title and hint on the left; keys, an icon or a value on the right. */
@Composable
fun SetLine(
    title: String, hint: String = "", icon: String = "", keys: (@Composable () -> Unit)? = null,
    last: Boolean = false, onClick: (() -> Unit)? = null, value: (@Composable () -> Unit)? = null,
) {
    // The row is a lambda taking the lit flag, so the same layout serves both a pressable line,
    // which highlights while lit, and a plain line, which never does.
    val line: @Composable (Boolean) -> Unit = { lit ->
        Row(
            Modifier.fillMaxWidth().background(if (lit) Pal.hover else Color.Transparent, RoundedCornerShape(10.dp))
                .padding(horizontal = 10.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The text column takes the remaining width, pushing the icon, the keys and the value
            // to the right edge, in that order.
            Column(Modifier.weight(1f)) {
                Label(title, Type.md)
                if (hint.isNotEmpty()) Label(hint, Type.xs.copy(color = Pal.ink3), lines = 2)
            }
            if (icon.isNotEmpty()) Icon(icon, 18.dp, Pal.ink3)
            keys?.invoke()
            value?.invoke()
        }
    }
    // Only a line with onClick is wrapped in Pressable; the divider is drawn outside it and never
    // highlights.
    if (onClick != null) Pressable(onClick, Modifier.fillMaxWidth()) { p -> line(p.lit) } else line(false)
    if (!last) Box(Modifier.fillMaxWidth().height(1.dp).background(Pal.line))
}

/** Key caps; the words "or" and "to" stand between them as plain text. */
@Composable
fun Keys(vararg keys: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        for (k in keys) {
            // Only the exact words "or" and "to" are drawn as plain text; any other string, such
            // as "Space", becomes a key cap.
            if (k == "or" || k == "to") Label(k, Type.xs.copy(color = Pal.ink4))
            else Label(k, Type.xs.copy(color = Pal.white),
                Modifier.background(Pal.surface2, RoundedCornerShape(6.dp)).border(1.dp, Pal.line2, RoundedCornerShape(6.dp))
                    .padding(horizontal = 8.dp, vertical = 3.dp))
        }
    }
}

/** One pill per choice; [on] is the index of the chosen one. [wrap]: the pills run onto more lines. */
@Composable
private fun Choice(labels: List<String>, on: Int, wrap: Boolean = false, pick: (Int) -> Unit) {
    // A pill is selected when its index equals on, so an on of -1, as from an indexOf that found
    // nothing, leaves every pill unselected.
    val pills: @Composable () -> Unit = { labels.forEachIndexed { i, l -> Pill(l, selected = i == on) { pick(i) } } }
    // The wrapping layout is capped at 620 dp and lines its pills up against the end, with 8 dp
    // between pills and 8 dp between lines.
    if (wrap) FlowRow(Modifier.widthIn(max = 620.dp), Arrangement.spacedBy(8.dp, Alignment.End), Arrangement.spacedBy(8.dp)) { pills() }
    else Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { pills() }
}

/** A line that turns a setting on or off. */
@Composable
private fun Toggle(title: String, hint: String, on: Boolean, flip: () -> Unit) =
    SetLine(title, hint, onClick = flip, value = { OnOffSwitch(on) })

/** The Settings tab: the parts on the left, the chosen part's lines on the right. */
@Composable
fun SettingsScreen(session: Session) {
    // The chosen part is local state, so the screen opens on Player each time it enters the
    // composition.
    var part by remember { mutableStateOf(Part.Player) }
    // A jump from Help or from a prompt opens its part once.
    LaunchedEffect(SettingsJump.part) {
        // SettingsJump.part holds a part's name, and a name that matches no entry is dropped;
        // clearing it afterwards stops the same jump from opening the part again.
        val jump = SettingsJump.part ?: return@LaunchedEffect
        Part.entries.firstOrNull { it.name == jump }?.let { part = it }
        SettingsJump.part = null
    }
    val s = session.settings
    // Each line turns its choice into a transform that copies AppSettings with one field changed,
    // and passes it on to session.updateSettings.
    val set = { f: (AppSettings) -> AppSettings -> session.updateSettings(f) }
    Row(Modifier.fillMaxSize().padding(horizontal = Cj.pad)) {
        Column(Modifier.width(320.dp).verticalScroll(rememberScrollState())) {
            for (p in Part.entries) Pressable({ part = p }, Modifier.fillMaxWidth()) { pr ->
                Row(
                    Modifier.fillMaxWidth().background(
                        if (p == part) Pal.surface2 else if (pr.lit) Pal.hover else Color.Transparent, RoundedCornerShape(12.dp),
                    ).padding(horizontal = 14.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // An icon named with the g: prefix is drawn by KindIcon with the prefix
                    // removed; any other is drawn by Icon.
                    if (p.icon.startsWith("g:")) KindIcon(p.icon.removePrefix("g:"), 20.dp, 20.dp) else Icon(p.icon, 20.dp)
                    Spacer(Modifier.width(12.dp))
                    Label(p.label, Type.md.copy(color = if (p == part) Pal.white else Pal.ink2))
                }
            }
        }
        Spacer(Modifier.width(34.dp))
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            Label(part.label, Type.xl)
            Label(part.sub, Type.sm.copy(color = Pal.ink3), lines = 2)
            Spacer(Modifier.height(16.dp))
            when (part) {
                Part.Player -> {
                    SetLine("Picture", "Keep the shape, fill the screen or stretch") {
                        Choice(listOf("Keep", "Fill", "Stretch"), s.picture) { v -> set { it.copy(picture = v) } }
                    }
                    SetLine("Back or forward by") {
                        // Only a stored 30 selects the second pill, and any other value shows 10
                        // s; picking writes either 30 or 10.
                        Choice(listOf("10 s", "30 s"), if (s.skipSec == 30) 1 else 0) { v -> set { it.copy(skipSec = if (v == 1) 30 else 10) } }
                    }
                    SetLine("Skip the intro", "In the first minutes of an episode") {
                        // Zero is labelled Off and every other choice as seconds; a stored value
                        // not in SKIP_INTRO_CHOICES gives index -1, so no pill is selected.
                        Choice(SKIP_INTRO_CHOICES.map { if (it == 0) "Off" else "$it s" }, SKIP_INTRO_CHOICES.indexOf(s.skipIntro)) { v ->
                            set { it.copy(skipIntro = SKIP_INTRO_CHOICES[v]) }
                        }
                    }
                    Toggle("Next episode by itself", "", s.autoNext) { set { it.copy(autoNext = !it.autoNext) } }
                    Toggle("Night sound", "Loud scenes quieter, voices clearer", s.night) { set { it.copy(night = !it.night) } }
                    Toggle("Previews", "A film plays on its tile while you look at it", s.previews) { set { it.copy(previews = !it.previews) } }
                    Toggle("Sound in previews", "", s.previewSound) { set { it.copy(previewSound = !it.previewSound) } }
                }
                Part.Subtitles -> {
                    SetLine("Size") { Choice(listOf("Small", "Medium", "Large"), s.subSize) { v -> set { it.copy(subSize = v) } } }
                    Toggle("Dark box behind the text", "", s.subBox) { set { it.copy(subBox = !it.subBox) } }
                    Toggle("Yellow text", "", s.subYellow) { set { it.copy(subYellow = !it.subYellow) } }
                }
                Part.Keys -> {
                    SettingsBlocks.generalShortcuts(this)
                    Spacer(Modifier.height(18.dp))
                    SettingsBlocks.liveTvShortcuts(this)
                    Spacer(Modifier.height(18.dp))
                    SettingsBlocks.filmShortcuts(this)
                    Spacer(Modifier.height(18.dp))
                    SettingsBlocks.fullScreenShortcuts(this)
                }
                Part.Profiles -> ProfilesPart(session)
                // A kids profile gets a line from SettingsBlocks in place of the toggle; otherwise
                // a tap locks adult content when it is shown and asks for it when it is hidden.
                Part.Adult ->
                    if (session.profile.kids) SettingsBlocks.kidsAdultContentLine(this)
                    else Toggle("Show adult content", "On this profile", session.adultShown) {
                        if (session.adultShown) session.lockAdult() else session.askAdult()
                    }
                Part.Parental -> {
                    // The typed PIN is local to this part, so it is lost when another part is
                    // chosen.
                    var pin by remember { mutableStateOf("") }
                    Box(Modifier.width(260.dp)) {
                        // Input is taken only while it is all digits and at most 8 long, and
                        // anything else leaves the field as it was; the label reads New PIN until
                        // a PIN hash is stored.
                        Field(if (s.pinHash.isEmpty()) "New PIN" else "Change the PIN", pin, "", secret = true) { v ->
                            if (v.length <= 8 && v.all { it.isDigit() }) pin = v
                        }
                    }
                    Spacer(Modifier.height(12.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Save needs at least 4 digits, and a shorter PIN is ignored without a
                        // message; after a save the field is cleared.
                        Pill("Save the PIN", primary = true) { if (pin.length >= 4) { session.setPin(pin); pin = "" } }
                        if (s.pinHash.isNotEmpty()) Pill("Remove the PIN") { session.setPin(null) }
                    }
                }
                Part.Channels -> {
                    Toggle("Open Live TV on the last channel", "", s.openLast) { set { it.copy(openLast = !it.openLast) } }
                    SetLine("My countries", "Put your countries first", onClick = { session.pickingCountries = true })
                    // This toggle reads and writes session.onlyMine rather than AppSettings.
                    Toggle("Only my countries", "Hide the other countries", session.onlyMine) { session.useOnlyMine(!session.onlyMine) }
                }
                Part.Server -> SetLine("Server", session.serverName) {
                    // modes and the labels are in the same order, so an index maps to its mode; a
                    // stored mode outside the list selects no pill.
                    val modes = listOf("auto", "main", "backup", "vpn")
                    Choice(listOf("Auto", "Main", "Backup", "VPN"), modes.indexOf(s.serverMode)) { v -> set { it.copy(serverMode = modes[v]) } }
                }
                Part.Start -> {
                    SetLine("Language") {
                        // The pills show the second value of each LANGUAGES entry and write back
                        // the first; a stored code with no entry selects no pill.
                        Choice(LANGUAGES.map { it.second }, LANGUAGES.indexOfFirst { it.first == s.lang }, wrap = true) { v -> set { it.copy(lang = LANGUAGES[v].first) } }
                    }
                    SetLine("Clock", last = true) { Choice(listOf("Automatic", "12 hours", "24 hours"), s.clock) { v -> set { it.copy(clock = v) } } }
                }
                Part.App -> {
                    // What the update check found, when neither the patch card nor the release prompt shows.
                    var found by remember { mutableStateOf("") }
                    val scope = rememberCoroutineScope()
                    // The hint shows session.refreshed, or nothing when it is null.
                    SetLine(trf("Version %s", BuildConfig.VERSION_NAME), session.refreshed ?: "")
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.padding(top = 12.dp)) {
                        Pill("Refresh the lists", icon = "refresh") { session.refreshLists() }
                        Pill("Check for updates") {
                            // updateAsked is set before the check starts, and found is cleared so
                            // an old message doesn't stay up while the check runs.
                            session.updateAsked = true; found = ""
                            scope.launch {
                                // recheck runs on the IO dispatcher. found stays empty when it
                                // reports a ready patch or when Updates.available returns
                                // non-null; otherwise PatchUpdate.failed chooses between the two
                                // messages.
                                val ready = withContext(Dispatchers.IO) { PatchUpdate.recheck() }
                                found = when {
                                    ready || Updates.available(session.config) != null -> ""
                                    PatchUpdate.failed -> "The update check failed."
                                    else -> "This is the newest version."
                                }
                            }
                        }
                    }
                    if (found.isNotEmpty()) Label(found, Type.sm.copy(color = Pal.ink3), Modifier.padding(top = 10.dp))
                }
                Part.Out -> Pill("Sign out", icon = "exit", primary = true, onClick = SessionSignOutAction(session))
            }
        }
    }
}

/** The profiles, each with Edit, and the add tile while there are fewer than 5. */
@Composable
private fun ProfilesPart(session: Session) {
    var editing by remember { mutableStateOf<Profile?>(null) }
    var adding by remember { mutableStateOf(false) }
    // A kids profile shows Kids as its hint.
    for (p in session.profiles) SetLine(p.name, if (p.kids) "Kids" else "", value = {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Avatar(p.avatar, 40.dp, kids = p.kids)
            // Edit and the add tile each clear the other's flag, so only one editor is open at a
            // time.
            Pill("Edit") { editing = p; adding = false }
            // Remove shows only while more than one profile exists, and only on profiles with a
            // non-empty id, so the last profile can't be removed here.
            if (session.profiles.size > 1 && p.id.isNotEmpty()) Pill("Remove") { session.removeProfile(p) }
        }
    })
    // The add tile shows while there are fewer than MAX_PROFILES profiles.
    if (session.profiles.size < MAX_PROFILES) {
        Spacer(Modifier.height(16.dp))
        Pressable({ adding = true; editing = null }, content = SettingsBlocks.smallAddProfileTile)
    }
    if (adding || editing != null) {
        Spacer(Modifier.height(16.dp))
        // onClose clears both flags, which hides the editor.
        ProfileEditor(session, editing) { adding = false; editing = null }
    }
}

/** Name, face, kids and lock of a new profile ([profile] null) or of [profile]. */
@Composable
fun ProfileEditor(session: Session, profile: Profile?, onClose: () -> Unit) {
    // For a new profile, a blank Profile holding session.freeAvatar() only seeds the fields;
    // saving adds a profile built from the fields, not from this object.
    val p = profile ?: Profile("", "", 0, false, session.freeAvatar())
    // Each field's state is keyed on p, so opening the editor on another profile resets the name,
    // note, lock, kids flag and avatar to that profile's values.
    val name = remember(p) { mutableStateOf(p.name) }
    val note = remember(p) { mutableStateOf("") }
    val locked = remember(p) { mutableStateOf(p.locked) }
    val kids = remember(p) { mutableStateOf(p.kids) }
    val avatar = remember(p) { mutableIntStateOf(p.avatar) }
    Column(
        Modifier.width(560.dp).background(Pal.surface, RoundedCornerShape(Dim.radiusLg))
            .border(1.dp, Pal.line2, RoundedCornerShape(Dim.radiusLg)).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Label(if (profile == null) "New profile" else "Edit profile", Type.xl)
        // Names are cut to 20 characters as they are typed.
        Field("Name", name.value, "") { name.value = it.take(20) }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Faces run from 0 until AVATARS; the ring shows on the picked face and on any face
            // while it is lit.
            for (a in 0 until AVATARS) Pressable({ avatar.intValue = a }) { pr -> Avatar(a, 56.dp, ring = pr.lit || a == avatar.intValue) }
        }
        Toggle("Kids profile", "No adult content", kids.value) { kids.value = !kids.value }
        Toggle("Lock with the parental PIN", "", locked.value, ) { locked.value = !locked.value }
        if (note.value.isNotEmpty()) Label(note.value, Type.sm.copy(color = Pal.redSoft), lines = 2)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Save hands ProfileSaveAction the same states that saveProfileEditor takes, so a
            // refused save can write its note back into this editor.
            Pill("Save", primary = true, onClick = ProfileSaveAction(session, profile == null, onClose, p, name, note, locked, kids, avatar))
            Pill("Cancel", onClick = onClose)
        }
    }
}

/** Adds the new profile or updates [p]; a blank name or a sixth profile leaves a [note] instead. */
internal fun saveProfileEditor(
    session: Session, isNew: Boolean, onClose: () -> Unit, p: Profile, name: MutableState<String>,
    note: MutableState<String>, locked: MutableState<Boolean>, kids: MutableState<Boolean>, avatar: MutableIntState,
) {
    // The checks run in order: a blank name first, then, for a new profile, the add itself. On
    // either failure the note is set and onClose is skipped, so the editor stays open.
    if (name.value.isBlank()) { note.value = tr("Type a name."); return }
    if (isNew) {
        // A new profile is added from the untrimmed name, while an edit trims it and cuts it to 20
        // characters.
        if (!session.addProfile(name.value, kids.value, avatar.intValue, locked.value)) { note.value = tr("There are 5 profiles already."); return }
    } else session.updateProfile(p.copy(name = name.value.trim().take(20), kids = kids.value, avatar = avatar.intValue, locked = locked.value))
    // onClose runs only after a successful add or after an update.
    onClose()
}
