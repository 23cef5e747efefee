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

/**
 * Each composable lambda is built once and held in a field, so every use shares the same instance
 * and the settings screen never rebuilds these bodies.
 */
internal object ComposableSingletonsSettings {
  @JvmField
  val `lambda-1`: @Composable () -> Unit = @Composable {
  }

  @JvmField
  val `lambda-2`: @Composable () -> Unit = @Composable {
    // Keys lists alternatives with "or" entries of their own; the words pass through as given, so
    // every way in must appear here.
    Keys("Double-click", "or", "F", "or", "F11", "or", "Alt+Enter")
  }

  @JvmField
  val `lambda-3`: @Composable () -> Unit = @Composable {
    Keys("Esc")
  }

  /**
   * One block of shortcut lines; only the final SetLine passes last = true, and a new line added
   * after it must take that flag over.
   */
  @JvmField
  val `lambda-4`: @Composable ColumnScope.() -> Unit = @Composable {
    SetLine("Full screen on or off", keys = `lambda-2`)
    SetLine("Leave full screen", keys = `lambda-3`, last = true)
  }

  @JvmField
  val `lambda-5`: @Composable () -> Unit = @Composable {
    Keys("Space", "or", "K", "or", "Click")
  }

  @JvmField
  val `lambda-6`: @Composable () -> Unit = @Composable {
    Keys("←", "→", "or", "J", "L")
  }

  @JvmField
  val `lambda-7`: @Composable () -> Unit = @Composable {
    // "0" to "9" here seeks through the film; the same keys in the channel block pick a channel,
    // so each block keeps its own lambda.
    Keys("0", "to", "9")
  }

  @JvmField
  val `lambda-8`: @Composable () -> Unit = @Composable {
    Keys("S")
  }

  @JvmField
  val `lambda-9`: @Composable () -> Unit = @Composable {
    Keys("↑", "↓", "or", "Mouse wheel")
  }

  @JvmField
  val `lambda-10`: @Composable () -> Unit = @Composable {
    Keys("M")
  }

  @JvmField
  val `lambda-11`: @Composable ColumnScope.() -> Unit = @Composable {
    SetLine("Play or pause", keys = `lambda-5`)
    SetLine("Back or forward", keys = `lambda-6`)
    // The hint states the mapping: 0 is the start, 5 the middle, 9 near but not at the end.
    SetLine("Jump through the film", "0 the start, 5 the middle, 9 near the end", keys = `lambda-7`)
    SetLine("Skip the intro", "In the first minutes of an episode", keys = `lambda-8`)
    SetLine("Volume", keys = `lambda-9`)
    SetLine("Mute", keys = `lambda-10`, last = true)
  }

  @JvmField
  val `lambda-12`: @Composable () -> Unit = @Composable {
    Keys("↑", "↓", "or", "Page Up", "Page Down")
  }

  @JvmField
  val `lambda-13`: @Composable () -> Unit = @Composable {
    Keys("0", "to", "9")
  }

  @JvmField
  val `lambda-14`: @Composable () -> Unit = @Composable {
    Keys("Enter", "or", "Click")
  }

  @JvmField
  val `lambda-15`: @Composable () -> Unit = @Composable {
    Keys("+", "−", "or", "Mouse wheel")
  }

  @JvmField
  val `lambda-16`: @Composable ColumnScope.() -> Unit = @Composable {
    SetLine("Change channel", keys = `lambda-12`)
    SetLine("Go to a channel number", "In full screen: type the number, it opens by itself", keys = `lambda-13`)
    SetLine("Watch the chosen channel", keys = `lambda-14`)
    SetLine("Volume", keys = `lambda-15`, last = true)
  }

  @JvmField
  val `lambda-17`: @Composable () -> Unit = @Composable {
    Keys("Ctrl+F", "or", "/")
  }

  @JvmField
  val `lambda-18`: @Composable () -> Unit = @Composable {
    Keys("Backspace", "or", "Mouse back button")
  }

  @JvmField
  val `lambda-19`: @Composable () -> Unit = @Composable {
    Keys("Right-click")
  }

  @JvmField
  val `lambda-20`: @Composable () -> Unit = @Composable {
    Keys("?", "or", "F1")
  }

  @JvmField
  val `lambda-21`: @Composable ColumnScope.() -> Unit = @Composable {
    SetLine("Search", keys = `lambda-17`)
    SetLine("Go back", keys = `lambda-18`)
    SetLine("More on a film or series", "Play, add to My List, open its page", keys = `lambda-19`)
    SetLine("Show these shortcuts", keys = `lambda-20`, last = true)
  }

  /**
   * Tile for a new profile; the Press argument only lights the border.
   */
  @JvmField
  val `lambda-22`: @Composable (Press) -> Unit = @Composable { pr ->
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
  val `lambda-23`: @Composable ColumnScope.() -> Unit = @Composable {
    // This line has an icon and no keys, so it shows a lock in place of key labels.
    SetLine("Show adult content", "Kids profiles never show adult content. Switch to another profile to see it.",
        icon = "lock", last = true)
  }
}
