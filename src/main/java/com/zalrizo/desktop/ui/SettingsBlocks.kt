/*
 * Builds composable blocks for a settings screen's shortcut help and profile controls. Small key
 * blocks each pass their labels to Keys, and section blocks stack SetLine rows in a ColumnScope,
 * handing each row one of those key blocks. Each block is a lambda held in a @JvmField val of a
 * Kotlin object, so it is created once when the object initialises and every read returns that
 * same instance. An add-profile tile takes a Press and styles its border from it, and a single row
 * covers adult content for kids profiles.
 */
package com.zalrizo.desktop.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object SettingsBlocks {
  @JvmField
  val fullScreenToggleKeys: @Composable () -> Unit = @Composable {
    // Labels and joining words such as "or" go to Keys as separate strings, in display order.
    Keys("Double-click", "or", "F", "or", "F11", "or", "Alt+Enter")
  }

  @JvmField
  val leaveFullScreenKeys: @Composable () -> Unit = @Composable {
    Keys("Esc")
  }

  @JvmField
  val fullScreenShortcuts: @Composable ColumnScope.() -> Unit = @Composable {
    // Only the closing row of each section passes last = true; the others use SetLine's default.
    SetLine("Full screen on or off", keys = fullScreenToggleKeys)
    SetLine("Leave full screen", keys = leaveFullScreenKeys, last = true)
  }

  @JvmField
  val playPauseKeys: @Composable () -> Unit = @Composable {
    Keys("Space", "or", "K", "or", "Click")
  }

  @JvmField
  val seekKeys: @Composable () -> Unit = @Composable {
    // Left and right arrows seek in a film, while the up and down arrows below mean volume here
    // but channel change in live TV.
    Keys("←", "→", "or", "J", "L")
  }

  @JvmField
  val filmJumpKeys: @Composable () -> Unit = @Composable {
    // Holds the same labels as channelNumberKeys but stays a separate block, so either can change
    // without affecting the other.
    Keys("0", "to", "9")
  }

  @JvmField
  val skipIntroKeys: @Composable () -> Unit = @Composable {
    Keys("S")
  }

  @JvmField
  val filmVolumeKeys: @Composable () -> Unit = @Composable {
    Keys("↑", "↓", "or", "Mouse wheel")
  }

  @JvmField
  val muteKeys: @Composable () -> Unit = @Composable {
    Keys("M")
  }

  @JvmField
  val filmShortcuts: @Composable ColumnScope.() -> Unit = @Composable {
    SetLine("Play or pause", keys = playPauseKeys)
    SetLine("Back or forward", keys = seekKeys)
    // The second string is a subtitle for the row; rows without one pass only a title and keys.
    SetLine("Jump through the film", "0 the start, 5 the middle, 9 near the end", keys = filmJumpKeys)
    SetLine("Skip the intro", "In the first minutes of an episode", keys = skipIntroKeys)
    SetLine("Volume", keys = filmVolumeKeys)
    SetLine("Mute", keys = muteKeys, last = true)
  }

  @JvmField
  val changeChannelKeys: @Composable () -> Unit = @Composable {
    Keys("↑", "↓", "or", "Page Up", "Page Down")
  }

  @JvmField
  val channelNumberKeys: @Composable () -> Unit = @Composable {
    Keys("0", "to", "9")
  }

  @JvmField
  val watchChannelKeys: @Composable () -> Unit = @Composable {
    Keys("Enter", "or", "Click")
  }

  @JvmField
  val liveVolumeKeys: @Composable () -> Unit = @Composable {
    // The minus label is the Unicode minus sign, not a hyphen, so text that matches it must use
    // the same character.
    Keys("+", "−", "or", "Mouse wheel")
  }

  @JvmField
  val liveTvShortcuts: @Composable ColumnScope.() -> Unit = @Composable {
    SetLine("Change channel", keys = changeChannelKeys)
    SetLine("Go to a channel number", "In full screen: type the number, it opens by itself", keys = channelNumberKeys)
    SetLine("Watch the chosen channel", keys = watchChannelKeys)
    SetLine("Volume", keys = liveVolumeKeys, last = true)
  }

  @JvmField
  val searchKeys: @Composable () -> Unit = @Composable {
    Keys("Ctrl+F", "or", "/")
  }

  @JvmField
  val backKeys: @Composable () -> Unit = @Composable {
    Keys("Backspace", "or", "Mouse back button")
  }

  @JvmField
  val moreMenuKeys: @Composable () -> Unit = @Composable {
    Keys("Right-click")
  }

  @JvmField
  val showShortcutsKeys: @Composable () -> Unit = @Composable {
    Keys("?", "or", "F1")
  }

  @JvmField
  val generalShortcuts: @Composable ColumnScope.() -> Unit = @Composable {
    SetLine("Search", keys = searchKeys)
    SetLine("Go back", keys = backKeys)
    SetLine("More on a film or series", "Play, add to My List, open its page", keys = moreMenuKeys)
    SetLine("Show these shortcuts", keys = showShortcutsKeys, last = true)
  }

  @JvmField
  val smallAddProfileTile: @Composable (Press) -> Unit = @Composable { pr ->
    Column(
      horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      Box(
        modifier = Modifier
          .size(88.dp)
          .border(2.dp, if (pr.lit) Pal.white else Pal.line2, RoundedCornerShape(18.dp)),
        contentAlignment = Alignment.Center,
      ) {
        Icon("plus", 30.dp, Pal.ink3)
      }
      Spacer(Modifier.height(8.dp))
      Label("Add profile", Type.md.copy(color = Pal.ink3))
    }
  }

  @JvmField
  val kidsAdultContentLine: @Composable ColumnScope.() -> Unit = @Composable {
    // Unlike the shortcut rows, this row passes an icon name and no keys block.
    SetLine("Show adult content", "Kids profiles never show adult content. Switch to another profile to see it.",
        icon = "lock", last = true)
  }
}
