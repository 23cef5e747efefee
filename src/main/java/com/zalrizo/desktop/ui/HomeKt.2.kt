@file:JvmName("HomeKt")
@file:JvmMultifileClass

package com.zalrizo.desktop.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposableTarget
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.data.BItem
import com.zalrizo.desktop.data.Channel

// Private helpers behind the channel and poster cards: recomposition callbacks,
// menu state, pointer handling and the poster's inner layout.
//
// Used here, declared elsewhere in this class:
//   fun ChannelCard(c: Channel, now: Pair<String, Float>?, onClick: () -> Unit, composer: Composer?, changed: Int)
//   fun PosterCard(item: BItem, f: Dp, prefetch: (() -> Unit)?, series: Boolean?, onClick: () -> Unit, composer: Composer?, changed: Int, defaults: Int)

private fun updateChannelCard(
  c: Channel,
  now: Pair<String, Float>?,
  onClick: () -> Unit,
  change: Int,
  composer: Composer?,
  forceRecomposeScopes: Int,
) {
  // Setting bit 0 of the changed flags marks this call as forced, so the card runs again instead
  // of being skipped as unchanged.
  ChannelCard(c, now, onClick, composer, updateChangedFlags(change or 0b1))
}

private fun readMenu(menuState: MutableState<Boolean>): Boolean = menuState.value

private fun writeMenu(menuState: MutableState<Boolean>, value: Boolean) {
  menuState.value = value
}

// Opens the context menu on a secondary-button press, but only for series items with a session.
private fun onMenuPointer(
  series: Boolean?,
  session: Session?,
  menuState: MutableState<Boolean>,
  scope: AwaitPointerEventScope,
  e: PointerEvent,
) {
  // The check is only that series is non-null, so the menu opens whether it is true or false.
  if (e.buttons.isSecondaryPressed && series != null && session != null) writeMenu(menuState,
      true)
}

private fun updatePosterCard(
  item: BItem,
  f: Dp,
  prefetch: (() -> Unit)?,
  series: Boolean?,
  onClick: () -> Unit,
  change: Int,
  change1: Int,
  composer: Composer?,
  forceRecomposeScopes: Int,
) {
  // Bit 0 is forced here as in the channel card. The defaults mask is passed through unchanged, so
  // omitted parameters keep their default values.
  PosterCard(item, f, prefetch, series, onClick, composer, updateChangedFlags(change or 0b1),
      change1)
}

@Composable
@ComposableTarget(applier = "androidx.compose.ui.UiComposable")
private fun posterPressContent(
  prefetch: (() -> Unit)?,
  f: Dp,
  item: BItem,
  p: Press,
) {
  if (prefetch != null) {
    // Keyed on lit, the effect restarts on every highlight change. Prefetch runs only when the
    // card becomes lit.
    LaunchedEffect(p.lit) {
      if (p.lit) prefetch()
    }
  }
  Column(Modifier.width(f)) {
    val image = item.image
    // The poster is drawn at a 2:3 ratio: f = 100.dp gives a 150.dp height. The border uses the
    // clip's shape so it follows the rounded corners.
    Picture(image, f, f * 1.5f, Modifier.width(f).height(f * 1.5f).clip(shape = RoundedCornerShape(12.dp)).border(width = if (p.lit) 3.dp else 0.dp, color = Pal.white, shape = RoundedCornerShape(12.dp)), contentDescription = item.title)
    Spacer(Modifier.height(8.dp))
    Label(item.title, Type.sm.copy(color = if (p.lit) Pal.white else Pal.ink2))
  }
}
