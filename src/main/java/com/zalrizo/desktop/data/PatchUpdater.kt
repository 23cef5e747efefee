package com.zalrizo.desktop.data

import com.zalrizo.desktop.Log
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Properties
import okhttp3.Request

/**
 * Patch updates of an installed copy (jpackage layout: app/ with the jars and the cfg, runtime/).
 * check() fetches the signed manifest from [base], and once PatchSig accepts it fetches the changed
 * jars into app/staging. relaunch() switches the cfg's classpath to them and starts the app again;
 * a build that fails to show its first picture twice is rolled back to the cfg it replaced.
 */
class PatchUpdater(
    val installRoot: File,
    val currentCode: Int,
    val base: String,
    private val periodInFullScreen: () -> Boolean,
) {
    /**
     * Normal: no switched build is on trial. Trying: a switched build is counting its starts.
     * RolledBack: the cfg from before the switch is back in place.
     */
    enum class StartAction { Normal, Trying, RolledBack }

    sealed class Result {
        object UpToDate : Result()
        object Refused : Result()
        class Ready(val m: PatchManifest) : Result()
        class NeedsInstaller(val m: PatchManifest) : Result()
    }

    private val app = File(installRoot, "app")
    private val staging = File(app, "staging")
    /**
     * Properties with the keys "trying", "starts", "bad" and "restarting". A missing or
     * non-numeric key reads as 0.
     */
    private val state = File(app, ".patch")

    /** The launcher's cfg: the one in app/ (jpackage names it after the launcher). */
    val cfg: File = app.listFiles { f -> f.isFile && f.name.endsWith(".cfg") }.orEmpty().minOrNull()
        ?: File(app, "app.cfg")

    /**
     * The cfg from before the last switch. It exists only between switch() and either started() or
     * rollBack().
     */
    private val bak get() = File(app, cfg.name + ".bak")

    fun check(): Result {
        val text = fetch(MANIFEST)
        if (!PatchSig.verify(text, String(fetch("$MANIFEST.sig"), Charsets.UTF_8))) {
            Log.w("update", "manifest signature refused")
            return Result.Refused
        }
        return stage(PatchManifest.parse(String(text, Charsets.UTF_8)))
    }

    /** Behind the signature check: fetches the manifest's changed jars into staging. */
    internal fun stage(m: PatchManifest): Result {
        // A build that was rolled back is recorded as "bad" and is never staged again, even when
        // it is newer.
        if (m.build <= currentCode || m.build == edit { it.int("bad") }) return Result.UpToDate
        // The patch carries jars only: another runtime or other resources need the full installer.
        if (currentCode < m.minBuild
            || m.runtimeHash != PatchFiles.treeHash(PatchFiles.runtimeFiles(installRoot))
            || m.resourcesHash != PatchFiles.treeHash(PatchFiles.resourceFiles(installRoot))
        ) return Result.NeedsInstaller(m)
        staging.mkdirs()
        for (n in PatchFiles.missingJars(app, m)) {
            val jar = m.jars.getValue(n)
            val f = File(staging, n)
            // A jar already staged with the right size and hash is kept, so a check interrupted
            // halfway resumes rather than starting over.
            if (f.isFile && f.length() == jar.size && PatchFiles.sha256(f) == jar.sha256) continue
            // The download lands in a .part file and is renamed only after size and hash match.
            // Staging therefore never holds a partial jar under its real name.
            val part = File(staging, "$n.part")
            download(n, part)
            if (part.length() != jar.size || PatchFiles.sha256(part) != jar.sha256) {
                part.delete()
                throw IOException("$n: size or sha256 differs from the manifest")
            }
            Files.move(part.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
        // The manifest is written after every jar is in place. switch() takes its presence to mean
        // the staging is complete.
        PatchFiles.writeAtomic(File(staging, MANIFEST), m.toJson())
        return Result.Ready(m)
    }

    /** Moves the staged jars into app/ and points the cfg at them; the old cfg stays as .bak. */
    internal fun switch(): Boolean {
        val mf = File(staging, MANIFEST)
        if (!mf.isFile) return false
        val m = PatchManifest.parse(mf.readText())
        m.classpath.map { File(staging, it) }.filter { it.isFile }
            .forEach { Files.move(it.toPath(), File(app, it.name).toPath(), StandardCopyOption.REPLACE_EXISTING) }
        // If a classpath jar is neither in app/ nor in staging, the cfg is left untouched and the
        // current build keeps running.
        if (PatchFiles.missingJars(app, m).isNotEmpty()) return false
        val old = cfg.readText()
        // The backup is written before the cfg changes. A crash between the two writes still
        // leaves the old cfg restorable.
        PatchFiles.writeAtomic(bak, old)
        // When the manifest carries no cfg, the current cfg text is kept and only its classpath
        // changes.
        PatchFiles.writeAtomic(cfg, PatchFiles.rewriteClasspath(m.cfg.ifBlank { old }, m.classpath))
        // Removing the manifest keeps the next relaunch from switching the same staging again.
        mf.delete()
        // The new build starts at 0. atStart() then counts each start until started() clears it.
        edit { it["trying"] = m.build.toString(); it["starts"] = "0" }
        Log.i("update", "switched to ${m.version} (${m.build})")
        return true
    }

    /** Switches to a staged patch, if any, and starts the app again. */
    fun relaunch(): Boolean = runCatching {
        // The result is ignored: with nothing staged, the app still restarts on its current cfg.
        switch()
        // This is set before the new process starts, so the next instance finds it through
        // restarting().
        edit { it["restarting"] = "1" }
        // jpackage.app-path points at the native launcher when there is one. Otherwise the current
        // command and its arguments are reused; an absent command throws and lands in onFailure.
        val cmd = System.getProperty("jpackage.app-path")?.let { listOf(it) }
            ?: ProcessHandle.current().info().let { listOf(it.command().get()) + it.arguments().orElse(emptyArray()) }
        ProcessBuilder(cmd).directory(installRoot).start()
        true
    }.onFailure {
        Log.e("update", "relaunch", it)
        // No new instance is coming, so the flag is cleared again.
        restartDone()
    }.getOrDefault(false)

    /** Counts a start of a switched build; a third start after two failed ones rolls back. */
    fun atStart(): StartAction {
        val trying = edit { it.int("trying") }
        if (trying == 0) return StartAction.Normal
        // Another build runs than the one switched to (a full install came between): forget it.
        if (trying != currentCode) {
            edit { it.remove("trying"); it.remove("starts") }
            return StartAction.Normal
        }
        // Example: after a switch starts is 0. The first start makes it 1, the second 2, and the
        // third makes it 3, which is above 2, so it rolls back.
        val starts = edit { s -> (s.int("starts") + 1).also { s["starts"] = it.toString() } }
        // Without a .bak, rollBack() returns false and the build stays on trial.
        if (starts > 2 && rollBack("build $trying failed to start twice")) return StartAction.RolledBack
        return StartAction.Trying
    }

    /**
     * True once two starts of the build on trial have been counted.
     */
    fun failedTwice(): Boolean = edit { it.int("trying") != 0 && it.int("starts") >= 2 }

    fun rollBack(reason: String): Boolean {
        Log.w("update", "rolling back: $reason")
        if (!bak.isFile) return false
        PatchFiles.writeAtomic(cfg, bak.readText())
        bak.delete()
        // "trying" is read into "bad" before it is removed, so stage() refuses this build later.
        edit { it["bad"] = it.int("trying").toString(); it.remove("trying"); it.remove("starts") }
        return true
    }

    /** The first picture came: the switched build stays, and the jars it no longer lists go. */
    fun started() {
        if (edit { it.int("trying") } == 0) return
        // Once the build shows its picture the backup goes, and rollBack() returns false from then
        // on.
        bak.delete()
        val keep = PatchFiles.classpathOf(cfg.readText()).toSet()
        // This deletes every jar the cfg's classpath no longer names, including the previous
        // build's jars.
        app.listFiles { f -> f.isFile && f.name.endsWith(".jar") && f.name !in keep }.orEmpty().forEach { it.delete() }
        edit { it.remove("trying"); it.remove("starts") }
    }

    fun restarting(): Boolean = edit { it.int("restarting") != 0 }

    fun restartDone() { edit { it.remove("restarting") } }

    private fun Properties.int(k: String) = getProperty(k)?.toIntOrNull() ?: 0

    /**
     * Each call reloads the file, so the state is never cached. The lock covers only this instance
     * within this process.
     */
    private fun <T> edit(block: (Properties) -> T): T = synchronized(this) {
        val p = Properties()
        if (state.isFile) state.reader().use { p.load(it) }
        val before = p.clone()
        // The file is written only when the block changed something, so a pure read never touches
        // the disk.
        block(p).also { if (p != before) { app.mkdirs(); state.writer().use { w -> p.store(w, null) } } }
    }

    private fun fetch(name: String): ByteArray =
        Http.client.newCall(Request.Builder().url(base + name).build()).execute().use { r ->
            if (!r.isSuccessful) throw IOException("$name: HTTP ${r.code}")
            r.body!!.bytes()
        }

    private fun download(name: String, to: File) =
        Http.client.newCall(Request.Builder().url(base + name).build()).execute().use { r ->
            if (!r.isSuccessful) throw IOException("$name: HTTP ${r.code}")
            r.body!!.byteStream().use { i ->
                to.outputStream().use { o ->
                    val b = ByteArray(65536)
                    while (true) {
                        // While the user watches full screen, the stream keeps the bandwidth.
                        while (periodInFullScreen()) Thread.sleep(1000)
                        val n = i.read(b)
                        if (n < 0) break
                        o.write(b, 0, n)
                    }
                }
            }
        }

    private companion object {
        const val MANIFEST = "manifest.json"
    }
}
