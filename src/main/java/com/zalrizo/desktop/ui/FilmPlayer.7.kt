package com.zalrizo.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalrizo.desktop.Route
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.play.Player

/** The playback speeds offered in the speed pane. */
private val SPEEDS = listOf(0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 1.75f, 2.0f)

@Composable
private fun PlayerPanelRows(
    player: Player, session: Session, r: Route.Play, catchup: Boolean,
    paneDelegate: MutableState<Pane>, pictureDelegate: MutableIntState,
) {
    var pane by paneDelegate
    var picture by pictureDelegate
    PanelRow("Start over") { player.seekTo(0); pane = Pane.None }
    PanelRow("Speed", if (player.speed == 1f) tr("Normal") else "${player.speed}\u00d7") {
        pane = Pane.Speed
    }
    // Picture size cycles through the three modes and is saved to the session settings.
    PanelRow("Picture size", tr(PICTURES[picture].first)) {
        // Wraps after the third mode (2 becomes 0), so PICTURES must hold at least three entries
        // for the index to stay valid.
        picture = (picture + 1) % 3
        // Runs after the increment, so the saved setting is the newly shown mode.
        session.updateSettings { it.copy(pictureSize = picture) }
    }
    // Shows the server in use and the one it will try next, if the line has another.
    val other = session.otherServer()
    PanelRow("Change server",
        other?.let { trf("In use: %s \u00b7 try %s", tr(session.serverName), tr(it)) }
            ?: tr("No other server for this line")) {
        // The pane closes only when the switch succeeds; otherwise the panel stays open on this
        // row.
        if (player.tryOtherServer()) pane = Pane.None
    }
    PanelRow("Report a problem",
        tr(if (r.kind == "episode") "About this episode" else if (catchup) "About this channel" else "About this film")) {
        pane = Pane.Report
    }
}

@Composable
private fun SpeedRows(player: Player, paneDelegate: MutableState<Pane>) {
    var pane by paneDelegate
    SPEEDS.forEach { s ->
        PanelRow(if (s == 1f) tr("Normal") else "${s}\u00d7", selected = player.speed == s) {
            player.changeSpeed(s); pane = Pane.None
        }
    }
}

/** The replay / fast-forward rings — circular so a glyph sits centred, and lit whole. */
@Composable
private fun SkipButton(forward: Boolean, sec: Int, p: Press) {
    // A 50 percent corner radius on a square box makes a circle.
    Box(
        Modifier.size(84.dp)
            .background(if (p.lit) Color(0x33FFFFFF) else Color.Transparent, RoundedCornerShape(50)),
        contentAlignment = Alignment.Center,
    ) {
        Icon(if (forward) "forward" else "replay", 58.dp)
        Label(
            "$sec", Type.sm.copy(fontSize = 13.sp, fontWeight = FontWeight.ExtraBold),
            Modifier.padding(top = 4.dp),
        )
    }
}
