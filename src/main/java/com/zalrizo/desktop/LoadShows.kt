/*
 * Fetches shows from VodApi, then saves them with VodStore before returning them; if saving
 * throws, no library is returned.
 */
package com.zalrizo.desktop

import com.zalrizo.desktop.data.Cred
import com.zalrizo.desktop.data.ShowLibrary
import com.zalrizo.desktop.data.VodApi
import com.zalrizo.desktop.data.VodStore

suspend fun loadShows(session: Session, cred: Cred): ShowLibrary =
    VodApi.shows(cred).also { VodStore.saveShows(session.ctx, cred, it) }
