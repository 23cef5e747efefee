/*
 * Fetches movies from VodApi, then saves them with VodStore before returning them; if saving
 * throws, no library is returned.
 */
package com.zalrizo.desktop

import com.zalrizo.desktop.data.Cred
import com.zalrizo.desktop.data.VodApi
import com.zalrizo.desktop.data.VodLibrary
import com.zalrizo.desktop.data.VodStore

suspend fun loadMovies(session: Session, cred: Cred): VodLibrary =
    VodApi.movies(cred).also { VodStore.saveMovies(session.ctx, cred, it) }
