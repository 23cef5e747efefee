package com.zalrizo.desktop

import com.zalrizo.desktop.data.Account
import com.zalrizo.desktop.data.Cred
import com.zalrizo.desktop.data.Prefs
import com.zalrizo.desktop.data.Profile
import com.zalrizo.desktop.data.Store
import com.zalrizo.desktop.data.SyncCore
import com.zalrizo.desktop.data.SyncData
import com.zalrizo.desktop.data.SyncLocal
import com.zalrizo.desktop.data.SyncProg
import com.zalrizo.desktop.data.Xtream
import com.zalrizo.desktop.ui.tr
import com.zalrizo.desktop.ui.trf
import java.util.concurrent.ConcurrentHashMap

class Session(private val prefs: Prefs) {
    private val store = Store()

    internal val answers = ConcurrentHashMap<String, Boolean>()
    internal suspend fun checkServers() {
        val c = cred ?: return
        var changed = false
        for ((name, url) in servers(c)) {
            val (accepted, reason) = Xtream.check(Cred(url, c.username, c.password))
            // put returns the previous answer, so a change is logged and counted only when a
            // server's verdict differs from the last check, including its first check, when the
            // previous value is null.
            if (answers.put(url, accepted) != accepted) {
                changed = true
                Log.i("session", "$name server ${if (accepted) "accepts the login" else reason}")
            }
        }
        // Auto mode: if the in-use server no longer accepts the account, move to a
        // server that still does.
        if (changed) cred?.let { now ->
            if (settings.serverMode == "auto" && answers[now.server] == false)
                // Only runs when some answer changed; with no server still accepting, the current
                // one is kept.
                servers(now).firstOrNull { answers[it.second] == true }?.let { (name, url) ->
                    setCred(Cred(url, now.username, now.password)); setPickedName(name)
                    prefs.setLastServer("$name|$url")
                    Log.i("session", "the server in use refuses the login: moved to $name")
                }
            Log.i("session", "in use: $serverName server")
        }
    }

    private suspend fun pickServer(a: Account, quiet: Boolean = false): Cred {
        // Main falls back to the account's own server when the config has none or an empty value;
        // Backup and VPN stay empty and are skipped in auto mode.
        val all = listOf("Main" to (config?.main?.ifEmpty { a.line.server } ?: a.line.server),
            "Backup" to (config?.backup ?: ""), "VPN" to (config?.vpn ?: ""))
        if (settings.serverMode in listOf("main", "backup", "vpn")) {
            val (name, url) = all.first { it.first.equals(settings.serverMode, true) }
            // A fixed mode with an empty URL still connects, using the account's server.
            val u = (url.ifEmpty { a.line.server }).trimEnd('/')
            setPickedName(name)
            prefs.setLastServer("$name|$u")
            return Cred(u, a.line.username, a.line.password)
        }
        for ((name, url) in all) {
            if (url.isEmpty()) continue
            val c = Cred(url.trimEnd('/'), a.line.username, a.line.password)
            if (!quiet) setStage(Stage.Preparing(trf("Connecting to the %s server…", tr(name))))
            // The first server that answers a ping wins, in the order Main, Backup, VPN.
            if (Xtream.ping(c)) { setPickedName(name); prefs.setLastServer("$name|${c.server}"); return c }
        }
        // No server answered: report Main and use the account's server, or the configured main one
        // if the account has none.
        setPickedName("Main")
        return Cred((a.line.server.ifEmpty { config?.main ?: "" }).trimEnd('/'), a.line.username, a.line.password)
    }

    // --- the sync bridge ------------------------------------------------------
    fun syncLocal(base: SyncData, finished: Map<String, Long>): SyncLocal {
        // Profiles that exist only in the synced data are included, so their stored values are
        // still sent.
        val pids = (profiles.map { it.id } +
                base.profiles.keys.map { SyncCore.localProfile(it) } +
                base.sets.values.flatMap { it.keys }.mapNotNull { SyncCore.split(it)?.first }).distinct()
        val favs = HashSet<String>(); val mine = HashSet<String>(); val hid = HashSet<String>()
        val ctry = HashSet<String>(); val prog = HashMap<String, SyncProg>()
        for (pid in pids) {
            // The profile with an empty id keeps its favourites in prefs rather than the store.
            for (id in (if (pid.isEmpty()) prefs.favs else store.ints(key(pid, "favs")))) favs += SyncCore.wireId(pid, id.toString())
            for (id in store.ints(key(pid, "myMovies"))) mine += SyncCore.wireId(pid, "m$id")
            for (id in store.ints(key(pid, "myShows"))) mine += SyncCore.wireId(pid, "s$id")
            for (id in store.strings(key(pid, "hidden"))) hid += SyncCore.wireId(pid, id)
            // The "4K" entry is never synced.
            for (c in store.strings(key(pid, "countries"))) if (c != "4K") ctry += SyncCore.wireId(pid, c)
            for (p in store.progress(key(pid, "progress"))) {
                if (progressAdult(p)) continue
                // Carries showId and ext together as one "showId:ext" string.
                prog[SyncCore.wireId(pid, p.key)] = SyncProg(p.pos, p.dur, p.at, p.kind, p.title, "${p.showId}:${p.ext}")
            }
        }
        val profs = profiles.associate { SyncCore.wireProfile(it.id) to profileFields(it) }
        return SyncLocal(mapOf("favourites" to favs, "mylist" to mine, "hidden" to hid, "countries" to ctry), prog, profs, finished)
    }

    private fun profileFields(p: Profile): Map<String, Any> =
        linkedMapOf("name" to p.name, "color" to p.color, "kids" to p.kids, "avatar" to p.avatar, "locked" to p.locked)
}
