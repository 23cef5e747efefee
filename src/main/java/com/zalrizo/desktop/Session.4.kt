package com.zalrizo.desktop

import com.zalrizo.desktop.data.Art
import com.zalrizo.desktop.data.CopyStats
import com.zalrizo.desktop.data.LocalGuide
import com.zalrizo.desktop.data.MovieInfo
import com.zalrizo.desktop.data.Prefs
import com.zalrizo.desktop.data.Server
import com.zalrizo.desktop.data.ShowInfo
import com.zalrizo.desktop.data.VodApi
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The app's live state.
 */
class Session(
    private val ctx: Context,
    val prefs: Prefs,
    /** The scope every background job of the session runs in. */
    private val scope: CoroutineScope,
    val devices: Devices,
) {
    /**
     * These maps are written from IO coroutines and read from screens, so they must be concurrent.
     */
    val movieInfos = ConcurrentHashMap<Int, MovieInfo>()
    val showInfos = ConcurrentHashMap<Int, ShowInfo>()

    private val fetching = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()

    var isPlaying: () -> Boolean = { false }

    /**
     * 0 means never saved, and listsSavedAt then answers with the current time.
     */
    private var savedAt = LongArray(1)

    /** Fetches a title's detail in the background, unless it is cached or
     *  already being fetched. */
    fun prefetch(id: Int, series: Boolean) {
        // With no credential nothing is fetched and nothing is marked as fetching.
        val c = cred ?: return
        val have = if (series) showInfos.containsKey(id) else movieInfos.containsKey(id)
        // add() fails when the key is already present, so only one fetch per title runs at a time.
        // The series flag in the key keeps a movie and a show with the same id apart.
        if (have || !fetching.add("$series:$id")) return
        scope.launch(kotlinx.coroutines.Dispatchers.IO) {
            // A fetch failing is ignored; the dialog shows what it has.
            runCatching {
                if (series) VodApi.showInfo(c, id).also {
                    showInfos[id] = it
                    // Belongs to a show, not a movie — key it apart or they collide.
                    Art.put(id, true, it.backdrop)
                }
                else VodApi.movieInfo(c, id).also {
                    movieInfos[id] = it
                    Art.put(id, false, it.backdrop)
                }
                // Reached only when a fetch succeeded, because a throw skips the rest of the
                // block.
                Art.touch()
            }
            // This runs after success or failure, so a failed fetch frees its key. Nothing gets
            // cached on failure, so a later prefetch tries again.
            fetching.remove("$series:$id")
        }
    }

    fun ensureGuide() {
        LocalGuide.ensure(ctx.filesDir)
    }

    /** When the lists were last saved, or now if they never were. */
    fun listsSavedAt(): Long = savedAt[0].takeIf { it > 0L } ?: System.currentTimeMillis()

    /**
     * The app starts: loads the local data, starts the background jobs, wires
     * the art caches, restores config and account from prefs and picks the
     * first stage.
     */
    fun start() {
        watchLists()

        // Touch these objects so they are initialized before any screen reads them.
        LocalGuide.made
        CopyStats.version

        // A read that throws is defaults, not a screen that throws.
        scope.launch(kotlinx.coroutines.Dispatchers.IO) {
            runCatching { CopyStats.load(File(ctx.filesDir, "copies.txt")) }
                .onFailure { Log.w("copies", "copies.txt not read: $it") }
        }

        // The guide belongs to the app, not to a screen, so it is kept fresh here.
        scope.launch(kotlinx.coroutines.Dispatchers.IO) {
            runCatching { LocalGuide.keepFresh(ctx.filesDir) { prefs.token } }
                .onFailure { Log.e("guide", "guide job stopped", it) }
        }

        // The art caches fetch with the current credential and report what they load.
        Art.cred = { cred }
        Art.onMovie = { onMovieLoaded(it) }
        Art.onShow = { onShowLoaded(it) }

        // Missing or malformed stored config gives null instead of throwing.
        val cfg = prefs.configJson?.let { runCatching { Server.parseConfig(JSONObject(it)) }.getOrNull() }
        setConfig(cfg)
        val acct = prefs.accountJson?.let { runCatching { Server.parseAccount(JSONObject(it)) }.getOrNull() }

        // Greet the server whether or not the user is signed in.
        scope.launch { devices.hello() }

        // A token alone is not enough. A stored account that fails to parse also leads to sign-in.
        if (prefs.token != null && acct != null) {
            setAccount(acct)
            devices.startSync()
            // Loading shows on the first frame.
            setStage(Stage.Preparing("", 0))
            prepare()
        } else {
            // Gated behind TEST so a release build never carries a shortcut.
            val code = if (BuildConfig.TEST) System.getenv("SP_TEST_CODE")?.takeIf { it.isNotBlank() } else null
            // A blank variable counts as unset.
            if (code != null) {
                scope.launch { runCatching { activate(code) }
                    .onFailure { Log.w("session", "test sign-in: ${it.message}"); setStage(Stage.SignIn) } }
            } else setStage(Stage.SignIn)
        }
    }
}
