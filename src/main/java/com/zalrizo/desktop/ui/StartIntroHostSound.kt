package com.zalrizo.desktop.ui

/** Start the intro sound; returns the result of [IntroSound.start]. */
fun startIntroHostSound(): Boolean = IntroSound.start(400)
