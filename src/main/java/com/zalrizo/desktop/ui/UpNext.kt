/*
 * Models an up-next entry as either a live channel or a video's saved progress.
 */
package com.zalrizo.desktop.ui

import com.zalrizo.desktop.data.Channel
import com.zalrizo.desktop.data.Progress

private sealed interface UpNext {
    data class Live(val ch: Channel) : UpNext
    data class Video(val p: Progress) : UpNext
}
