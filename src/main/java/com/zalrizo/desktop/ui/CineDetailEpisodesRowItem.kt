/*
 * Renders one episode entry in a lazy row. It looks the episode up by index and reads its saved
 * progress from the session under the id prefixed with "e". It then wraps an EpisodeCard in
 * Pressable, so a press plays that episode.
 */
package com.zalrizo.desktop.ui

import androidx.compose.ui.unit.dp

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.data.Episode

/** Content of a single entry in the episodes row. */
class CineDetailEpisodesRowItem(
    private val items: List<Episode>,
    private val session: Session,
    private val onPlay: (Episode) -> Unit,
    private val width: Float,
    private val height: Float,
    private val current: String?,
    private val anyStory: Boolean,
    private val still: String?,
    private val stories: Map<String, String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val e: Episode = this.items[index]
        val epPr = this.session.progressOf("e" + e.id)
        // Keyed on onPlay and the episode, so the same click lambda is reused across
        // recompositions until either changes.
        val ePlay: () -> Unit = remember(this.onPlay, e) { { onPlay(e) } }
        // The Float sizes become dp, and a null still image becomes an empty string.
        val card = EpisodeCard(width.dp, height.dp, e, current, anyStory, epPr, still.orEmpty(), stories)
        Pressable(ePlay) { card.invoke(it) }
    }
}
