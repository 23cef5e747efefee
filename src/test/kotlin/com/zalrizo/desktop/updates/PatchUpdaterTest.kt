/*
 * Builds a fake install under a temp folder, with an app folder holding a launcher cfg and two
 * jars plus a runtime folder. PatchUpdater is driven against a local server through signature
 * checks, staging, the cfg switch, cleanup after a good start, and rollback after two failed
 * starts. withServer signs the served manifest with a freshly generated key, so check() must
 * refuse it. stage() is handed the manifest directly.
 */
package com.zalrizo.desktop.updates

import com.zalrizo.desktop.data.PatchFiles
import com.zalrizo.desktop.data.PatchJar
import com.zalrizo.desktop.data.PatchManifest
import com.zalrizo.desktop.data.PatchSig
import com.zalrizo.desktop.data.PatchUpdate
import com.zalrizo.desktop.data.PatchUpdater
import com.zalrizo.desktop.data.PatchUpdater.Result
import com.zalrizo.desktop.data.PatchUpdater.StartAction
import java.io.File
import java.io.IOException
import java.security.KeyPairGenerator
import java.security.MessageDigest
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue

class PatchUpdaterTest {
    private val root = createTempDirectory("install").toFile()
    private val app = File(root, "app").apply { mkdirs() }
    /**
     * The cfg lists two classpath entries in $APPDIR\name form. Later checks expect the switch to
     * replace them with the manifest's classpath while keeping app.mainclass.
     */
    private val oldCfg = "[Application]\napp.classpath=\$APPDIR\\old-1.jar\napp.classpath=\$APPDIR\\lib-1.jar\napp.mainclass=com.zalrizo.desktop.MainKt\n"
    private val newJar = "new build".toByteArray()

    init {
        File(app, "StreamPlay4K.cfg").writeText(oldCfg)
        File(app, "old-1.jar").writeText("old build")
        File(app, "lib-1.jar").writeText("library")
        File(root, "runtime/bin").mkdirs(); File(root, "runtime/bin/java").writeText("jvm")
    }

    /**
     * Both tree hashes come from this root, so they match the install. Only new-2.jar is served,
     * so lib-1.jar, whose hash matches the existing file, has to come from the install. Passing
     * sha lets a test give a wrong hash.
     */
    private fun manifest(sha: String = hex(newJar)) = PatchManifest(
        build = 2, version = "1.1", minBuild = 1, notes = "", classpath = listOf("new-2.jar", "lib-1.jar"),
        jars = mapOf("new-2.jar" to PatchJar(sha, newJar.size.toLong()), "lib-1.jar" to PatchJar(hex("library".toByteArray()), 7)),
        cfg = "", runtimeHash = PatchFiles.treeHash(PatchFiles.runtimeFiles(root)),
        resourcesHash = PatchFiles.treeHash(PatchFiles.resourceFiles(root)),
    )

    private fun hex(b: ByteArray) = PatchFiles.hex(MessageDigest.getInstance("SHA-256").digest(b))

    private fun <T> withServer(block: (PatchUpdater) -> T): T {
        val text = manifest().toJson().toByteArray()
        // A fresh key, not the maker's, so the signature can never verify.
        val otherKey = KeyPairGenerator.getInstance("Ed25519").generateKeyPair().private
        val server = serve(mapOf("manifest.json" to text, "manifest.json.sig" to PatchSig.sign(text, otherKey).toByteArray(), "new-2.jar" to newJar))
        try { return block(PatchUpdater(root, 1, server.base) { false }) } finally { server.stop(0) }
    }

    /** Switches to build 2 as a patch restart would. */
    private fun switched() = withServer { u ->
        assertIs<Result.Ready>(u.stage(manifest()))
        assertTrue(u.switch())
    }

    @Test
    fun withoutAnInstallFolderTheProgramStarts() {
        // The test JVM has no install folder, so there is no updater and the program is allowed to
        // start.
        assertEquals(null, PatchUpdate.updater)
        assertTrue(PatchUpdate.atStart())
    }

    @Test
    fun signatureOtherThanTheMakersIsRefused() = withServer { u ->
        assertIs<Result.Refused>(u.check())
        assertFalse(File(app, "staging/new-2.jar").exists())
    }

    @Test
    fun verifiedManifestIsStagedThenSwitchedOnRestart() {
        withServer { u ->
            assertIs<Result.Ready>(u.stage(manifest()))
            assertEquals("new build", File(app, "staging/new-2.jar").readText())
            // Staging leaves the live cfg untouched, and only switch() rewrites it.
            assertEquals(oldCfg, u.cfg.readText())
            assertTrue(u.switch())
        }
        val cfg = File(app, "StreamPlay4K.cfg").readText()
        assertEquals(listOf("new-2.jar", "lib-1.jar"), PatchFiles.classpathOf(cfg))
        assertTrue(cfg.contains("app.mainclass=com.zalrizo.desktop.MainKt"))
        val next = PatchUpdater(root, 2, "http://localhost/") { false }
        // The first start of build 2 reports Trying, and started() then confirms it and removes
        // the old jar and the cfg backup.
        assertEquals(StartAction.Trying, next.atStart())
        next.started()
        assertFalse(File(app, "old-1.jar").exists())
        assertFalse(File(app, "StreamPlay4K.cfg.bak").exists())
        assertEquals(StartAction.Normal, next.atStart())
    }

    @Test
    fun jarWithOtherHashIsNotStaged() = withServer { u ->
        assertFailsWith<IOException> { u.stage(manifest(sha = "0".repeat(64))) }
        assertFalse(File(app, "staging/new-2.jar").exists())
    }

    @Test
    fun twoFailedStartsRollBack() {
        switched()
        val next = PatchUpdater(root, 2, "http://localhost/") { false }
        // Each atStart without a later started() counts as a failed try. After the second,
        // failedTwice is true and the third start rolls back to the original cfg.
        assertEquals(StartAction.Trying, next.atStart())
        assertFalse(next.failedTwice())
        assertEquals(StartAction.Trying, next.atStart())
        assertTrue(next.failedTwice())
        assertEquals(StartAction.RolledBack, next.atStart())
        assertEquals(oldCfg, File(app, "StreamPlay4K.cfg").readText())
        // The build that failed is not staged again.
        withServer { u -> assertIs<Result.UpToDate>(u.stage(manifest())) }
    }
}
