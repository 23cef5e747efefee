package com.zalrizo.desktop

import com.zalrizo.desktop.data.Cred
import com.zalrizo.desktop.data.Server
import com.zalrizo.desktop.data.VodApi
import com.zalrizo.desktop.data.Xtream
import com.zalrizo.desktop.data.movieUrl

/**
 * Maps a probe spec to a label and provider URL, using the account activated
 * with the code from the SP_TEST_CODE environment variable.
 *
 * @param what `live:<channel-match>` picks the first live channel whose name
 * contains the match; any other kind picks the most recently added movie whose
 * extension equals the argument.
 * @return label and provider URL.
 */
suspend fun probeUrl(what: String): Pair<String, String> {
    val code = System.getenv("SP_TEST_CODE") ?: error("SP_TEST_CODE is not set")
    val (_, acct) = Server.activate(code)
    // If the config call fails or returns an empty main server, the account's own line server is
    // used instead.
    val main = runCatching { Server.config().main }.getOrNull()
        ?.takeIf { it.isNotEmpty() } ?: acct.line.server
    // Trailing slashes are stripped so the base address never ends in one.
    val c = Cred(main.trimEnd('/'), acct.line.username, acct.line.password)
    // Without a colon the argument is empty. Plain "live" then matches the first channel, since
    // every name contains "".
    val (kind, arg) = what.split(':', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
    return when (kind) {
        "live" -> {
            // Throws NoSuchElementException when no channel name matches.
            val ch = Xtream.liveStreams(c).first { it.name.contains(arg, ignoreCase = true) }
            ch.name to c.liveUrl(ch.id)
        }
        else -> {
            // A movie, by extension — most-recently-added match.
            val mov = VodApi.movies(c).items
                .filter { it.ext.equals(arg, ignoreCase = true) }
                .maxBy { it.added }
            mov.name to c.movieUrl(mov.id, mov.ext)
        }
    }
}
