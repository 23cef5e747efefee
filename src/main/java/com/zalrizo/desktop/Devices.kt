package com.zalrizo.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zalrizo.desktop.data.DeviceApi
import com.zalrizo.desktop.data.HttpDeviceApi
import com.zalrizo.desktop.data.PlayBeat
import com.zalrizo.desktop.data.Server
import com.zalrizo.desktop.data.SignInWaiter
import com.zalrizo.desktop.data.SyncCore
import com.zalrizo.desktop.data.SyncData
import com.zalrizo.desktop.data.SyncJson
import java.security.SecureRandom
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * This device's side of the server: registration, sign-in handed over from another device,
 * the playback lock ([PlayBeat]) and the sync of local data with the server's copy.
 *
 * All network traffic goes through [DeviceApi].
 */
internal class Devices(
    ctx: Context,
    internal val s: Session,
    private val scope: CoroutineScope,
    private val api: DeviceApi = HttpDeviceApi,
) {
    private val p = ctx.getSharedPreferences("sp-device", 0)

    /** This device's secret: 32 random bytes as hex, generated once and kept. */
    val key = p.getString("key", null) ?: run {
        val b = ByteArray(32)
        SecureRandom().nextBytes(b)
        b.joinToString("") { "%02x".format(it) }.also {
            // committed synchronously, unlike the other writes here
            p.edit().putString("key", it).commit()
        }
    }

    /** The App ID the server gave this device in [hello]. */
    var appId by mutableStateOf<String?>(p.getString("appId", null)); private set
    /** True for a moment after this device got signed in from another device. */
    var signedByPhone by mutableStateOf(false); private set

    var takenBy by mutableStateOf<String?>(null)
    var pinAsk by mutableStateOf(false)

    /** The platform name sent to the server. */
    val platform: String = "windows"
    private val model = "Windows PC"

    private val beat = PlayBeat(api, { s.prefs.token }, { key })
    private var beatJob: Job? = null
    private var syncJob: Job? = null
    private var pushSoon: Job? = null
    private var running = false
    private var lastPull = 0L

    fun testLook(id: String, phoneDone: Boolean) { appId = id; signedByPhone = phoneDone }

    /** Registers this device with the server and keeps the App ID it answers with.
     *  False when the server gave no App ID. */
    suspend fun hello(): Boolean {
        // e.g. "2.1.0-beta" is sent as "2.1.0".
        val version = BuildConfig.VERSION_NAME.substringBefore('-') // only the part before any '-' suffix
        val id = api.hello(key, platform, model, version) ?: return false
        if (id != appId) {
            appId = id
            p.edit().putString("appId", id).apply()
        }
        return true
    }

    /** Waits for this device to be signed in from another device, then signs the session in
     *  with the account that arrives. */
    suspend fun waitOnSignIn() {
        SignInWaiter(api, { key }, HelloReference(this@Devices)).run { a ->
            val account = runCatching { Server.parseAccount(JSONObject(a.accountJson)) }.getOrNull()
                                ?: return@run false
            signedByPhone = true
            Log.i("device", "signed in from another device (App ID $appId)")
            // keep the signed-by-phone state up for a moment before switching to the account
            delay(1800)
            signedByPhone = false
            s.signedInWith(a.token, account)
            true
        }
    }

    /** Called by the player with the key of what is playing, or null when playback stops.
     *  Calls [stopPlayer] when another device takes playback over. */
    fun playing(playingKey: String?, stopPlayer: () -> Unit) {
        val was = beat.holding
        // Any earlier beat is dropped first, so only the latest call can stop the player.
        beatJob?.cancel(); beatJob = null
        // The hold state is read before cancelling and passed on, so the stop can release a lock
        // this device held.
        if (playingKey == null) { scope.launch { beat.stopped(was) }; return }
        // The first character picks the kind and the rest is the id, e.g. "m42" becomes
        // "movie:42"; an unknown first character leaves only the rest.
        val what = when (playingKey.firstOrNull()) {
            'm' -> "movie:"; 'e' -> "episode:"; 'l' -> "live:"; 'c' -> "catchup:"; else -> ""
        } + playingKey.drop(1)
        beatJob = scope.launch {
            // A null result means playback ended without another device taking over, so the player
            // is left alone.
            val stop = beat.play(what) ?: return@launch
            Log.i("device", "now playing on ${stop.by}: this device stops")
            takenBy = stop.by; stopPlayer()
        }
    }

    // -- sync --

    fun changed() { if (s.prefs.token == null) return; pushSoon?.cancel(); pushSoon = scope.launch { delay(2000); round() } }

    fun pull() { if (s.prefs.token != null) scope.launch { round() } }

    /** Starts the sync loop: a round right away, then one every 30 seconds, until [stopSync]. */
    fun startSync() {
        // A second call while the loop runs is ignored, so only one loop and one sign-in wait
        // exist.
        if (syncJob?.isActive == true) return
        syncJob = scope.launch {
            // a child of the sync job, so stopSync() cancels it too
            launch { waitOnSignIn() }
            launch { SectionSync(this@Devices).sync() }
            while (true) { round(); delay(30_000) }
        }
    }

    /** Pulls, but at most once every 5 seconds. */
    internal fun pullSoon() {
        val now = System.currentTimeMillis()
        // A clock set backwards gives a negative difference, which still counts as too soon until
        // time passes the old value.
        if (now - lastPull < 5000L) return
        lastPull = now
        pull()
    }

    fun stopSync() { syncJob?.cancel(); syncJob = null; pushSoon?.cancel() }

    private suspend fun round() {
        // Rounds never overlap: a round started while another runs returns at once instead of
        // waiting, so its trigger is dropped, not queued.
        if (running) return
        val token = s.prefs.token ?: return
        running = true
        try {
            val base = p.getString("syncData", null)?.let { runCatching { SyncJson.data(JSONObject(it)) }.getOrNull() } ?: SyncData()
            val v = p.getLong("syncV", 0L)
            val first = !p.getBoolean("syncFirstDone", false)
            val known = p.getString("syncProfiles", null)?.split(",")?.filter { it.isNotEmpty() }?.toSet() ?: emptySet()
            val sent = s.syncLocal(base, finished())
            // Compares what is being sent with the last baseline; the first round always posts,
            // even with no changes, so the server gets the whole local state.
            val ch = SyncCore.changes(sent, base, System.currentTimeMillis(), first, known)
            val r = (if (first || !ch.isEmpty()) api.syncPost(token, v, ch, first) else api.syncGet(token, v))
                ?: return
            if (r.tooBig) { Log.w("sync", "the server refused our changes (too big)"); return }
            val data = r.data
            if (data == null) {
                // no new server data: apply against the old baseline
                val again = SyncCore.apply(s.syncLocal(base, finished()), sent, base, s.settings.pinHash.isNotEmpty())
                if (again.changed) s.applySync(again.local)
                return
            }
            val applied = SyncCore.apply(s.syncLocal(data, finished()), sent, data, s.settings.pinHash.isNotEmpty())
            if (applied.changed) s.applySync(applied.local)
            // Baseline, version, first-round flag, profile list and finished map are written in
            // one edit, so the stored baseline and version stay in step.
            p.edit()
                .putString("syncData", SyncJson.dataText(data))
                .putLong("syncV", r.v)
                .putBoolean("syncFirstDone", true)
                .putString("syncProfiles", s.profiles.joinToString(",") { SyncCore.wireProfile(it.id) })
                .putString("syncFinished", JSONObject(applied.local.finished.mapValues { it.value }).toString())
                .apply()
            // Set only after the new baseline is stored; it is never cleared here.
            if (applied.lockedArrived) pinAsk = true
        } catch (e: CancellationException) { throw e
        } catch (e: Exception) { Log.w("sync", "sync round: ${e.message}") }
        finally { running = false }
    }

    private fun finished(): Map<String, Long> = runCatching {
        // A missing or unreadable finished map counts as empty rather than failing the round.
        val o = JSONObject(p.getString("syncFinished", "{}")!!); o.keys().asSequence().associateWith { o.getLong(it) }
    }.getOrElse { emptyMap() }

    fun markFinished(wireIds: Collection<String>) {
        if (wireIds.isEmpty() || s.prefs.token == null) return
        val now = System.currentTimeMillis()
        val m = finished().toMutableMap()
        // Ids already present get the new time; all ids in one call share the same timestamp.
        wireIds.forEach { m[it] = now }
        p.edit().putString("syncFinished", JSONObject(m).toString()).apply()
        // Schedules a push like any other local change, so several marks within 2 seconds make one
        // round.
        changed()
    }

    /** On sign-out: stops syncing and forgets the sync baseline. */
    fun signedOut() {
        stopSync()
        // Removes every sync key written in a round, so the next sign-in starts with a first
        // round.
        p.edit().remove("syncData").remove("syncV").remove("syncFirstDone").remove("syncProfiles").remove("syncFinished").apply()
    }

    companion object {
        fun jsonList(v: List<String>): String = JSONArray(v).toString()
    }
}
