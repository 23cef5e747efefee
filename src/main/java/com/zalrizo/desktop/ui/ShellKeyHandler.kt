/*
 * Maps window key events to shell actions and reports whether each one was consumed. While a Play
 * route tops the session stack, only Escape is handled. Escape acts on release, after a press is
 * recorded in the shared escDown flag. Other keys act only on KeyDown: they open search or
 * shortcuts, go back, or move focus through the FocusManager.
 */
package com.zalrizo.desktop.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import com.zalrizo.desktop.Route
import com.zalrizo.desktop.Session

/** Window-level keyboard handling (search, shortcuts, Esc/Backspace back, dpad focus moves). */
internal class ShellKeyHandler(
    private val session: Session,
    private val escDown: BooleanArray,
    private val focus: FocusManager,
    private val tabState: MutableState<Tab>,
    private val helpFromState: MutableState<Tab>,
    private val fullLiveState: MutableState<Boolean>,
    private val shortcutsState: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        val current = session.stack.lastOrNull()
        // While a title is playing, leave keys to the player; the shell only claims Escape.
        if (event.key != Key.Escape && current is Route.Play) return false
        return if (event.key == Key.Escape) {
            // KeyDown only records the press in escDown[0]; goBack runs on the matching KeyUp, and
            // a KeyUp with no recorded press returns false.
            if (event.type == KeyEventType.KeyDown) { escDown[0] = true; true }
            else if (escDown[0]) { escDown[0] = false; goBack(session, tabState, helpFromState) }
            else false
        }
        else if (event.type != KeyEventType.KeyDown) false
        else when {
            // Ctrl+F or bare "/" opens search.
            event.key == Key.F && event.isCtrlPressed -> { searchHere(session, tabState, fullLiveState); true }
            event.key == Key.Slash && !event.isShiftPressed -> { searchHere(session, tabState, fullLiveState); true }
            // Shift+Slash lands here because the bare-slash case above needs Shift to be up; both
            // this and F1 call setShortcuts with true.
            event.key == Key.F1 || (event.key == Key.Slash && event.isShiftPressed) -> {
                setShortcuts(shortcutsState, true); true
            }
            // Consumed only when goBack returns true.
            event.key == Key.Backspace -> goBack(session, tabState, helpFromState)
            // Right moves right, falling back to the next focusable.
            event.key == Key.DirectionRight -> (focus.moveFocus(FocusDirection.Right)
                    || focus.moveFocus(FocusDirection.Next))
            event.key == Key.DirectionLeft -> focus.moveFocus(FocusDirection.Left)
            // While NavFocus reports focus, Down steps Next (at most 12 times) until it no longer does.
            event.key == Key.DirectionDown && NavFocus.has -> {
                // The post-increment test allows at most 12 moves; the event is consumed even if
                // NavFocus.has is still true after them.
                var spent = 0
                while (NavFocus.has && spent++ < 12) focus.moveFocus(FocusDirection.Next)
                true
            }
            // When NavFocus reports no focus, Down tries Down first and falls back to Next.
            event.key == Key.DirectionDown -> focus.moveFocus(FocusDirection.Down)
                || focus.moveFocus(FocusDirection.Next)
            event.key == Key.DirectionUp -> focus.moveFocus(FocusDirection.Up)
            else -> false
        }
    }
}
