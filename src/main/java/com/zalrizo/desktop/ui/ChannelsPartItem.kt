package com.zalrizo.desktop.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.data.Category

/** Item content for one category in ChannelsPart's lazy list: a full-width
 *  pressable row that shows whether the category is hidden in the session. */
internal class ChannelsPartItem(
    private val items: List<Any?>,
    private val session: Session,
    private val kindDelegate: MutableIntState
) : @Composable LazyItemScope.(Int) -> Unit {
  /**
   * Called once per row index by the lazy list; the row is full-width and never drawn as selected.
   */
  @Composable
  override fun invoke(
    scope: LazyItemScope,
    index: Int
  ) {
    // Every index reached here is assumed to hold a Category; any other element fails this cast.
    val g = items[index] as Category
    val shown = g.id !in session.hidden
    val onTap =
        remember(session, g) {
          ChannelPressAction(session, g)
        }
    Pressable(onTap, Modifier.fillMaxWidth(), selected = false) {
      ChannelsPartRow(g, shown, kindDelegate)
    }
  }
}
