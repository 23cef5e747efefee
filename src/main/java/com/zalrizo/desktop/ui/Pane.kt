package com.zalrizo.desktop.ui

/* Player */

private enum class Pane { None, Tracks, Episodes, More, Speed, Report }
