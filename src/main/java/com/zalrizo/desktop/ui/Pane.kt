package com.zalrizo.desktop.ui

/* Player */

internal enum class Pane { None, Tracks, Episodes, More, Speed, Report }
