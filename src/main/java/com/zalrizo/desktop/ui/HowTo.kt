package com.zalrizo.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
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
     * Returns to the landing grid with the first category selected. Both fields are Compose state,
     * so readers recompose.
     */
    fun reset() { guide = null; cat = 0 }
}

/** The topics of the guide: what each one is about, and where its button leads. */
private val TOPICS = listOf(
    HelpGo.Live to "Watch live TV", HelpGo.Series to "Films and series", HelpGo.ProfilePick to "Change the profile",
    HelpGo.Profiles to "Add or edit a profile", HelpGo.Parental to "Set a parental PIN", HelpGo.Adult to "Show or hide adult content",
    HelpGo.Channels to "Manage the channels", HelpGo.Countries to "Put your countries first", HelpGo.Subtitles to "Subtitles",
    HelpGo.Player to "The player", HelpGo.Server to "Change the server", HelpGo.Account to "Your account and renewal",
    HelpGo.WhatsApp to "Talk to us on WhatsApp",
)

/** "How to use": the topics, and an open topic with the button that takes you there. */
@Composable
internal fun HowToScreen(session: Session, onGo: (HelpGo) -> Unit, onBack: () -> Unit) {
    Column(Modifier.fillMaxSize().padding(start = 64.dp, end = 64.dp, top = Cj.navH + 8.dp)) {
        Label("How to use", Type.hero)
        Spacer(Modifier.height(18.dp))
        val open = TOPICS.firstOrNull { it.first.name == HowTo.guide }
        if (open == null) {
            Column(Modifier.width(720.dp).verticalScroll(rememberScrollState())) {
                for ((g, title) in TOPICS) SetLine(title, icon = "chevron_right", onClick = { HowTo.guide = g.name })
            }
        } else {
            Label(open.second, Type.xl)
            Spacer(Modifier.height(16.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Pill("Take me there", primary = true) { onGo(open.first) }
                Pill("Back") { onBack() }
            }
        }
    }
}
