package com.zalrizo.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.Stage
import com.zalrizo.desktop.play.Player

private val NoticeAmber = Color(0xFFFFB547)

@Composable
fun NoticeLine(text: String, modifier: Modifier = Modifier) {
    // RoundedCornerShape(50) means 50 percent, which gives a pill shape. Padding comes after the
    // border, so the content sits inside the outline.
    Row(
        modifier
            .background(Color(0xFF2B1C16), RoundedCornerShape(50))
            .border(1.dp, NoticeAmber.copy(alpha = 0.35f), RoundedCornerShape(50))
            .padding(horizontal = 14.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon("mega", 16.dp, NoticeAmber)
        Spacer(Modifier.width(8.dp))
        Label(text, style = Type.sm.copy(color = Color(0xFFFFD9A0)))
    }
}

@Composable
fun AppRoot(session: Session, player: Player) {
    Box(Modifier.fillMaxSize().background(Pal.bg)) {
        // Pick the screen for the current boot stage.
        when (val s = session.stage) {
            Stage.SignIn -> SignInScreen(session)
            is Stage.Preparing -> Preparing(s)
            is Stage.Failed -> Failed(
                s.text,
                remember(session) { { session.retryBoot() } },
                remember(session) { session::signOut },
            )
            // While pickingProfile is true, the profile picker takes the place of the shell even
            // though boot is Ready.
            Stage.Ready -> if (session.pickingProfile) ProfilePicker(session) else Shell(session, player)
        }

        // Drawn after the stage screen, so these hosts sit on top of whichever screen is showing
        // in this Box, and stay in place when the stage changes.
        VideoHost(player)
        FrameMeterHost(player)
        LaunchedEffect(Unit) {
        }
        StartIntroHost(session)
    }
}
