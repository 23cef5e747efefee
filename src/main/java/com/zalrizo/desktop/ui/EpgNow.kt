package com.zalrizo.desktop.ui

/**
 * Shared [ProgrammeCache] instance for now/next EPG lookups.
 */
internal object EpgNow : ProgrammeCache(3)
