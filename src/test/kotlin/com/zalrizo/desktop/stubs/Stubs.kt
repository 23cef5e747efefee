package com.zalrizo.desktop.stubs

import com.zalrizo.desktop.data.Cred
import com.zalrizo.desktop.data.DeviceUrls
import com.zalrizo.desktop.data.Http
import java.io.File
import java.nio.file.Files
import okhttp3.Request

/** Starts `python3 stubs/serve.py` on free ports once per test run, with one account, points the
 *  program's host settings (sp.api, sp.site) at it, and stops it when the JVM ends. */
object Stubs {
    // Not const, so that naming them starts the stand-ins before any call is made.
    val USER = "ann"
    val PASS = "pw1"

    /**
     * Runs once, when the object is first touched; every test then shares one process.
     */
    private val urls: Map<String, String> = run {
        val dir = Files.createTempDirectory("stubs").toFile()
        val accounts = File(dir, "accounts.json")
        accounts.writeText("""[{"username": "$USER", "password": "$PASS", "screens": 1, "expires": "2099-12-31"}]""")
        // Port 0 lets the server pick free ports; it prints "name url" lines, then "ready".
        val p = ProcessBuilder("python3", "stubs/serve.py", "--accounts", accounts.path, "--port", "0",
            "--state", dir.path, "--clip-seconds", "2").redirectError(ProcessBuilder.Redirect.INHERIT).start()
        // Waits for the process to end before deleting the folder it writes its state to.
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy(); p.waitFor(); dir.deleteRecursively() })
        val out = HashMap<String, String>()
        val r = p.inputStream.bufferedReader()
        while (true) {
            // End of output before "ready" means the process died; fail instead of hanging.
            val l = r.readLine() ?: error("the stand-ins did not start")
            if (l == "ready") break
            val (k, v) = l.split(' ', limit = 2)
            out[k] = v
        }
        // Set before any client reads sp.api.
        System.setProperty("sp.api", out["backend"] + "/api/app/")
        // Another test may have read DeviceUrls (and so sp.site) already: set its site as the program may.
        DeviceUrls.site = out.getValue("backend")
        out
    }

    val provider get() = urls.getValue("provider")
    val backend get() = urls.getValue("backend")
    val cred get() = Cred(provider, USER, PASS)

    /** The HTTP status and content type of a GET, as a player would fetch it. */
    fun fetch(url: String): Pair<Int, String> =
        Http.client.newCall(Request.Builder().url(url).build()).execute().use { it.code to (it.header("Content-Type") ?: "") }
}
