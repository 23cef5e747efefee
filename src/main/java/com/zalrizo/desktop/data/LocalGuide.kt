package com.zalrizo.desktop.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import com.zalrizo.desktop.Log
import java.io.File
import java.io.IOException
import java.io.InputStream
import okhttp3.Request

// the tv guide read from a local file, programmes kept by channel name
// each lookup goes back at most 24 programmes from the one starting last before now
// a newly loaded file fully replaces the last one
// read from guide.tsv.gz fetched from the server, else from guide-trial.tsv.gz
internal object LocalGuide {
    // the programmes of one channel sorted by start, end is the latest stop among them
    class Copy(val list: List<Epg>, val end: Long) {
        /**
         * Returns the index of the earliest programme still running at t, looking back at most
         * BACK entries from the last one started. With starts 10, 20, 30, stops 25, 35, 40 and t =
         * 32, it returns 1. With none running it returns i + 1, the first one not yet started.
         */
        fun from(t: Long): Int {
            val i = lastStart(t)
            var first = i + 1
            var j = i
            while (j >= 0 && i - j < BACK) {
                if (list[j].stop > t) first = j
                j--
            }
            return first
        }
        fun at(t: Long): Epg? {
            var i = lastStart(t)
            val stop = i - BACK
            // Checks at most BACK entries, i down to i - 23, and returns the latest-starting
            // programme still running at t.
            while (i >= 0 && i > stop) {
                val e = list[i]
                if (e.stop > t) return e
                i--
            }
            return null
        }
        private fun lastStart(t: Long): Int {
            var lo = 0
            var hi = list.size - 1
            var ans = -1
            while (lo <= hi) {
                val m = (lo + hi) ushr 1
                if (list[m].start <= t) { ans = m; lo = m + 1 } else hi = m - 1
            }
            // This is -1 when the list is empty or every programme starts after t, so callers'
            // loops do not run.
            return ans
        }
        private companion object { const val BACK = 24 }
    }

    @Volatile private var map: Map<String, Copy> = emptyMap()
    // when this file was made, as given in its header
    @Volatile var made: Long = 0L
        private set

    @Volatile var panelShift: Long = 0L
        private set
    // goes up by one every time a guide is loaded, so the screens reading it redraw
    var version by mutableIntStateOf(0)
        private set

    @Synchronized
    fun load(f: File) {
        if (!f.exists()) return
        val t0 = System.currentTimeMillis()
        val out = HashMap<String, Copy>(65536)
        // the strings repeat a lot, so keep one copy of each
        val titles = HashMap<String, String>(65536)
        val descs = HashMap<String, String>(65536)
        var newMade = 0L
        var newShift = 0L
        try {
            unzipped(f.inputStream().buffered(65536)).bufferedReader().use { r ->
                val names = ArrayList<String>()
                var list = ArrayList<Epg>()
                r.forEachLine { l ->
                    when {
                        l.startsWith("# ") -> {
                            // header line carrying made and panelShift
                            val (m, sh) = header(l)
                            newMade = m
                            newShift = sh
                        }
                        l.startsWith("=") -> {
                            // Consecutive "=" lines with no programmes between them collect in
                            // names, so all those names share one Copy.
                            if (list.isNotEmpty()) list = flush(names, list, out)
                            names.add(l.substring(1))
                        }
                        else -> {
                            // startEpochSecond TAB endEpochSecond TAB title [TAB description]
                            val a = l.indexOf('\t')
                            val b = l.indexOf('\t', a + 1)
                            // Lines without two tabs, or with an empty start field, are skipped. A
                            // start or stop that is not a number throws, and the whole file is
                            // dropped.
                            if (a > 0 && b > a) {
                                val c = l.indexOf('\t', b + 1)
                                val title = l.substring(b + 1, if (c > b) c else l.length)
                                    .let { titles.getOrPut(it) { it } }
                                val desc = if (c > b) {
                                    val s = l.substring(c + 1)
                                    // An empty description is not interned.
                                    if (s.isEmpty()) "" else descs.getOrPut(s) { s }
                                } else ""
                                list.add(Epg(title, desc, l.substring(0, a).toLong(), l.substring(a + 1, b).toLong()))
                            }
                        }
                    }
                }
                // The last channel has no following "=" line, so it is flushed here.
                flush(names, list, out)
            }
        } catch (e: Throwable) {
            // a file that fails to read keeps the guide already loaded
            Log.w("guide", "guide file not read: ${e.message}")
            return
        }
        // The map is replaced only after the whole file was read, so readers see either the old
        // guide or the new one, never a partial one.
        map = out
        // keepFresh compares made with the server's value, so a file whose header lacks it (0) is
        // replaced by any newer one.
        made = newMade
        panelShift = newShift
        version++
        Log.i("guide", "guide file ${f.name}: ${out.size} names in ${System.currentTimeMillis() - t0} ms")
    }

    // fields read by position
    internal fun header(l: String): Pair<Long, Long> {
        val f = l.removePrefix("# ZalriZo guide ").trim().split(' ')
        // Field 0 is made and field 2 is panelShift. A missing or non-numeric field gives 0.
        return (f.getOrNull(0)?.toLongOrNull() ?: 0L) to (f.getOrNull(2)?.toLongOrNull() ?: 0L)
    }

    // the same file, packed or not, both accepted
    @Throws(IOException::class)
    private fun unzipped(raw: InputStream): InputStream {
        val p = java.io.PushbackInputStream(raw, 2)
        val head = ByteArray(2)
        val n = p.read(head)
        // An empty file reads -1 here. Fewer than two bytes are pushed back as they are and read
        // as plain text.
        if (n > 0) p.unread(head, 0, n)
        // The two bytes 0x1f 0x8b are the gzip magic number.
        return if (n == 2 && head[0] == 0x1f.toByte() && head[1] == 0x8b.toByte())
            java.util.zip.GZIPInputStream(p, 65536) else p
    }

    // keeps guide.tsv.gz in dir, fetches a newer one when the server has one, every 3 h
    suspend fun keepFresh(dir: File, token: () -> String?) {
        val file = File(dir, "guide.tsv.gz")
        loadSaved(dir)
        while (true) {
            try {
                val tok = token()
                if (tok != null) {
                    val (serverMade, url) = Server.guide(tok)
                    if (url.isNotEmpty() && serverMade > made) {
                        // The download goes to a separate file, so a failed transfer never
                        // overwrites the saved guide.
                        val tmp = File(dir, "guide.tsv.gz.part")
                        Http.client.newCall(Request.Builder().url(url).build()).execute().use { r ->
                            if (!r.isSuccessful) error("HTTP ${r.code}")
                            r.body!!.byteStream().use { inp -> tmp.outputStream().use { out -> inp.copyTo(out, 65536) } }
                        }
                        // Anything under 1 KiB is treated as a failed download.
                        if (tmp.length() < 1024) { tmp.delete(); error("the file came back empty") }
                        // The old file is deleted first because renameTo can fail when the target
                        // exists. Between the delete and the rename, no fetched guide is on disk.
                        file.delete()
                        check(tmp.renameTo(file)) { "cannot save the file" }
                        // If this load fails, the file stays on disk but the previous guide stays
                        // in memory.
                        load(file)
                    }
                }
            } catch (e: Throwable) {
                // only the reason is logged, not the whole error
                val why = (e as? ServerError)?.detail?.takeIf { it.isNotEmpty() } ?: e.message ?: e.javaClass.simpleName
                Log.i("guide", "server guide not updated ($why), next try in 3 h")
            }
            kotlinx.coroutines.delay(3 * 60 * 60 * 1000L)
        }
    }

    private fun loadSaved(dir: File) {
        val file = File(dir, "guide.tsv.gz")
        runCatching {
            when {
                file.exists() -> load(file)
                // else the trial guide
                else -> load(File(dir, "guide-trial.tsv.gz"))
            }
        }.onFailure { Log.w("guide", "saved guide not read: $it") }
    }

    // reloads the saved guide when none is in memory
    fun ensure(dir: File) {
        // This check runs without the lock, then again under it, so only one thread reloads.
        if (map.isNotEmpty()) return
        synchronized(this) {
            if (map.isEmpty()) {
                // the fetched guide, else the trial one
                if (!File(dir, "guide.tsv.gz").exists() && !File(dir, "guide-trial.tsv.gz").exists()) return
                Log.w("guide", "no guide in memory when the guide was needed: reading the saved file again")
                loadSaved(dir)
            }
        }
    }

    // among the copies of the channel, prefer one airing now, then the one with the longer listing
    private fun pick(copies: List<Channel>, t: Long): Copy? {
        // The volatile map is read once, so a load during the loop cannot mix two guides.
        val m = map
        if (m.isEmpty()) return null
        var best: Copy? = null
        var bestOn = false
        for (c in copies) {
            // Falls back to the trimmed name for channel names with stray spaces.
            val hit = m[c.name] ?: m[c.name.trim()] ?: continue
            // A copy whose last programme has already ended is never chosen.
            if (hit.end <= t) continue
            val on = hit.at(t) != null
            if (best == null || (on && !bestOn) || (on == bestOn && hit.end > best.end)) {
                best = hit; bestOn = on
            }
        }
        return best
    }

    // true when some copy of the channel has something that has not ended
    fun has(copies: List<Channel>): Boolean = pick(copies, System.currentTimeMillis() / 1000) != null

    fun nowOf(copies: List<Channel>, t: Long): Epg? = pick(copies, t)?.at(t)

    // the listing that has not ended yet, straight from the local guide
    fun of(copies: List<Channel>): List<Epg>? {
        val t = System.currentTimeMillis() / 1000
        val copy = pick(copies, t) ?: return null
        // from may keep earlier entries that are still running while skipping later ones that
        // ended, so the filter drops those. An empty result becomes null.
        return copy.list.subList(copy.from(t), copy.list.size).filter { it.stop > t }.ifEmpty { null }
    }

    // the programme airing at t, searched from the end of the list
    fun onAt(list: List<Epg>, t: Long): Epg? =
        list.lastOrNull { it.start <= t && it.stop > t }

    // the one after the playing one, found by where that one ends, not by its own position
    fun nextOf(list: List<Epg>, t: Long): Epg? {
        // When nothing airs at t, t + 1 gives the first programme starting after now.
        val anchor = onAt(list, t)?.stop ?: (t + 1)
        // binary search for the first one starting at or past the anchor, the list is sorted
        var lo = 0; var hi = list.size - 1; var ans = list.size
        while (lo <= hi) {
            val m = (lo + hi) ushr 1
            if (list[m].start >= anchor) { ans = m; hi = m - 1 } else lo = m + 1
        }
        // This returns null when no programme starts at or after the anchor.
        return list.getOrNull(ans)
    }

    private fun flush(names: ArrayList<String>, list: ArrayList<Epg>, out: HashMap<String, Copy>): ArrayList<Epg> {
        if (names.isNotEmpty()) {
            // most files come in order, only sort the one that did not
            var unsorted = false
            // This scan is linear, so the sort happens only for out-of-order lists.
            for (i in 1 until list.size) {
                if (list[i].start < list[i - 1].start) { unsorted = true; break }
            }
            if (unsorted && list.size > 1) list.sortBy { it.start }
            list.trimToSize()
            // end is the largest stop, not the stop of the last entry, since an earlier programme
            // can end later. An empty list gets end 0.
            val c = Copy(list, list.maxOfOrNull { it.stop } ?: 0)
            for (name in names) out[name] = c
        }
        names.clear()
        return ArrayList()
    }
}
