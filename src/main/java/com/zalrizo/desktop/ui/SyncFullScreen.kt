package com.zalrizo.desktop.ui

import androidx.compose.runtime.MutableState

/** Push full-screen state to the real window: full screen exactly while live TV
    or a film is shown full screen. */
internal fun syncFullScreen(windowControl: WindowControl, fullLiveState: MutableState<Boolean>, fullFilmState: MutableState<Boolean>) {
    // Either flag is enough for full screen; the window leaves it only when both are false.
    windowControl.setFullScreen(fullLiveState.value || fullFilmState.value)
}
