/*
 * Renders the "How to use" help screen from two fixed tables, the categories and the guides,
 * driven by the Compose state in HowTo. When HowTo.guide matches no guide id, the screen shows
 * category pills and the selected category's guide cards in rows of three. Clicking a card stores
 * its id in HowTo.guide, and the next recomposition draws that guide's detail view. The detail
 * view numbers each step and shows its key hints and a pill mock-up with the highlighted choice.
 * It ends with a button that passes the guide's HelpGo target to onGo and a Back button that calls
 * onBack.
 */
package com.zalrizo.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalrizo.desktop.Session

/**
 * "How to use" screen state: the open guide page and the selected category.
 */
object HowTo {
    /** Current page: null = landing grid. */
    var guide: String? by mutableStateOf(null)
    /** Landing-grid category index. */
    var cat: Int by mutableIntStateOf(0)
    /**
     * Clearing guide makes HowToScreen fall back to the landing grid, because the lookup then
     * finds no match. Setting cat to 0 selects the first category, "Watching".
     */
    fun reset() { guide = null; cat = 0 }
}

/** The landing grid's categories; a [Guide]'s cat is an index here. */
private val CATS = listOf("Watching", "Profiles and family", "Channels and countries", "Account and help")

/** One guide per [HelpGo]: what the program does there, in a few steps. */
private val GUIDES = listOf(
    Guide("live", 0, "tv", "Watch live TV", "Channels, the TV guide and full screen", listOf(
        Step("Pick a channel", "Pick a group on the left, then a channel: it plays beside the list.", listOf("Enter", "or", "Click")),
        Step("Full screen", "Double-click the picture. There, a number typed opens that channel.", listOf("F", "or", "F11"),
            Pic("Full screen", listOf("Channels", "TV guide", "Favourite", "Audio & subtitles", "More"), "TV guide")),
        Step("Change channel", "In full screen, Backspace goes to the last channel and Esc leaves.", listOf("↑", "↓", "or", "Page Up", "Page Down")),
    ), HelpGo.Live, "Open Live TV"),
    Guide("series", 0, "series", "Films and series", "Find a title, play it, pick an episode", listOf(
        Step("Find a title", "Browse the rows, or search.", listOf("Ctrl+F", "or", "/")),
        Step("More on a title", "Play, add to My List, open its page.", listOf("Right-click")),
        Step("Episodes", "While an episode plays, Episodes lists the season and S skips the intro.", listOf("S"),
            Pic("Player", listOf("Audio & subtitles", "Episodes", "Next episode", "More"), "Episodes")),
    ), HelpGo.Series, "Open Series"),
    Guide("player", 0, "play", "The player", "Keys and settings while a film plays", listOf(
        Step("Play or pause", "Volume: the arrows up and down, or the mouse wheel. M mutes.", listOf("Space", "or", "K", "or", "Click")),
        Step("Back or forward", "By 10 or 30 seconds, as Settings say. 0 to 9 jump through the film.", listOf("←", "→", "or", "J", "L"),
            Pic("Settings › Player › Back or forward by", listOf("10 s", "30 s"), "10 s")),
        Step("Picture", "Keep the shape, fill the screen or stretch", pic = Pic("Settings › Player › Picture", listOf("Keep", "Fill", "Stretch"), "Keep")),
    ), HelpGo.Player, "Open the player settings"),
    Guide("subtitles", 0, "subs", "Subtitles", "Pick them while playing, and choose how they look", listOf(
        Step("Pick subtitles", "While a film or a channel plays, Audio & subtitles lists them."),
        Step("How they look", "Settings › Subtitles: the size, a dark box behind the text, yellow text.",
            pic = Pic("Settings › Subtitles › Size", listOf("Small", "Medium", "Large"), "Medium")),
    ), HelpGo.Subtitles, "Open the subtitle settings"),
    Guide("who", 1, "account", "Change the profile", "Who is watching", listOf(
        Step("Open the profiles", "Click your face at the top right."),
        Step("Pick one", "A locked profile asks for the parental PIN first. Add makes a new one."),
    ), HelpGo.ProfilePick, "Choose a profile"),
    Guide("profiles", 1, "plus", "Add or edit a profile", "Up to 5 people, each with their own favourites, Continue watching and My List.", listOf(
        Step("Add one", "Settings › Profiles: Add profile, type a name, pick a face, Save."),
        Step("Kids or locked", "A kids profile shows no adult content. A locked one asks for the parental PIN."),
        Step("Edit or remove", "Edit changes a profile, Remove takes it away.", pic = Pic("Settings › Profiles", listOf("Edit", "Remove"), "Edit")),
    ), HelpGo.Profiles, "Open Profiles"),
    Guide("pin", 1, "lock", "Set a parental PIN", "A PIN for adult content and for locked profiles", listOf(
        Step("Open Settings", "Settings, then Parental PIN.", pic = Pic("Settings", listOf("Profiles", "Adult content", "Parental PIN"), "Parental PIN")),
        Step("Type and save", "Type 4 to 8 digits under New PIN, then Save the PIN.",
            pic = Pic("Settings › Parental PIN", listOf("Save the PIN", "Remove the PIN"), "Save the PIN")),
        Step("Where it asks", "Adult content and locked profiles ask for it. Remove the PIN stops that."),
    ), HelpGo.Parental, "Open Parental PIN"),
    Guide("adult", 1, "eye", "Show or hide adult content", "Shown or hidden on each profile. Kids profiles never see it.", listOf(
        Step("Show it", "Settings › Adult content: click Show adult content. With a parental PIN set, it asks for it."),
        Step("Hide it", "Click the line again: it hides on this profile."),
    ), HelpGo.Adult, "Open Adult content"),
    Guide("channels", 2, "list", "Manage the channels", "How Live TV lists the channels", listOf(
        Step("Open on the last channel", "Settings › Manage channels: Live TV opens on the channel you watched last."),
        Step("Go to a channel number", "In full screen: type the number, it opens by itself", listOf("0", "to", "9")),
        Step("Favourites", "In full screen, Favourite marks the channel with ★.",
            pic = Pic("Full screen", listOf("Channels", "TV guide", "Favourite"), "Favourite")),
    ), HelpGo.Channels, "Open Manage channels"),
    Guide("countries", 2, "globe", "Put your countries first", "Your countries at the top of Live TV", listOf(
        Step("Pick them", "Click the countries you watch, in the order you want them.",
            pic = Pic("My countries", listOf("Done", "Back to the usual order"), "Done")),
        Step("Only my countries", "Turn it on to hide the other countries in Live TV. Films, series and search keep everything."),
    ), HelpGo.Countries, "Pick my countries"),
    Guide("server", 3, "server", "Change the server", "Which server this computer uses", listOf(
        Step("Pick a server", "Auto moves to a server that works; Main, Backup or VPN stay on that one.",
            pic = Pic("Settings › Server", listOf("Auto", "Main", "Backup", "VPN"), "Auto")),
        Step("Refresh the lists", "Settings › About and updates: Refresh the lists loads the channels, films and series again.", pic = Pic("Settings › About and updates", listOf("Refresh the lists", "Check for updates"), "Refresh the lists")),
    ), HelpGo.Server, "Open Server"),
    Guide("account", 3, "info", "Your account and renewal", "Plan, screens and end date", listOf(
        Step("Your plan", "Account shows the plan, the screens and when it ends."),
        Step("Renew", "Pick a plan under Renew, then Pay now opens the payment page."),
        Step("Sign out", "This computer forgets the login and the lists."),
    ), HelpGo.Account, "Open Account"),
    Guide("whatsapp", 3, "help", "Talk to us on WhatsApp", "Questions about your account or the app", listOf(
        Step("Write to us", "The button opens our WhatsApp chat in your browser."),
        Step("Your App ID", "Account shows it; send it with your question."),
    ), HelpGo.WhatsApp, "Open WhatsApp"),
)

/** "How to use": the category's guides, and an open guide's steps with the button that takes you there. */
@Composable
internal fun HowToScreen(session: Session, onGo: (HelpGo) -> Unit, onBack: () -> Unit) {
    // The top padding adds 8dp below Cj.navH, so the heading starts under that height rather than
    // at the top edge.
    Column(Modifier.fillMaxSize().padding(start = Cj.pad, end = Cj.pad, top = Cj.navH + 8.dp)) {
        Label("How to use", Type.hero)
        Spacer(Modifier.height(18.dp))
        // A null or unknown id gives null here, which means the landing grid is drawn instead of a
        // broken detail view. If two guides shared an id, the first one in GUIDES would win.
        val open = GUIDES.firstOrNull { it.id == HowTo.guide }
        if (open == null) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each pill is selected when its index equals HowTo.cat. A click writes the index
                // back, and that write refilters the cards below.
                CATS.forEachIndexed { i, c -> Pill(c, selected = i == HowTo.cat) { HowTo.cat = i } }
            }
            Spacer(Modifier.height(18.dp))
            Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                // The cards are filtered on the category index and then split into rows of three.
                // Category 0 has four guides (live, series, player, subtitles), so it gets a row
                // of three and a row of one. Category 2 gets a single row of two. A category with
                // no guides gives an empty column.
                for (row in GUIDES.filter { it.cat == HowTo.cat }.chunked(3)) Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                    // Each card is a fixed 380dp wide. The lambda's p.lit flag switches the card
                    // to the Pal.hover fill and a white border. A press stores the guide's id,
                    // which opens it on the next recomposition.
                    for (g in row) Pressable({ HowTo.guide = g.id }, Modifier.width(380.dp)) { p ->
                        Column(Modifier.fillMaxWidth().height(148.dp).background(if (p.lit) Pal.hover else Pal.surface, RoundedCornerShape(Dim.radiusLg))
                            .border(1.dp, if (p.lit) Pal.white else Pal.line2, RoundedCornerShape(Dim.radiusLg)).padding(20.dp)) {
                            Icon(g.icon, 26.dp)
                            Spacer(Modifier.height(12.dp))
                            Label(g.title, Type.lg)
                            // The sub-line is clipped to two lines so every card keeps its fixed
                            // 148dp height.
                            Label(g.sub, Type.sm.copy(color = Pal.ink3), lines = 2)
                        }
                    }
                }
            }
        } else {
            // The detail view has a fixed 820dp width and its own scroll state, separate from the
            // landing grid's.
            Column(Modifier.width(820.dp).verticalScroll(rememberScrollState())) {
                Label(open.title, Type.xl)
                Label(open.sub, Type.sm.copy(color = Pal.ink3), lines = 2)
                Spacer(Modifier.height(8.dp))
                // Steps are shown in list order and numbered from 1 through i + 1, so reordering a
                // guide's step list renumbers them on screen.
                open.steps.forEachIndexed { i, st ->
                    Row(Modifier.padding(vertical = 12.dp)) {
                        // The fixed 34dp number column keeps every step's title and text lined up,
                        // whether the number has one digit or two.
                        Label("${i + 1}", Type.lg.copy(color = Pal.red), Modifier.width(34.dp))
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Label(st.title, Type.md)
                            // The step text is clipped at three lines, so longer text in GUIDES
                            // would be cut off.
                            Label(st.text, Type.sm.copy(color = Pal.ink2), lines = 3)
                            // The key list is spread as varargs, "or" and "to" entries included.
                            // For example, listOf("F", "or", "F11") passes three strings. A step
                            // with no keys draws no key row.
                            if (st.keys.isNotEmpty()) Keys(*st.keys.toTypedArray())
                            // The framed mock-up appears only when the picture's first pill list
                            // is non-empty.
                            if (st.pic.a.isNotEmpty()) Column(
                                Modifier.background(Pal.surface, RoundedCornerShape(Dim.radiusLg)).border(1.dp, Pal.line2, RoundedCornerShape(Dim.radiusLg))
                                    .padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp),
                            ) {
                                // pic.kind is the breadcrumb caption shown above the pills, for
                                // example "Settings › Player › Picture".
                                Label(st.pic.kind, Type.xs.copy(color = Pal.ink3))
                                // The first list is paired with hl and the second with hl2, and a
                                // row is drawn only for a non-empty list. A pill is shown selected
                                // when its text exactly equals its row's highlight. For
                                // Pic("Settings › Player › Picture", ["Keep", "Fill", "Stretch"],
                                // "Keep"), only Keep is lit. A highlight that is not in the list
                                // lights nothing. The empty click handlers make these pills
                                // display-only.
                                for ((keys, hl) in listOf(st.pic.a to st.pic.hl, st.pic.b to st.pic.hl2)) if (keys.isNotEmpty())
                                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { for (k in keys) Pill(k, selected = k == hl) {} }
                            }
                        }
                    }
                }
                // This gap separates the last step from the action buttons.
                Spacer(Modifier.height(16.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // The primary pill hands the guide's HelpGo value to onGo. What happens next
                    // is decided by the caller.
                    Pill(open.goLabel, primary = true) { onGo(open.go) }
                    // This button only calls onBack and does not change HowTo.guide itself.
                    Pill("Back") { onBack() }
                }
            }
        }
    }
}
