package com.zalrizo.desktop

import com.zalrizo.desktop.data.Cred
import com.zalrizo.desktop.data.Library
import com.zalrizo.desktop.data.Prefs
import com.zalrizo.desktop.data.Store
import com.zalrizo.desktop.data.VodApi
import com.zalrizo.desktop.data.VodStore
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class Session(
    val ctx: Context,
    private val prefs: Prefs,
    private val store: Store,
    private val scope: CoroutineScope,
) {
    lateinit var isPlaying: () -> Boolean
        private set
    private lateinit var savedAt: LongArray
    private var refresher: Job? = null

    private val answers = ConcurrentHashMap<String, Boolean>()

    private fun startRefresher() {
        // Cancelling first keeps two refresh loops from running after a restart.
        refresher?.cancel()
        refresher = scope.launch {
            launch { watchPlayback(this@Session) }
            delay(20_000)                        // first check shortly after boot
            while (isActive) {
                // With no credentials the loop ends for good; nothing here restarts it.
                val c = cred ?: return@launch
                val now = System.currentTimeMillis()
                // Lists are checked in order live, movies, shows and only the first due one is
                // refreshed per pass. A missing movie or show list counts as due at once. 6L *
                // 3600_000 is 21,600,000 ms, six hours.
                val due = (0..2).firstOrNull {
                    now - savedAt[it] > 6L * 3600_000 ||
                        (it == 1 && movies == null) ||
                        (it == 2 && shows == null)
                }
                if (due != null && !isPlaying()) {
                    try {
                        when (due) {
                            0 -> live = Library.fromServer(ctx, c, {})
                            1 -> VodApi.movies(c).let { movies = it; VodStore.saveMovies(ctx, c, it) }
                            2 -> VodApi.shows(c).let { shows = it; VodStore.saveShows(ctx, c, it) }
                        }
                        Log.i("session", "refreshed list $due")
                    } catch (e: Exception) {
                        Log.w("session", "refresh $due: ${e.message}")
                    }
                    // The timestamp is stamped even when the refresh threw, so a failing list is
                    // retried only after another six hours, not every minute.
                    savedAt[due] = System.currentTimeMillis()
                }
                delay(60_000)                    // poll once a minute; nothing is refreshed while something plays
            }
        }
    }

    /**
     * A stream failed — switch to the next server not known to refuse us and
     * return (serverName, rewrittenUrl), or null if there's nowhere to fail to.
     *
     * Outside the viewer, the fixed Main, Backup and VPN modes never fail over.
     */
    fun failover(url: String, viewer: Boolean = false): Pair<String, String>? {
        // The viewer fails over regardless of mode.
        if (!viewer && settings.serverMode in listOf("main", "backup", "vpn")) return null
        val c = cred ?: return null
        // A url already rewritten to another host no longer matches the current server, so it is
        // never rewritten twice.
        if (!url.startsWith(c.server)) return null   // already on another host
        val all = servers(c)
        if (all.size < 2) return null
        val i = all.indexOfFirst { it.second == c.server }
        // Walk the list after the current server, skipping any that answered `false`.
        val next = (1 until all.size).map { all[(i + it) % all.size] }
            .firstOrNull { it.second != c.server && answers[it.second] != false } ?: return null

        val (name, srv) = next
        cred = Cred(srv, c.username, c.password)
        pickedName = name
        // Stored as "name|url"; the name itself must not contain '|'.
        prefs.lastServer = "$name|$srv"
        Log.i("session", "server switched to $name while watching")
        return name to (srv + url.removePrefix(c.server))
    }

    /** The name of the server failover() would switch to, without switching
     *  anything. Null when there's nowhere else to go. */
    fun otherServer(): String? {
        val c = cred ?: return null
        val all = servers(c)
        if (all.size < 2) return null
        // Must pick exactly as failover() does, or the name shown differs from the server actually
        // switched to.
        val i = all.indexOfFirst { it.second == c.server }
        return (1 until all.size).map { all[(i + it) % all.size] }
            .firstOrNull { it.second != c.server && answers[it.second] != false }?.first
    }

    /**
     * The configured servers as (name, base URL), trailing slashes trimmed,
     * empty and duplicate addresses dropped. Main falls back to the account's
     * line, then to the current server.
     */
    private fun servers(c: Cred): List<Pair<String, String>> {
        val main = config?.main?.takeIf { it.isNotEmpty() } ?: account?.line?.server ?: c.server
        val candidates = listOf("Main" to main, "Backup" to (config?.backup ?: ""), "VPN" to (config?.vpn ?: ""))
            .map { it.first to it.second.trimEnd('/') }
            .filter { (_, s) -> s.isNotEmpty() }.distinctBy { it.second }
        return candidates
    }

}
