package com.zalrizo.desktop

import com.zalrizo.desktop.data.Account
import com.zalrizo.desktop.data.Cred
import com.zalrizo.desktop.data.Library
import com.zalrizo.desktop.data.Prefs
import com.zalrizo.desktop.data.Server
import com.zalrizo.desktop.data.ServerError
import com.zalrizo.desktop.data.Store
import com.zalrizo.desktop.data.VodStore
import com.zalrizo.desktop.data.Xtream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * App state: the picked server, the account and the loaded libraries.
 */
class Session(
    val ctx: Context,
    private val prefs: Prefs,
    private val store: Store,
    private val scope: CoroutineScope,
) {
    // Save times of the live, movie and show libraries.
    private var savedAt: LongArray = LongArray(3)

    /** Load the last-used server from disk and go straight to ready. */
    private suspend fun quickStart(acct: Account): Boolean {
        // lastServer is stored as "name|server"; the limit of 2 keeps any later '|' inside the
        // server part, and a value without '|' is ignored.
        val last = prefs.lastServer?.split('|', limit = 2)?.takeIf { it.size == 2 }
        val server = last?.get(1)
            ?: config?.main?.takeIf { it.isNotEmpty() }
            ?: acct.line.server
        if (server.isEmpty()) return false
        val cred = Cred(server.trimEnd('/'), acct.line.username, acct.line.password)
        // Any missing cached library aborts the quick start before state changes, so a partial
        // library is never published.
        val loaded = Library.fromDisk(ctx, cred) ?: return false
        val movies = VodStore.readMovies(ctx, cred)
        val shows = VodStore.readShows(ctx, cred)
        if (movies == null || shows == null) return false
        setCred(cred)
        // A server taken from config or the account, with no saved pick, is shown as "Main".
        setPickedName(last?.get(0) ?: "Main")
        setLive(loaded.first)
        setMovies(movies.first)
        setShows(shows.first)
        val now = System.currentTimeMillis()
        // VOD comes from its own store, so it carries its own age.
        savedAt = longArrayOf(
            if (loaded.second) now else 0L,
            movies.second.toLong(),
            shows.second.toLong(),
        )
        setStage(Stage.Ready)

        // Revalidate in the background.
        scope.launch {
            try {
                val config = Server.config()
                setConfig(config)
                prefs.configJson = config.raw
            } catch (e: Exception) { }

            val token = prefs.token
            if (token != null) {
                try {
                    val fresh = Server.account(token)
                    setAccount(fresh)
                    prefs.accountJson = fresh.raw
                } catch (e: ServerError) {
                    // Only a signed-out error ends the background pass; other failures keep the
                    // cached account.
                    if (e.signedOut) { signOut(); return@launch }
                } catch (e: Exception) { }
            }

            // Unreachable? Hunt for whichever host it moved to.
            val reachable = Xtream.ping(cred)
            if (reachable) { startRefresher(); return@launch }
            // Prefer the refreshed account, since its lines may differ from the one used to start.
            val a = account ?: acct
            val other = pickServer(a, quiet = true)
            // Credentials are replaced only when the picked host differs, so an unchanged host
            // needs no update.
            if (other.server != cred.server) {
                setCred(other)
                Log.i("session", "server moved to $serverName")
            }
            startRefresher()
        }
        return true
    }

}
