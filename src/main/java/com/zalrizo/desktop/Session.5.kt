/*
 * Session holds Compose-observable state for the app's stage, navigation stack, account,
 * credentials and the live, movie and show catalogs, all of it written only from inside the class.
 * prepare launches a coroutine that first asks the backend for permission, then rebuilds
 * credentials from the saved token and account and loads each catalog from the local cache before
 * falling back to the server. Any failure sends the stage to SignIn or Failed, and success ends at
 * Home. ctx, prefs, scope and devices are lateinit, so they must be assigned before prepare runs.
 */
package com.zalrizo.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zalrizo.desktop.data.Account
import com.zalrizo.desktop.data.Cred
import com.zalrizo.desktop.data.Library
import com.zalrizo.desktop.data.LiveLibrary
import com.zalrizo.desktop.data.Prefs
import com.zalrizo.desktop.data.Server
import com.zalrizo.desktop.data.ShowLibrary
import com.zalrizo.desktop.data.Store
import com.zalrizo.desktop.data.VodApi
import com.zalrizo.desktop.data.VodLibrary
import com.zalrizo.desktop.data.VodStore
import com.zalrizo.desktop.ui.tr
import com.zalrizo.desktop.ui.trf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class Session {
    lateinit var ctx: Context
        private set
    private lateinit var prefs: Prefs
    private lateinit var store: Store
    private lateinit var scope: CoroutineScope
    private lateinit var devices: Devices
    /** Ultimo salvataggio di canali, film e serie (in millisecondi). */
    private lateinit var savedAt: LongArray

    var stage by mutableStateOf<Stage>(Stage.Licensed); private set
    var stack by mutableStateOf<List<Route>>(emptyList()); private set

    var account by mutableStateOf<Account?>(null); private set
    var cred by mutableStateOf<Cred?>(null); private set
    var live by mutableStateOf<LiveLibrary?>(null); private set
    var movies by mutableStateOf<VodLibrary?>(null); private set
    var shows by mutableStateOf<ShowLibrary?>(null); private set

    /** Stato richieste-dispositivo: contatore + ultima richiesta non risolta. */
    val requests = mutableStateOf(0)
    val latest = mutableStateOf<DeviceRequest?>(null)

    var status by mutableStateOf("")
        private set

    /** true mentre stiamo richiedendo l'autorizzazione al backend. */
    var perming by mutableStateOf(false)
        private set

    /** Ultima richiesta lista rifiutata (dispositivo non abilitato). */
    var permError by mutableStateOf<String?>(null)
        private set

    /** Configurazione di un dispositivo: player esterno, decodifica hardware e upscaler. */
    data class Device(val key: String, val name: String, val player: String, val hwdec: String, val scaler: String)

    // Prepara il catalogo; senza force non ricarica se la home è già pronta.
    private fun prepare(force: Boolean = false): Job = scope.launch {
        perming = true
        val canStart = Server.ensurePermission()   // Stato autorizzazione dal backend prima di partire
        perming = false
        /**
         * A denied permission clears the account, credentials, all catalogs and the stack, so
         * nothing from an earlier session stays visible on the sign-in screen.
         */
        if (!canStart) {
            account = null; cred = null; live = null; movies = null; shows = null
            stack = emptyList(); stage = Stage.SignIn
            requestsStop()                          // nessuna notifica prima di accedere
            return@launch
        }
        devices.startSync()
        /**
         * The early return happens only when Home is already shown with at least one catalog
         * loaded. Passing force=true skips it and reloads all three catalogs.
         */
        if (!force && stage == Stage.Home
            && (live != null || movies != null || shows != null)) return@launch

        stage = Stage.Catalog

        val token = prefs.token
        val acct  = prefs.accountJson
        if (token.isNullOrBlank() || acct.isNullOrBlank()) {
            stage = Stage.SignIn
            return@launch
        }
        val a = runCatching { Server.decodeAccount(acct) }.getOrNull()
        /**
         * Account JSON that fails to decode causes prefs.signOut before going back to SignIn.
         */
        if (a == null) { prefs.signOut(); stage = Stage.SignIn; return@launch }
        account = a

        val host = a.user.host ?: ""
        if (host.isBlank()) { stage = Stage.SignIn; return@launch }   // sessione senza server → rientra
        /**
         * A missing user or pass becomes an empty string. Only a blank host stops the flow.
         */
        val c    = Cred(host, a.user.user ?: "", a.user.pass ?: "")
        cred = c

        status = ""

        /**
         * A failed server fetch of live channels sets Failed and aborts. Movie and show failures
         * below are swallowed by runCatching and only leave that field null.
         */
        var l = Library.fromCache(ctx, c)
        if (l == null) {
            try { l = Library.fromServer(ctx, c, sink = { status = it }) }
            catch (e: Exception) { stage = Stage.Failed; scope.launch { Log.w("catalog", "fetch live: ${e.message ?: ""}") }; return@launch }
        }
        live = l

        var m = VodStore.movies(ctx, c)
        /**
         * If VodApi throws, m stays null. If only saveMovies throws, m is already set and still
         * shown.
         */
        if (m == null) { runCatching  { m = VodApi.movies(c); VodStore.saveMovies(ctx, c, m) } }
        movies = m

        var s = VodStore.shows(ctx, c)
        if (s == null) { runCatching { s = VodApi.shows(c); VodStore.saveShows(ctx, c, s) } }
        shows = s

        prepareIndex()
        stage = Stage.Home
        /**
         * The staleness check runs in a child coroutine after Home is set, so refreshLists does
         * not hold back the home screen.
         */
        launch { if (VodStore.catalogStale(ctx, c)) refreshLists() }
    }
}
