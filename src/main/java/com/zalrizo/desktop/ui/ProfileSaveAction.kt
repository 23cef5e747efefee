/*
 * Wraps the profile editor's values in one zero-argument callable for a save button. The state
 * holders themselves are handed on, not copies of their values, so each call works with whatever
 * the editor holds at that moment.
 */
package com.zalrizo.desktop.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.data.Profile

/** Save action of the profile editor; passes the editor's state on to
 *  [saveProfileEditor]. */
internal class ProfileSaveAction(
    private val session: Session,
    private val isNew: Boolean,
    private val onClose: () -> Unit,
    private val p: Profile,
    private val name: MutableState<String>,
    private val note: MutableState<String>,
    private val locked: MutableState<Boolean>,
    private val kids: MutableState<Boolean>,
    private val avatar: MutableIntState
) : () -> Unit {
  override fun invoke() {
    // The arguments are positional and must follow saveProfileEditor's parameter order. name and
    // note are both String states, and locked and kids are both Boolean states, so swapping either
    // pair would still compile.
    saveProfileEditor(session, isNew, onClose, p, name, note, locked, kids, avatar)
  }
}
