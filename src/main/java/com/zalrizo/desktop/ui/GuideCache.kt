package com.zalrizo.desktop.ui

/** Caché compartida de la programación de la guía. */
internal object GuideCache : ProgrammeCache(16)
