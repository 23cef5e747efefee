package com.zalrizo.desktop

import com.zalrizo.desktop.data.Library
import com.zalrizo.desktop.data.Server
import com.zalrizo.desktop.data.ServerError
import com.zalrizo.desktop.data.Store
import com.zalrizo.desktop.data.VodStore
import com.zalrizo.desktop.ui.trf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class Session {
    internal val ctx: Context
    private val store: Store
    private val scope: CoroutineScope
    /** When the live, movie and series lists were last saved (0 = never). */
    private var savedAt: LongArray
    private var refresher: Job? = null

    /**
     * Starts the background preparation: signs in, reads the saved libraries,
     * downloads whatever is missing and reports progress through [stage].
     */
    private fun prepare(force: Boolean): Job = scope.launch {
        val acct = account ?: return@launch
        // The refresher is cancelled so that it doesn't run while the lists are being replaced.
        refresher?.cancel()
        if (!force && quickStart(acct)) return@launch

        stage = Stage.Preparing("Connecting\u2026")
        try {
            Server.config().let {
                config = it
                prefs.configJson = it.raw
            }
        } catch (e: Exception) {
            Log.w("session", "config: ${e.message}")
        }

        prefs.token?.let { t ->
            try {
                Server.account(t).let {
                    account = it
                    prefs.accountJson = it.raw
                }
            } catch (e: ServerError) {
                // Only a signed-out error ends preparation; any other server error keeps the saved
                // account.
                if (e.signedOut) {
                    signOut()
                    return@launch
                }
            } catch (e: Exception) {
                // Offline: keep the saved account.
            }
        }

        // This falls back to the account read at the start when the refresh did not replace it.
        val c = pickServer(account ?: acct)
        cred = c

        // A forced run skips every disk read, so all three lists are downloaded again.
        val l = if (force) null else Library.fromDisk(ctx, c)
        val m = if (force) null else VodStore.readMovies(ctx, c)
        val s = if (force) null else VodStore.readShows(ctx, c)
        if (l != null) live = l.first
        if (m != null) movies = m.first
        if (s != null) shows = s.first

        val now = System.currentTimeMillis()
        // The live read returns a flag, so a true flag is stamped with the current time; the movie
        // and series reads already carry their own save time.
        savedAt = longArrayOf(
            if (l == null) 0L else if (l.second) now else 0L,
            m?.second ?: 0L,
            s?.second ?: 0L,
        )
        // When all three lists come from disk, no download happens and the session is ready at
        // once.
        if (l != null && m != null && s != null) {
            stage = Stage.Ready
            startRefresher()
            return@launch
        }

        val done = ArrayList<String>()
        val t0 = System.currentTimeMillis()
        stage = Stage.Preparing("Downloading channels\u2026", 1, done.toList())
        // Only the lists that weren't on disk are downloaded, all at once.
        val jl = if (l == null) scope.async { Library.download(ctx, c) } else null
        val jm = if (m == null) scope.async { VodStore.downloadMovies(c, ctx) } else null
        val js = if (s == null) scope.async { VodStore.downloadShows(c, ctx) } else null

        try {
            jl?.await()?.let {
                live = it
                savedAt[0] = System.currentTimeMillis()
            }
            done += trf("%,d channels", live?.channels?.size ?: 0)
            Log.i("session", "channels in ${System.currentTimeMillis() - t0} ms")
        } catch (e: Exception) {
            Log.w("session", "live: ${e.message}")
            // A failed live list is the only fatal case, so the movie and series downloads still
            // running are cancelled before the session reports failure.
            jm?.cancel()
            js?.cancel()
            stage = Stage.Failed("The TV server is not answering right now. Check your internet and try again.")
            return@launch
        }

        stage = Stage.Preparing("Downloading movies\u2026", 2, done.toList())
        try {
            jm?.await()?.let {
                movies = it
                savedAt[1] = System.currentTimeMillis()
            }
        } catch (e: Exception) {
            // Movie and series failures are only logged; the session still becomes Ready with
            // whatever list, if any, it already holds.
            Log.w("session", "movies: ${e.message}")
        }
        done += trf("%,d movies", movies?.items?.size ?: 0)

        stage = Stage.Preparing("Downloading series\u2026", 3, done.toList())
        try {
            js?.await()?.let {
                shows = it
                savedAt[2] = System.currentTimeMillis()
            }
        } catch (e: Exception) {
            Log.w("session", "series: ${e.message}")
        }
        done += trf("%,d series", shows?.items?.size ?: 0)

        Log.i("session", "all lists in ${System.currentTimeMillis() - t0} ms")
        stage = Stage.Ready
        startRefresher()
    }
}
