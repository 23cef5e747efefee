package com.zalrizo.desktop.data

import com.zalrizo.desktop.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.security.MessageDigest

/**
 * The parsed live library, cached per login in a compact binary file:
 *  1) painted from that file on startup (no re-parse), and
 *  2) refreshed from the server, rewriting the cache when it lands.
 * `fromDisk(...).second` says whether that cache is fresh enough to skip the refresh.
 */
object Library {

    private const val VERSION = 4        // v3 files are still read, but without archive days
    private const val FRESH_MS = 6 * 60 * 60 * 1000L   // a cache younger than this skips the refresh

    private fun file(ctx: Context, c: Cred): File {
        // The cache name hashes username and password together, so each login gets its own file;
        // 16 hex chars keep it short.
        val key = MessageDigest.getInstance("SHA-1")
            .digest("${c.username}:${c.password}".toByteArray())
            .joinToString("") { "%02x".format(it) }
            .take(16)
        return File(ctx.filesDir, "live-$key.bin")
    }

    /** The last-saved library, or null if there's no usable cache. `fresh` means we can skip the re-parse. */
    suspend fun fromDisk(ctx: Context, c: Cred): Pair<LiveLibrary, Boolean>? = withContext(Dispatchers.IO) {
        val f = file(ctx, c)
        if (!f.exists()) return@withContext null
        try {
            DataInputStream(f.inputStream().buffered(65536)).use { d ->
                val v = d.readInt()
                if (v != VERSION && v != 3) return@use null
                val saved = d.readLong()
                // A v3 file is never fresh, so it always triggers one refresh that rewrites it as
                // the current version.
                val fresh = v == VERSION && (System.currentTimeMillis() - saved) < FRESH_MS
                val gCount = d.readInt()
                // Fields are read in exactly the order save writes them; any reorder there needs a
                // VERSION bump.
                val groups = List(gCount) { Category(d.readUTF(), d.readUTF()) }
                val n = d.readInt()
                val channels = List(n) {
                    val id = d.readInt(); val num = d.readInt(); val name = d.readUTF()
                    // The flag byte is read unsigned, so 255 comes back as 255 rather than -1.
                    val logo = d.readUTF(); val cat = d.readUTF(); val flags = d.readByte().toInt() and 0xFF
                    val rec = flags != 0
                    // 1..254 = window in days; 255 (window unknown) and v3 files give 0.
                    val days = if (v == VERSION && rec && flags in 1..254) flags else 0
                    Channel(id, num, name, logo, cat, rec, days)
                }
                LiveLibrary(groups, channels) to fresh
            }
        } catch (e: Exception) {
            // Any read failure, including a truncated file, deletes the cache so the next load
            // starts clean.
            f.delete(); null   // corrupt cache → treat as missing
        }
    }

    /** Download groups + channels off the UI thread, then cache them on disk. */
    suspend fun fromServer(ctx: Context, c: Cred, progress: (String) -> Unit): LiveLibrary {
        progress("Loading channel groups…")
        val groups = Xtream.liveCategories(c)
        progress("Loading channels…")
        val channels = Xtream.liveStreams(c)
        val lib = LiveLibrary(groups, channels)
        withContext(Dispatchers.IO) { save(ctx, c, lib) }
        return lib
    }

    /** Rewrite the on-disk cache via a temporary file that replaces the old one. */
    private fun save(ctx: Context, c: Cred, lib: LiveLibrary) {
        val f = file(ctx, c)
        val tmp = File(f.path + ".part")
        DataOutputStream(tmp.outputStream().buffered(65536)).use { d ->
            d.writeInt(VERSION); d.writeLong(System.currentTimeMillis())
            d.writeInt(lib.groups.size)
            // Long strings are truncated before writing, keeping each one well under the
            // 65535-byte limit writeUTF allows.
            lib.groups.forEach { d.writeUTF(it.id); d.writeUTF(it.name.take(200)) }
            d.writeInt(lib.channels.size)
            lib.channels.forEach {
                d.writeInt(it.id); d.writeInt(it.num)
                d.writeUTF(it.name.take(300)); d.writeUTF(it.logo.take(500)); d.writeUTF(it.cat)
                // 0 = no archive, 255 = archive but window unknown, 1..254 = window in days.
                d.writeByte(when {
                    !it.archive -> 0
                    // Windows above 254 days are stored as 254, because 255 is reserved for
                    // "archive, window unknown".
                    it.archiveDays > 0 -> it.archiveDays.coerceAtMost(254)
                    else -> 255
                })
            }
        }
        // The old file is deleted first so the rename can take its place; if the rename fails, the
        // next startup finds no cache and reloads from the server.
        f.delete(); tmp.renameTo(f)
    }
}
