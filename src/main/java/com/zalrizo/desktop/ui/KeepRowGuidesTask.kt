/*
 * Suspend wrapper that forwards the session, list state and channel list unchanged to
 * keepRowGuides.
 */
package com.zalrizo.desktop.ui

import androidx.compose.foundation.lazy.LazyListState
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.data.Channel

private suspend fun keepRowGuidesTask(session: Session, state: LazyListState, list: List<Channel>) = keepRowGuides(session, state, list)
