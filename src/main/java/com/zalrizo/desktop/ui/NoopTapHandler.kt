package com.zalrizo.desktop.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler

/** Shared tap handler that takes taps without acting on them. */
private val noopTapHandler: PointerInputEventHandler = PointerInputEventHandler { detectTapGestures(onTap = { }) }
