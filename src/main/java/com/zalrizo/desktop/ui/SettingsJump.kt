package com.zalrizo.desktop.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// Pending settings section to jump to; null when there is none.
object SettingsJump { var part: String? by mutableStateOf(null) }
