package com.zalrizo.desktop.ui

import com.zalrizo.desktop.BuildConfig
import com.zalrizo.desktop.data.AppConfig
import com.zalrizo.desktop.data.AppRelease
import com.zalrizo.desktop.data.Http
import com.zalrizo.desktop.data.PatchFiles
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import kotlin.system.exitProcess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/** The full installer of a newer build, offered by the config's release (UpdatePrompt). */
object Updates {
    /**
     * A release is offered only when its build is newer than this one and it has a non-blank url.
     */
    fun available(config: AppConfig?): AppRelease? =
        config?.release?.takeIf { it.build > BuildConfig.VERSION_CODE && it.url.isNotBlank() }

    /** This build is older than the release's minimum: the prompt can't be dismissed. */
    fun required(r: AppRelease) = BuildConfig.VERSION_CODE < r.minBuild

    /** Downloads the installer, reporting 0..1, and refuses it unless its size and md5 match. */
    suspend fun download(r: AppRelease, progress: (Float) -> Unit): File = withContext(Dispatchers.IO) {
        // The file is named after the last url segment with any query dropped. A blank name
        // becomes setup.exe.
        val f = File(System.getProperty("java.io.tmpdir"), r.url.substringAfterLast('/').substringBefore('?').ifBlank { "setup.exe" })
        val md = MessageDigest.getInstance("MD5")
        Http.client.newCall(Request.Builder().url(r.url).build()).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("The download failed (HTTP ${resp.code}).")
            val body = resp.body!!
            // If the release gives no size, Content-Length is used. That can be -1, and then no
            // progress is reported.
            val total = if (r.size > 0) r.size else body.contentLength()
            var got = 0L
            body.byteStream().use { i ->
                f.outputStream().use { o ->
                    val b = ByteArray(65536)
                    while (true) {
                        val n = i.read(b)
                        if (n < 0) break
                        o.write(b, 0, n); md.update(b, 0, n); got += n
                        if (total > 0) progress((got.toFloat() / total).coerceAtMost(1f))
                    }
                }
            }
            // The size is checked only when the release states one, but the md5 is always
            // compared. A file that fails either check is deleted.
            if ((r.size > 0 && got != r.size) || !PatchFiles.hex(md.digest()).equals(r.md5.trim(), ignoreCase = true)) {
                f.delete()
                throw IOException("The download is damaged (size or checksum). Try again.")
            }
        }
        f
    }

    /** Starts the installer and quits, so that it can replace this copy. */
    fun install(file: File) {
        ProcessBuilder(if (file.name.endsWith(".msi", true)) listOf("msiexec", "/i", file.path) else listOf(file.path)).start()
        // The app quits right after the installer starts, without waiting for it.
        exitProcess(0)
    }
}
