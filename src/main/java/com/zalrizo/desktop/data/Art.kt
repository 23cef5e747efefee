package com.zalrizo.desktop.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import com.zalrizo.desktop.Context
import com.zalrizo.desktop.Log
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedDeque
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Last-known backdrop URLs, keyed by kind and id, persisted to a file and kept for two weeks.
 *
 * [tick] changes whenever a backdrop is learned, so read sites can repaint.
 */
object Art {
    /**
     * Fourteen days in milliseconds: 14 × 24 × 60 × 60 × 1000 = 1,209,600,000.
     */
    private const val TTL = 14L * 24 * 60 * 60 * 1000

    private val file by lazy { File(Context.app.filesDir, "art.tsv") }
    private val map = ConcurrentHashMap<String, String>()

    /** Ids already handed to the fetcher, so the same poster is not queued twice. */
    private val asked = ConcurrentHashMap.newKeySet<String>()

    var tick by mutableIntStateOf(0)
        private set

    /** Set on the first [load]: the file is read once and the workers are started once. */
    private var started = false

    private fun load() {
        // The flag is not synchronized, so two first callers on different threads could both read
        // the file and start extra workers.
        if (started) return
        started = true
        val now = System.currentTimeMillis()
        runCatching {
            if (file.isFile) file.forEachLine { l ->
                val p = l.split('\t')
                // A missing or unparsable timestamp counts as zero, so that line is treated as
                // expired and skipped. Later lines for the same key overwrite earlier ones.
                if (p.size >= 3 && now - (p[1].toLongOrNull() ?: 0L) < TTL) map[p[0]] = p[2]
            }
        }
        // Two workers drain the queue.
        repeat(2) { scope.launch { worker() } }
    }

    fun of(id: Int, series: Boolean): String? {
        load()
        return map["${if (series) "s" else "m"}$id"]
    }

    /**
     * Queue a poster for fetching, deduped through [asked] so a row can be asked for every
     * scroll frame without piling up work. The newest entry is fetched first.
     */
    fun want(id: Int, series: Boolean) {
        load()
        val k = "${if (series) "s" else "m"}$id"
        // A key already known, or already in flight, is not queued again. add returns false for a
        // duplicate.
        if (map.containsKey(k) || !asked.add(k)) return
        queue.addLast(Triple(k, series, id))
        // Drop the oldest requests so the queue doesn't grow stale.
        while (queue.size > 60) queue.pollFirst()?.let { asked.remove(it.first) }
        wake.trySend(Unit)
    }

    /** Some art changed — read sites recompute their backdrops. */
    fun touch() { tick++ }

    /** Remember a backdrop learned some other way. */
    fun put(id: Int, series: Boolean, backdrop: String) = remember("${if (series) "s" else "m"}$id", backdrop)

    private val queue = ConcurrentLinkedDeque<Triple<String, Boolean, Int>>()
    private val wake = Channel<Unit>(Channel.CONFLATED)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private suspend fun worker() {
        while (true) {
            // Taking from the tail serves the newest request first. An empty queue parks on the
            // conflated channel, so many wakes collapse into one.
            val (k, series, id) = queue.pollLast() ?: run { wake.receive(); continue }
            // With no credential the key is released and the worker backs off for two seconds
            // instead of spinning.
            val c = cred() ?: run { asked.remove(k); delay(2000); continue }
            val b = runCatching {
                if (series) VodApi.showInfo(c, id).also { onShow?.invoke(it) }.backdrop
                else VodApi.movieInfo(c, id).also { onMovie?.invoke(it) }.backdrop
            }.onFailure { Log.d("art", "$k: ${it.message}") }.getOrNull()
            if (b == null) { asked.remove(k); delay(1500); continue }   // let it be asked again
            remember(k, b)
        }
    }

    /** Called with every fetched movie or show info. */
    var onMovie: ((MovieInfo) -> Unit)? = null
    var onShow: ((ShowInfo) -> Unit)? = null

    /** Current credential; null while none is available. */
    var cred: () -> Cred? = { null }

    private fun remember(k: String, url: String) {
        // An unchanged URL neither bumps tick nor appends another line to the file.
        if (map[k] == url) return
        map[k] = url
        tick++
        runCatching {
            synchronized(this) {
                // Appends are serialized on the object so lines from both workers never
                // interleave. Tabs in the URL become spaces to keep three fields per line.
                file.appendText("$k\t${System.currentTimeMillis()}\t${url.replace('\t', ' ')}\n")
            }
        }
    }

    /** Rewrites a TMDB image URL to the given width; other URLs pass through untouched. */
    fun sized(url: String, width: Int): String =
        if ("image.tmdb.org/t/p/" in url) url.replace(Regex("/t/p/[^/]+/"), "/t/p/w$width/") else url
}
