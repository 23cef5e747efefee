package com.zalrizo.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.zalrizo.desktop.play.Player

// Content of the volume control: a mute icon, and a bar whose filled width follows the player's level.
@Composable
private fun volumeContent(player: Player, modifier: Modifier) {
    val level = player.level
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        RoundIcon(
            if (player.muted) "volume_off" else "volume_up",
            size = 40.dp,
            onClick = { player.toggleMute() },
        )
        Spacer(Modifier.width(12.dp))
        // The handlers are built once per player, so recomposing does not create new handler
        // objects for the pointer inputs.
        val tapHandler = remember(player) { volumeTapHandler(player) }
        val dragHandler = remember(player) { volumeDragHandler(player) }
        // Tap and drag are installed as separate pointer inputs, so each gesture detector runs on
        // its own.
        Box(
            Modifier.width(140.dp).height(24.dp)
                .pointerInput(Unit, tapHandler)
                .pointerInput(Unit, dragHandler),
            contentAlignment = Alignment.CenterStart,
        ) {
            // translucent track behind the filled level bar
            Box(Modifier.fillMaxWidth().height(5.dp).background(Color(0x4DFFFFFF), RoundedCornerShape(3.dp)))
            // Level is treated as 0 to 100, so 50 fills half of the 140 dp track (70 dp). When
            // muted, the bar is empty whatever the level is.
            Box(
                Modifier.fillMaxWidth(if (player.muted) 0f else level / 100f).height(5.dp)
                    .background(Pal.white, RoundedCornerShape(3.dp)),
            )
        }
    }
}
