package com.zalrizo.desktop.ui

/** Lets a view switch the window into or out of full screen. */
class WindowControl(val setFullScreen: (Boolean) -> Unit)
