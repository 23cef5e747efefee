/*
 * Caches the movie and series catalogues as versioned binary snapshots, one file per account and
 * kind. Each save runs on the IO dispatcher and writes a header of format version and write time,
 * then the category list, then the item records, into a ".part" file that is then renamed over the
 * real one. Each read checks the version and returns the decoded body with the stored timestamp. A
 * file that fails to parse is deleted. Readers and writers must keep field order in step.
 */
package com.zalrizo.desktop.data

import com.zalrizo.desktop.Context
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * On-disk cache for the movie and TV-series catalogues.
 *
 * One compact binary snapshot per (credentials, kind), named by a hash of the
 * stored credentials, so accounts never share a file. Each snapshot carries the
 * time it was written; staleness is the caller's call.
 */
object VodStore {

    /**
     * A snapshot whose leading int differs makes read return null and leaves the file in place, so
     * raising this after a layout change makes old files be ignored.
     */
    private const val VERSION = 2

    /** Age in milliseconds under which a stored catalogue counts as fresh. */
    const val FRESH_MS = 6L * 3600_000L

    internal fun file(ctx: Context, c: Cred, kind: String): File {
        // SHA-1 of "username:password" gives 20 bytes, or 40 hex chars at two per byte. Taking 16
        // keeps 64 bits, giving names like "vod-<16 hex>.bin".
        val id = MessageDigest.getInstance("SHA-1")
            .digest("${c.username}:${c.password}".toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
            .take(16)
        return File(ctx.filesDir, "$kind-$id.bin")
    }

    /**
     * Mirrors the writer below: a count, then that many id and name pairs.
     */
    private fun DataInputStream.groups(): List<Category> =
        List(readInt()) { Category(readUTF(), readUTF()) }

    private fun DataOutputStream.groups(g: List<Category>) {
        writeInt(g.size)
        // Names are capped so the modified UTF-8 form stays far below the 65535-byte limit of
        // writeUTF.
        for (x in g) { writeUTF(x.id); writeUTF(x.name.take(200)) }
    }

    suspend fun readMovies(ctx: Context, c: Cred): Pair<VodLibrary, Long>? =
        read(ctx, c, "vod") { d ->
            val groups = d.groups()
            val items = List(d.readInt()) {
                // Fields are read in exactly the order saveMovies writes them: id, name, icon,
                // cat, rating, added, ext.
                Movie(d.readInt(), d.readUTF(), d.readUTF(), d.readUTF(), d.readFloat(), d.readLong(), d.readUTF())
            }
            VodLibrary(groups, items)
        }

    suspend fun readShows(ctx: Context, c: Cred): Pair<ShowLibrary, Long>? =
        read(ctx, c, "series") { d ->
            val groups = d.groups()
            val items = List(d.readInt()) {
                // This follows the Movie layout, with genre and year added at the end.
                Show(d.readInt(), d.readUTF(), d.readUTF(), d.readUTF(), d.readFloat(), d.readLong(),
                    d.readUTF(), d.readInt())
            }
            ShowLibrary(groups, items)
        }

    suspend fun saveMovies(ctx: Context, c: Cred, l: VodLibrary): Boolean =
        write(ctx, c, "vod") { d ->
            d.groups(l.groups)
            d.writeInt(l.items.size)
            for (m in l.items) {
                d.writeInt(m.id); d.writeUTF(m.name.take(300)); d.writeUTF(m.icon.take(500))
                d.writeUTF(m.cat); d.writeFloat(m.rating); d.writeLong(m.added); d.writeUTF(m.ext.take(10))
            }
        }

    suspend fun saveShows(ctx: Context, c: Cred, l: ShowLibrary): Boolean =
        write(ctx, c, "series") { d ->
            d.groups(l.groups)
            d.writeInt(l.items.size)
            for (s in l.items) {
                d.writeInt(s.id); d.writeUTF(s.name.take(300)); d.writeUTF(s.cover.take(500))
                d.writeUTF(s.cat); d.writeFloat(s.rating); d.writeLong(s.modified); d.writeUTF(s.genre.take(60))
                d.writeInt(s.year)
            }
        }

    private suspend fun <T> read(
        ctx: Context,
        c: Cred,
        kind: String,
        body: (DataInputStream) -> T,
    ): Pair<T, Long>? = withContext(Dispatchers.IO) {
        val f = file(ctx, c, kind)
        if (!f.exists()) return@withContext null
        try {
            DataInputStream(BufferedInputStream(FileInputStream(f), 65536)).use { d ->
                if (d.readInt() != VERSION) {
                    // A version mismatch returns null without deleting the file. The next save
                    // overwrites it.
                    null
                } else {
                    val at = d.readLong()
                    body(d) to at
                }
            }
        } catch (_: Exception) {
            // A snapshot we can't read is one we can't trust.
            f.delete()
            // Any exception lands here, including the EOF from a truncated file.
            null
        }
    }

    private suspend fun write(ctx: Context, c: Cred, kind: String, body: (DataOutputStream) -> Unit): Boolean =
        withContext(Dispatchers.IO) {
            // Write beside, then rename: a crash mid-write never leaves a
            // half-written snapshot under the real name.
            val f = file(ctx, c, kind)
            val tmp = File(f.path + ".part")
            DataOutputStream(BufferedOutputStream(FileOutputStream(tmp), 65536)).use { d ->
                d.writeInt(VERSION)
                // This is the wall-clock time in milliseconds that read hands back for callers to
                // compare against FRESH_MS.
                d.writeLong(System.currentTimeMillis())
                body(d)
            }
            // The old file is removed first, since File.renameTo may fail when the target exists.
            // Until the rename, read sees no snapshot.
            f.delete()
            // The Boolean result of a save is whether this rename succeeded.
            tmp.renameTo(f)
        }
}
