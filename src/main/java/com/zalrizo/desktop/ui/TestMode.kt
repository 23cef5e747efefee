package com.zalrizo.desktop.ui

/** Test-mode switch: while [inline] is set, the start intro stays hidden. */
object TestMode {
    /**
     * Read by StartIntro.showing. Setting it hides the intro without ending it.
     */
    var inline: Boolean = false
}
