package com.zalrizo.desktop.data

import java.io.File
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest

object PatchFiles {
    /**
     * Accepts only a bare file name ending in .jar. Path separators, ".." and ':' are rejected, so
     * File(appDir, name) cannot point outside appDir.
     */
    fun safeName(n: String) = n.isNotBlank() && n.endsWith(".jar") && !n.contains('/') && !n.contains('\\') && !n.contains("..") && !n.contains(':')

    fun sha256(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        FileInputStream(f).use { i ->
            val b = ByteArray(65536)
            while (true) {
                val n = i.read(b)
                if (n < 0) break
                md.update(b, 0, n)
            }
        }
        return hex(md.digest())
    }

    fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }

    fun treeHash(files: List<Pair<String, File>>): String {
        val md = MessageDigest.getInstance("SHA-256")
        files.sortedBy { it.first }.forEach { (rel, f) ->
            md.update(rel.toByteArray(Charsets.UTF_8)); md.update(0)
            md.update(ByteBuffer.allocate(8).putLong(f.length()).array())
            FileInputStream(f).use { i -> val b = ByteArray(65536); while (true) { val n = i.read(b); if (n < 0) break; md.update(b, 0, n) } }
        }
        return hex(md.digest())
    }

    private fun walk(dir: File, prefix: String): List<Pair<String, File>> =
        if (!dir.isDirectory) emptyList()
        else dir.walkTopDown().filter { it.isFile }.map { prefix + it.relativeTo(dir).invariantSeparatorsPath to it }.toList()

    fun runtimeFiles(root: File) = walk(File(root, "runtime"), "")

    // Loose files beside the jars plus everything under resources/. Hidden
    // files, jars, cfg files and .bak/.part/.tmp leftovers are left out.
    fun resourceFiles(root: File): List<Pair<String, File>> {
        val app = File(root, "app")
        val looseFiles = app.listFiles().orEmpty()
            .filter { it.isFile && !it.name.startsWith(".") && !it.name.endsWith(".jar") && !it.name.endsWith(".cfg") && !it.name.endsWith(".bak") && !it.name.endsWith(".part") && !it.name.endsWith(".tmp") }
        val res = walk(File(app, "resources"), "resources/")
        return res + looseFiles.map { it.name to it }
    }

    /**
     * Entries come back relative, with the $APPDIR prefix removed in either separator form.
     */
    fun classpathOf(cfg: String) = cfg.lineSequence().map { it.trim() }.filter { it.startsWith(CP) }.map { it.removePrefix(CP).removePrefix("\$APPDIR\\").removePrefix("\$APPDIR/") }.toList()

    // Replaces all app.classpath= lines with one $APPDIR-prefixed line per
    // entry, placed where the first such line was; if there was none, they go
    // right after [Application] (or at the top). Keeps the cfg's line endings.
    fun rewriteClasspath(cfg: String, classpath: List<String>): String {
        // A single CRLF anywhere makes every output line end in CRLF.
        val nl = if ("\r\n" in cfg) "\r\n" else "\n"
        val out = ArrayList<String>(); var placed = false
        for (line in cfg.lines()) {
            if (line.trim().startsWith(CP)) { if (!placed) { classpath.forEach { out.add(CP + APPDIR + it) }; placed = true }; continue }
            out.add(line)
        }
        if (!placed) out.addAll(out.indexOfFirst { it.trim() == "[Application]" }.let { if (it < 0) 0 else it + 1 }, classpath.map { CP + APPDIR + it })
        return out.joinToString(nl)
    }

    // Classpath entries of the manifest that are absent from appDir or whose
    // size differs from the manifest's.
    fun missingJars(appDir: File, m: PatchManifest) = m.classpath.distinct().filter { n -> File(appDir, n).let { !it.isFile || it.length() != m.jars.getValue(n).size } }

    fun writeAtomic(f: File, text: String) {
        // The temp file sits in the same directory, so the move stays on one filesystem.
        val tmp = File(f.parentFile, f.name + ".tmp")
        tmp.writeText(text)
        // Atomic rename where the filesystem supports it; otherwise a plain
        // replacing move.
        try { Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE) }
        catch (_: Exception) { Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING) }
    }
    private const val CP = "app.classpath="; private const val APPDIR = "\$APPDIR\\"
}
