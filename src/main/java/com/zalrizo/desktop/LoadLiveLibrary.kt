/*
 * Fetches the live library through Library.fromServer with the session context and credentials,
 * passing an empty lambda.
 */
package com.zalrizo.desktop

import com.zalrizo.desktop.data.Cred
import com.zalrizo.desktop.data.Library
import com.zalrizo.desktop.data.LiveLibrary

suspend fun loadLiveLibrary(session: Session, cred: Cred): LiveLibrary =
    Library.fromServer(session.ctx, cred) { }
