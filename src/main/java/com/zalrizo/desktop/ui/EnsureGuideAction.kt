/*
 * Suspending action that calls session.ensureGuide and ignores the CoroutineScope it is given.
 */
package com.zalrizo.desktop.ui

import com.zalrizo.desktop.Session
import kotlinx.coroutines.CoroutineScope

internal class EnsureGuideAction(private val session: Session) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) { session.ensureGuide() }
}
