package com.zalrizo.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import com.zalrizo.desktop.data.Account
import com.zalrizo.desktop.data.AppConfig
import com.zalrizo.desktop.data.AppSettings
import com.zalrizo.desktop.data.AVATARS
import com.zalrizo.desktop.data.Art
import com.zalrizo.desktop.data.BrowseData
import com.zalrizo.desktop.data.Category
import com.zalrizo.desktop.data.Channel
import com.zalrizo.desktop.data.CopyStats
import com.zalrizo.desktop.data.Cred
import com.zalrizo.desktop.data.Filter
import com.zalrizo.desktop.data.Library
import com.zalrizo.desktop.data.LiveData
import com.zalrizo.desktop.data.LiveLibrary
import com.zalrizo.desktop.data.LocalGuide
import com.zalrizo.desktop.data.MovieInfo
import com.zalrizo.desktop.data.MAX_PROFILES
import com.zalrizo.desktop.data.PROFILE_COLORS
import com.zalrizo.desktop.data.Prefs
import com.zalrizo.desktop.data.Profile
import com.zalrizo.desktop.data.ProfileStore
import com.zalrizo.desktop.data.Progress
import com.zalrizo.desktop.data.Reminder
import com.zalrizo.desktop.data.Reminders
import com.zalrizo.desktop.data.SearchEntry
import com.zalrizo.desktop.data.Server
import com.zalrizo.desktop.data.ServerError
import com.zalrizo.desktop.data.ShowInfo
import com.zalrizo.desktop.data.ShowLibrary
import com.zalrizo.desktop.data.Store
import com.zalrizo.desktop.data.SyncCore
import com.zalrizo.desktop.data.SyncData
import com.zalrizo.desktop.data.SyncLocal
import com.zalrizo.desktop.data.SyncProg
import com.zalrizo.desktop.data.VodApi
import com.zalrizo.desktop.data.VodLibrary
import com.zalrizo.desktop.data.VodOrder
import com.zalrizo.desktop.data.VodStore
import com.zalrizo.desktop.data.Xtream
import com.zalrizo.desktop.data.adultShownFor
import com.zalrizo.desktop.data.hashPin
import com.zalrizo.desktop.data.isAdult
import com.zalrizo.desktop.ui.HomeStyle
import com.zalrizo.desktop.ui.L
import com.zalrizo.desktop.ui.Times
import com.zalrizo.desktop.ui.WhatsNew
import com.zalrizo.desktop.ui.tr
import com.zalrizo.desktop.ui.trf
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

/** The app's state: login, the account, the loaded list data, navigation and the
 *  per-profile data, with the actions screens call.
 *
 *  Navigation is a tab ([Section]) plus a detail stack ([stack]) pushed over it.
 *  Settings live in [Prefs] and the per-profile [Store]. */
class Session(internal val ctx: Context) {
    val prefs = Prefs(ctx)
    val store = Store(ctx)
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others or the scope, so a
     * failed load does not stop later work.
     */
    private val scope = CoroutineScope(SupervisorJob() + AppDispatchers.main)

    /**
     * Devices receives this Session before the properties declared below are initialized, so its
     * constructor must not read them.
     */
    internal val devices = Devices(ctx, this, scope)
    /** Set by the shell while it shows: opens the Live TV tab. */
    var openLive: (() -> Unit)? = null
    var stage by mutableStateOf<Stage>(Stage.Preparing(""))
        private set
    var section by mutableStateOf(Section.Home)
    var stack by mutableStateOf<List<Route>>(emptyList())
        private set
    var full by mutableStateOf(false)
    // Sleep timer deadline, or 0 when off.
    var sleepAt by mutableStateOf(0L)
    /** Put the app to sleep now: clears the timer, the stack and full screen, and
     *  returns to Home. */
    fun sleepNow() { sleepAt = 0L; stack = emptyList(); full = false; section = Section.Home }

    var pendingChannel by mutableStateOf<Int?>(null)

    var pendingGroup by mutableStateOf<String?>(null)
    // A missing or unknown stored style falls back to Combined.
    var homeStyle by mutableStateOf(runCatching {
        HomeStyle.valueOf(prefs.homeStyle ?: "") }.getOrDefault(HomeStyle.Combined))
        private set

    var updateAsked by mutableStateOf(false)

    /** Id of the last dismissed message; persisted in [prefs]. */
    var seenMessage by mutableStateOf(prefs.seenMessage)
        private set
    fun messageSeen(id: String) { seenMessage = id; prefs.seenMessage = id }

    /** Re-read the server config, store it and cache its raw form. Returns the fresh
     *  config, or null if it could not be loaded. */
    suspend fun reloadConfig(): AppConfig? = try { Server.config().also { config = it
        // The new config is assigned before its raw form is cached. On any exception the result is
        // null, and both the config and the cache keep their old values.
        prefs.configJson = it.raw } } catch (_: Exception) { null }

    fun chooseHomeStyle(s: HomeStyle) { homeStyle = s; prefs.homeStyle = s.name }

    var config by mutableStateOf<AppConfig?>(null)
        private set
    var account by mutableStateOf<Account?>(null); private set
    var cred by mutableStateOf<Cred?>(null); private set
    // Name of the picked server; used when the cred's server isn't among the listed ones.
    var pickedName by mutableStateOf("Main")
    val serverName: String get() {
        val c = cred ?: return pickedName
        // Servers are compared with the trailing slash stripped from the cred, so "host/" matches
        // a listed "host".
        return servers(c).firstOrNull { it.second == c.server.trimEnd('/') }?.first ?: pickedName
    }

    private var liveState = mutableStateOf<LiveLibrary?>(null)
    var live: LiveLibrary?
        get() = liveState.value
        private set(value) {
            liveState.value = value
        }

    private var moviesState = mutableStateOf<VodLibrary?>(null)
    var movies: VodLibrary?
        get() = moviesState.value
        private set(value) {
            moviesState.value = value
        }

    private var showsState = mutableStateOf<ShowLibrary?>(null)
    var shows: ShowLibrary?
        get() = showsState.value
        private set(value) {
            showsState.value = value
        }

    private var liveDataState = mutableStateOf<LiveData?>(null)
    var liveData: LiveData?
        get() = liveDataState.value
        internal set(value) {
            liveDataState.value = value
        }

    private var moviesDataState = mutableStateOf<BrowseData?>(null)
    var moviesData: BrowseData?
        get() = moviesDataState.value
        internal set(value) {
            moviesDataState.value = value
        }

    private var showsDataState = mutableStateOf<BrowseData?>(null)
    var showsData: BrowseData?
        get() = showsDataState.value
        internal set(value) {
            showsDataState.value = value
        }

    private var searchIndexState = mutableStateOf<List<SearchEntry>?>(null)
    var searchIndex: List<SearchEntry>?
        get() = searchIndexState.value
        internal set(value) {
            searchIndexState.value = value
        }

    /** What the filters were last applied for. */
    internal val preparedFrom = arrayOfNulls<Any>(3)
    internal var preparedFilter: Filter? = null
    internal var preparedLangs: List<String>? = null
    private var watching = false

    // Rebuilds the search index and the filtered lists whenever a library, the
    // filter or the country picks change. Started only once.
    private fun watchLists() {
        // Without this guard every call would start another collector and rebuild the same lists
        // twice per change.
        if (watching) return
        watching = true
        scope.launch {
            snapshotFlow {
                // Reading these inside snapshotFlow makes the block re-run when any of them
                // changes, including the hidden set, kids flag and adult state folded into filter.
                listOf(live, movies, shows, filter, VodOrder.langsOf(myCountries)) }.collect(WatchListsCollector(this@Session))
        }
    }

    // User settings; every change is saved to the store.
    /**
     * This must come before the init block, because Kotlin runs initializers in declaration order
     * and applyClock reads the settings.
     */
    private var settingsState = mutableStateOf(AppSettings.of(store.string("settings")))
    var settings: AppSettings
        get() = settingsState.value
        private set(value) {
            settingsState.value = value
        }

    init {
        // Apply the clock setting as soon as the settings are loaded.
        applyClock()
    }

    // Applies the clock and language choices.
    private fun applyClock() {
        // Clock 1 forces a 12-hour clock, 2 forces 24-hour, and any other value follows the system
        // setting.
        Times.h24 = when (settings.clock) { 1 -> false; 2 -> true; else -> Times.systemIs24() }
        L.apply(ctx, settings.lang)
    }

    fun updateSettings(f: (AppSettings) -> AppSettings) {
        // The store is written before the clock check, so a failing applyClock still leaves the
        // new settings saved.
        val old = settings; settings = f(settings); store.putString("settings", settings.json())
        if (old.clock != settings.clock || old.lang != settings.lang) applyClock()
        // A new server mode picks a new server for the signed-in account.
        if (old.serverMode != settings.serverMode) account?.let { a -> scope.launch { cred = pickServer(a, quiet = true) } }
    }

    /** The saved profiles, a pick at launch, and which one is active. */
    var profiles by mutableStateOf(ProfileStore.list(store))
        private set
    var profile by mutableStateOf(
        profiles.firstOrNull { it.id == store.string("activeProfile") } ?: this.profiles.first()
    )
        private set
    /**
     * The picker opens only when there is a real choice, meaning two or more profiles, and the
     * settings ask for it.
     */
    var pickingProfile by mutableStateOf(profiles.size > 1 && settings.askProfile)
    private var openedLast = false

    // The adult-content choice for this profile; "0" means none is saved.
    private var adultChoiceState = mutableStateOf(store.string(profileKey("adult")))
    private var adultChoice: String?
        get() = adultChoiceState.value
        set(value) {
            adultChoiceState.value = value
        }
    /**
     * Any stored value other than "0" counts as a saved choice.
     */
    val adultSaved: Boolean get() = adultChoice != "0"

    // Whether adult titles were unlocked in this run.
    var adultUnlocked by mutableStateOf(false); private set

    // Whether adult titles may be shown right now.
    val adultShown: Boolean get() = adultShownFor(profile.kids, settings.pinHash.isNotEmpty(),
                                                  adultChoice, adultUnlocked)

    // Action waiting for the adult check to pass.
    var adultAsk by mutableStateOf<(() -> Unit)?>(null)

    // Runs `then` at once if adult titles are shown, otherwise asks first.
    // Kids profiles never get it.
    fun askAdult(then: () -> Unit = {}) {
        // Kids profiles return before anything runs or is queued, so `then` is dropped for them.
        if (profile.kids) return
        // The action is kept in adultAsk to run once the check passes; a second ask before that
        // replaces the first.
        if (adultShown) then() else adultAsk = then
    }

    // Hidden entries of this profile.
    var hidden by mutableStateOf(store.strings(profileKey("hidden")).toSet())
        private set

    // The filter every list reads.
    val filter: Filter get() = Filter(hidden, profile.kids, adultShown)

    /**
     * Keys are scoped by profile id, so each profile keeps its own countries and other per-profile
     * data.
     */
    private fun profileKey(key: String) = ProfileStore.key(profile.id, key)

    // The profile's country picks and the "only these" switch. Both are stored in
    // one list: "=only" marks the switch and "4K" is never a pick.
    var myCountries by mutableStateOf(picksOf(store.strings(profileKey("countries"))))
        private set
    /**
     * This reads the same stored list as myCountries, so the two always start in agreement.
     */
    var onlyMine by mutableStateOf(onlyOf(store.strings(profileKey("countries"))))
        private set
    /**
     * "4K" and "=only" share the stored list with the picks, so both are dropped before they can
     * show up as countries.
     */
    private fun picksOf(l: List<String>) = l.filter { it != "4K" && it != "=only" }
    /**
     * The switch only counts when at least one real pick remains; a stored "=only" alone reads as
     * off.
     */
    private fun onlyOf(l: List<String>) = l.contains("=only") && picksOf(l).isNotEmpty()
    private fun readCountries() {
        val l = store.strings(profileKey("countries"))
        myCountries = picksOf(l)
        onlyMine = onlyOf(l)
    }
    fun toggleCountry(place: String) {
        // Toggling a place already picked removes it; otherwise it is appended at the end.
        myCountries = if (place in myCountries) myCountries - place else myCountries + place
        if (myCountries.isEmpty()) onlyMine = false  // the strict switch is moot without picks
        saveCountries()
    }
    fun clearCountries() { myCountries = emptyList(); onlyMine = false; saveCountries() }
    /**
     * Turning the switch on with no picks leaves it off, matching what readCountries would read
     * back.
     */
    fun useOnlyMine(on: Boolean) { onlyMine = on && myCountries.isNotEmpty(); saveCountries() }
    private fun saveCountries() {
        store.putStrings(
            profileKey("countries"),
            myCountries + if (onlyMine) listOf("=only") else emptyList(),
        )
        // Every country change is reported to devices after it is stored.
        devices.changed()
    }

    var reminders by mutableStateOf(Reminders.parse(store.string(profileKey("reminders"))))
        private set

    private fun saveReminders(l: List<Reminder>) {
        reminders = l
        store.putString(profileKey("reminders"), Reminders.json(l))
    }

    fun toggleReminder(r: Reminder) {
        saveReminders(Reminders.toggled(reminders, r))
    }

    fun removeReminder(key: String) {
        saveReminders(reminders.filter { it.key != key })
    }

    fun hasReminder(channel: Int, start: Long): Boolean =
        reminders.any { it.channel == channel && it.start == start }

    /** Drops the reminders that are no longer kept, saving only when something changed. */
    fun pruneReminders(now: Long) {
        val keep = Reminders.kept(reminders, now)
        // Comparing sizes is enough because kept only ever drops entries.
        if (keep.size != reminders.size) saveReminders(keep)
    }

    var reminderNow by mutableStateOf<Reminder?>(null)

    /** Reminder keys already shown this app run. */
    private val remindersShown = HashSet<String>()

    /** Brings up the next due reminder not yet shown, then prunes; [now] is in epoch seconds. */
    fun checkReminders(now: Long = System.currentTimeMillis() / 1000) {
        // Only one reminder is brought up at a time; others wait until this one is cleared.
        if (reminderNow == null) {
            Reminders.next(reminders, remindersShown, now)?.let {
                // Marking the key shown stops the same reminder from coming back during this run,
                // even after it is dismissed.
                remindersShown.add(it.key)
                reminderNow = it
            }
        }
        pruneReminders(now)
    }

    /** Keys of episodes the user has watched. */
    var watchedEps by mutableStateOf(store.strings(profileKey("watchedEps")).toSet())
        private set
    var pickingCountries by mutableStateOf(false)

    /**
     * Last [WhatsNew.CURRENT] the user has opened — one global key in the prefs,
     * not kept per profile.
     */
    var newsSeen by mutableStateOf(
        prefs.newsSeen.let { seen -> when {
            // A negative stored value means the marker was never written.
            seen >= 0 -> seen
            // A fresh install (not signed in yet) starts at the current notes.
            prefs.token == null -> WhatsNew.CURRENT.also { prefs.newsSeen = it }
            // Existing login predating this marker: show the notes once.
            else -> 0
        } }
    )
        private set

    /** The user has read the latest release's notes. */
    fun newsRead() {
        newsSeen = WhatsNew.CURRENT
        prefs.newsSeen = newsSeen
    }

    var favs by mutableStateOf(loadFavs())
        private set
    var recent by mutableStateOf(loadRecent())
        private set
    var myMovies by mutableStateOf(store.ints(profileKey("myMovies"))); private set
    var myShows by mutableStateOf(store.ints(profileKey("myShows"))); private set
    // Resume positions, stored per profile.
    var progress by mutableStateOf(store.progress(profileKey("progress")))
        private set

    /** Favourites and recents are per-profile; the Default profile keeps the old global keys. */
    private fun loadFavs() =
        (if (profile.id.isEmpty()) prefs.favs else store.ints(profileKey("favs"))).toSet()

    private fun loadRecent() =
        if (profile.id.isEmpty()) prefs.recent else store.ints(profileKey("recent"))

    /** Swap in a profile's own library, countries, groups and reminders. */
    fun chooseProfile(p: Profile) {
        profile = p
        // Stored under a global key, not profileKey(), so the active profile can be found before any
        // profile is chosen.
        store.putString("activeProfile", p.id)
        favs = loadFavs()
        recent = loadRecent()
        myMovies = store.ints(profileKey("myMovies"))
        myShows = store.ints(profileKey("myShows"))
        progress = store.progress(profileKey("progress"))
        hidden = store.strings(profileKey("hidden")).toSet()
        readCountries()
        reminders = Reminders.parse(store.string(profileKey("reminders")))
        // A reminder from the previous profile must not stay on screen.
        reminderNow = null
        watchedEps = store.strings(profileKey("watchedEps")).toSet()
        adultChoice = store.string(profileKey("adult"))
        // The PIN unlock is per profile and must be entered again after every switch.
        adultUnlocked = false
        adultAsk = null
        pickingProfile = false
    }

    /** False if there's already five, or the name is blank. */
    fun addProfile(name: String, kids: Boolean, avatar: Int = freeAvatar(), locked: Boolean = false): Boolean {
        if (profiles.size >= MAX_PROFILES || name.isBlank()) return false
        // Profile ids are the current epoch milliseconds in base 36, so two profiles created
        // within the same millisecond would share an id.
        val id = "p" + System.currentTimeMillis().toString(36)
        // Names are trimmed and cut to 20 characters; the colour cycles through PROFILE_COLORS by
        // how many profiles exist before this one.
        val p = Profile(id, name.trim().take(20), PROFILE_COLORS[profiles.size % PROFILE_COLORS.size], kids, avatar, locked)
        profiles = profiles + p
        ProfileStore.save(store, profiles)
        devices.changed()
        return true
    }

    /** The first of five avatars no profile is using, or 0 when all are taken. */
    fun freeAvatar(): Int =
        (0 until AVATARS).firstOrNull { a -> profiles.none { it.avatar == a } } ?: 0

    fun updateProfile(p: Profile) {
        profiles = profiles.map { if (it.id == p.id) p else it }
        ProfileStore.save(store, profiles)
        if (profile.id == p.id) profile = p
        devices.changed()
    }

    fun removeProfile(p: Profile) {
        // The last remaining profile and the Default profile, whose id is empty, can never be
        // removed.
        if (profiles.size <= 1 || p.id.isEmpty()) return
        profiles = profiles.filterNot { it.id == p.id }
        ProfileStore.save(store, profiles)
        devices.changed()
        // Clears the removed profile's adult choice so it does not outlive the profile.
        store.putString(ProfileStore.key(p.id, "adult"), null)
        // When the active profile is removed, the first remaining profile takes over, reloading
        // its whole library.
        if (profile.id == p.id) chooseProfile(profiles.first())
    }

    /** Show or hide one group, persisted to this profile's [Store]. */
    fun toggleHidden(groupId: String) {
        hidden = if (hidden.contains(groupId)) hidden - groupId else hidden + groupId
        store.putStrings(profileKey("hidden"), hidden.toList())
        devices.changed()
    }

    /** Unhide a batch of groups at once. */
    fun showAllGroups(ids: Collection<String>) {
        hidden = hidden - ids.toSet()
        store.putStrings(profileKey("hidden"), hidden.toList())
        devices.changed()
    }

    /**
     * Reveal adult content on this profile — never on a kids profile. A PIN is only
     * asked once set; until then the reveal is remembered with nothing to unlock.
     */
    fun unlockAdult(pin: String): Boolean {
        if (profile.kids) return false
        // With no PIN set, the reveal is written to this profile's store, so it survives restarts;
        // with a PIN, only the in-memory unlock is set and it ends at the next profile switch.
        if (settings.pinHash.isEmpty()) {
            adultChoice = "1"
            store.putString(profileKey("adult"), "1")
            return true
        }
        return if (hashPin(pin) == settings.pinHash) { adultUnlocked = true; true } else false
    }

    fun lockAdult() {
        adultUnlocked = false
        adultChoice = "0"
        store.putString(profileKey("adult"), "0")
    }

    /** Hashed, never stored plain. A fresh PIN needs every profile to lock again. */
    fun setPin(pin: String?) {
        updateSettings { s ->
            s.copy(pinHash = when {
                // A null or empty PIN clears the hash, after which unlockAdult reveals without
                // asking.
                pin == null -> ""
                pin.isEmpty() -> ""
                else -> hashPin(pin)
            })
        }
        // Every profile's stored adult choice drops back to "0", so a reveal made before this PIN
        // change does not carry over.
        profiles.forEach { store.putString(ProfileStore.key(it.id, "adult"), "0") }
        adultChoice = "0"
        adultUnlocked = false
    }

    /**
     * When live data is loaded it decides alone; otherwise only the channel name is checked
     * against the adult rule.
     */
    fun channelOk(c: Channel): Boolean = liveData?.allows(c) ?: (adultShown || !isAdult(c.name))

    /** Whether a resume entry may be shown under the current adult rules. */
    fun progressOk(p: Progress): Boolean {
        if (adultShown) return true
        // Episodes are looked up by show id and movies by their numeric id; when either catalogue
        // or entry is missing, only the saved title is checked.
        val (cat, name, groups) = (if (p.kind == "episode")
            shows?.run { byId(p.showId)?.let { Triple(it.cat, it.name, groups) } }
        else movies?.run { byId(p.id.toIntOrNull() ?: 0)?.let { Triple(it.cat, it.name, groups) } })
            ?: Triple("", p.title, emptyList<Category>())
        // An entry is hidden if its name, its saved title or its category group reads as adult.
        return !isAdult(name) && !isAdult(p.title) &&
            groups.none { it.id == cat && isAdult(it.name) }
    }


    /**
     * The last searches run. Unlike the per-profile lists above, this key is not passed through
     * profileKey, so recent searches are shared by all profiles.
     */
    var searches by mutableStateOf(store.strings("searches"))
        private set

    var browsePin by mutableStateOf<BrowsePin?>(null)
    /**
     * Details caches keyed by content id. These maps are written from IO coroutines and read from
     * screens, so they must be concurrent.
     */
    val movieInfos = ConcurrentHashMap<Int, MovieInfo>()
    val showInfos = ConcurrentHashMap<Int, ShowInfo>()
    /** Ids being fetched right now, so one is not fetched twice. */
    private val fetching = ConcurrentHashMap.newKeySet<String>()
    /** Whether something is playing. */
    var isPlaying: () -> Boolean = { false }

    /**
     * Saved-at timestamp per list slot. 0 means never saved, and listsSavedAt then answers with the
     * current time.
     */
    private var savedAt = LongArray(3)

    /**
     * ConcurrentHashMap, like the caches above, so it can be written from any thread.
     */
    private val answers = ConcurrentHashMap<String, Boolean>()


    /** Fetches a title's detail in the background, unless it is cached or
     *  already being fetched. */
    fun prefetch(id: Int, series: Boolean) {
        // With no credential nothing is fetched and nothing is marked as fetching.
        val c = cred ?: return
        val have = if (series) showInfos.containsKey(id) else movieInfos.containsKey(id)
        // add() fails when the key is already present, so only one fetch per title runs at a time.
        // The series flag in the key keeps a movie and a show with the same id apart.
        if (have || !fetching.add("$series:$id")) return
        scope.launch(Dispatchers.IO) {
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
        scope.launch(Dispatchers.IO) {
            runCatching { CopyStats.load(File(ctx.filesDir, "copies.txt")) }
                .onFailure { Log.w("copies", "copies.txt not read: $it") }
        }

        // The guide belongs to the app, not to a screen, so it is kept fresh here.
        scope.launch(Dispatchers.IO) {
            runCatching { LocalGuide.keepFresh(ctx.filesDir) { prefs.token } }
                .onFailure { Log.e("guide", "guide job stopped", it) }
        }

        // The art caches fetch with the current credential and report what they load.
        Art.cred = { cred }
        Art.onMovie = { cacheMovieInfo(it) }
        Art.onShow = { cacheShowInfo(it) }

        // Missing or malformed stored config gives null instead of throwing.
        val cfg = prefs.configJson?.let { runCatching { Server.parseConfig(JSONObject(it)) }.getOrNull() }
        config = cfg
        val acct = prefs.accountJson?.let { runCatching { Server.parseAccount(JSONObject(it)) }.getOrNull() }

        // Greet the server whether or not the user is signed in.
        scope.launch { devices.hello() }

        // A token alone is not enough. A stored account that fails to parse also leads to sign-in.
        if (prefs.token != null && acct != null) {
            account = acct
            devices.startSync()
            // Loading shows on the first frame.
            stage = Stage.Preparing("", 0)
            prepare(false)
        } else {
            // Gated behind TEST so a release build never carries a shortcut.
            val code = if (BuildConfig.TEST) System.getenv("SP_TEST_CODE")?.takeIf { it.isNotBlank() } else null
            // A blank variable counts as unset.
            if (code != null) {
                scope.launch { runCatching { activate(code) }
                    .onFailure { Log.w("session", "test sign-in: ${it.message}"); stage = Stage.SignIn } }
            } else stage = Stage.SignIn
        }
    }

    /** Accesso con utente e password: salva il token e prepara il catalogo. */
    suspend fun login(username: String, password: String) {
        val r = Server.login(username, password)
        signedIn(r)
    }

    /** Attiva l'account con un codice e prepara il catalogo. */
    suspend fun activate(code: String) {
        val r = Server.activate(code)
        signedIn(r)
    }

    /**
     * The token and account are saved before prepare runs, because prepare reads them back from
     * prefs.
     */
    private fun signedIn(r: Pair<String, Account>) {
        val (token, acct) = r
        prefs.token = token
        prefs.accountJson = acct.raw
        account = acct
        devices.startSync()
        prepare(false)
    }

    fun signedInWith(token: String, acct: Account) {
        signedIn(token to acct)
    }

    /** Chiude la sessione e torna al login. */
    fun signOut() {
        // The background list refresh is stopped before the data is cleared, so it cannot write
        // lists back after sign-out.
        refresher?.cancel()
        devices.signedOut()
        prefs.signOut()
        account = null; cred = null; live = null; movies = null; shows = null
        stack = emptyList(); stage = Stage.SignIn
    }

    fun retry(): Job = prepare(false)
    fun refresh(): Job = prepare(force = true)

    /** Testo di avanzamento mentre si aggiornano le liste; null quando non è in corso. */
    var refreshing by mutableStateOf<String?>(null)
        private set
    /** Esito dell'ultimo aggiornamento delle liste. */
    var refreshed by mutableStateOf<String?>(null)
        private set
    private var refresher: Job? = null

    /** Riscarica canali, film e serie, li salva in cache e mostra l'esito per qualche secondo. */
    fun refreshLists() {
        // Only one run at a time: refreshing is non-null for the whole run, so a second call while
        // one is in progress returns at once.
        if (refreshing != null) return        // un giro alla volta
        val c = cred ?: return
        scope.launch {
            // Film count before the refresh; the new-films figure is the new size minus this,
            // clamped to zero, so 120 before and 135 after shows 15 new films.
            val oldMovies = movies?.items?.size ?: 0
            refreshed = null
            val result = try {
                refreshing = tr("Refreshing channels…")
                val l = Library.fromServer(ctx, c) { }
                // Slots 0, 1 and 2 of savedAt are channels, films and series; each is stamped only
                // after that list has loaded, so a failure partway leaves the later stamps
                // unchanged.
                live = l; savedAt[0] = System.currentTimeMillis()
                refreshing = tr("Refreshing films…")
                val m = VodApi.movies(c)
                movies = m; VodStore.saveMovies(ctx, c, m); savedAt[1] = System.currentTimeMillis()
                refreshing = tr("Refreshing series…")
                val s = VodApi.shows(c)
                shows = s; VodStore.saveShows(ctx, c, s); savedAt[2] = System.currentTimeMillis()
                // Quanti film in più rispetto a prima dell'aggiornamento.
                val newFilms = ((movies?.items?.size ?: 0) - oldMovies).coerceAtLeast(0)
                "✓ ${tr("Lists updated")}" +
                    if (newFilms > 0) " · " + trf("%d new films", newFilms) else ""
            } catch (e: Exception) {
                Log.w("session", "refresh: " + e.message)
                tr("The lists could not be refreshed. Check the connection and try again.")
            }
            refreshing = null
            refreshed = result
            // Poi toglie l'esito, solo se è ancora quello di questo giro.
            delay(6000)
            // Clears the result only if it is still this run's; if another run has posted a newer
            // result during the six seconds, that one stays.
            if (refreshed == result) refreshed = null
        }
    }

    fun open(r: Route) { stack = stack + r }
    /**
     * On an empty stack, dropLast returns an empty list, so replace then behaves like open.
     */
    fun replace(r: Route) { stack = stack.dropLast(1) + r }
    /**
     * Returns false when there is nothing to pop, so the caller can handle back itself.
     */
    fun back(): Boolean { if (stack.isNotEmpty()) { stack = stack.dropLast(1); return true }; return false }

    /**
     * Starts the background preparation: signs in, reads the saved libraries,
     * downloads whatever is missing and reports progress through [stage].
     */
    private fun prepare(force: Boolean): Job = scope.launch {
        val acct = account ?: return@launch
        // The refresher is cancelled so that it doesn't run while the lists are being replaced.
        refresher?.cancel()
        if (!force && quickStart(acct)) return@launch

        stage = Stage.Preparing("Connecting\u2026")
        try {
            Server.config().let {
                config = it
                prefs.configJson = it.raw
            }
        } catch (e: Exception) {
            Log.w("session", "config: ${e.message}")
        }

        prefs.token?.let { t ->
            try {
                Server.account(t).let {
                    account = it
                    prefs.accountJson = it.raw
                }
            } catch (e: ServerError) {
                // Only a signed-out error ends preparation; any other server error keeps the saved
                // account.
                if (e.signedOut) {
                    signOut()
                    return@launch
                }
            } catch (e: Exception) {
                // Offline: keep the saved account.
            }
        }

        // This falls back to the account read at the start when the refresh did not replace it.
        val c = pickServer(account ?: acct)
        cred = c

        // A forced run skips every disk read, so all three lists are downloaded again.
        val l = if (force) null else Library.fromDisk(ctx, c)
        val m = if (force) null else VodStore.readMovies(ctx, c)
        val s = if (force) null else VodStore.readShows(ctx, c)
        if (l != null) live = l.first
        if (m != null) movies = m.first
        if (s != null) shows = s.first

        val now = System.currentTimeMillis()
        // The live read returns a flag, so a true flag is stamped with the current time; the movie
        // and series reads already carry their own save time.
        savedAt = longArrayOf(
            if (l == null) 0L else if (l.second) now else 0L,
            m?.second ?: 0L,
            s?.second ?: 0L,
        )
        // When all three lists come from disk, no download happens and the session is ready at
        // once.
        if (l != null && m != null && s != null) {
            stage = Stage.Ready
            startRefresher()
            return@launch
        }

        val done = ArrayList<String>()
        val t0 = System.currentTimeMillis()
        stage = Stage.Preparing("Downloading channels\u2026", 1, done.toList())
        // Only the lists that weren't on disk are downloaded, all at once.
        val jl = if (l == null) scope.async { loadLiveLibrary(this@Session, c) } else null
        val jm = if (m == null) scope.async { loadMovies(this@Session, c) } else null
        val js = if (s == null) scope.async { loadShows(this@Session, c) } else null

        try {
            jl?.await()?.let {
                live = it
                savedAt[0] = System.currentTimeMillis()
            }
            done += trf("%,d channels", live?.channels?.size ?: 0)
            Log.i("session", "channels in ${System.currentTimeMillis() - t0} ms")
        } catch (e: Exception) {
            Log.w("session", "live: ${e.message}")
            // A failed live list is the only fatal case, so the movie and series downloads still
            // running are cancelled before the session reports failure.
            jm?.cancel()
            js?.cancel()
            stage = Stage.Failed("The TV server is not answering right now. Check your internet and try again.")
            return@launch
        }

        stage = Stage.Preparing("Downloading movies\u2026", 2, done.toList())
        try {
            jm?.await()?.let {
                movies = it
                savedAt[1] = System.currentTimeMillis()
            }
        } catch (e: Exception) {
            // Movie and series failures are only logged; the session still becomes Ready with
            // whatever list, if any, it already holds.
            Log.w("session", "movies: ${e.message}")
        }
        done += trf("%,d movies", movies?.items?.size ?: 0)

        stage = Stage.Preparing("Downloading series\u2026", 3, done.toList())
        try {
            js?.await()?.let {
                shows = it
                savedAt[2] = System.currentTimeMillis()
            }
        } catch (e: Exception) {
            Log.w("session", "series: ${e.message}")
        }
        done += trf("%,d series", shows?.items?.size ?: 0)

        Log.i("session", "all lists in ${System.currentTimeMillis() - t0} ms")
        stage = Stage.Ready
        startRefresher()
    }

    /** Load the last-used server from disk and go straight to ready. */
    private suspend fun quickStart(acct: Account): Boolean {
        // lastServer is stored as "name|server"; the limit of 2 keeps any later '|' inside the
        // server part, and a value without '|' is ignored.
        val last = prefs.lastServer?.split('|', limit = 2)?.takeIf { it.size == 2 }
        val server = last?.get(1)
            ?: config?.main?.takeIf { it.isNotEmpty() }
            ?: acct.line.server
        if (server.isEmpty()) return false
        val cred = Cred(server.trimEnd('/'), acct.line.username, acct.line.password)
        // Any missing cached library aborts the quick start before state changes, so a partial
        // library is never published.
        val loaded = Library.fromDisk(ctx, cred) ?: return false
        val movies = VodStore.readMovies(ctx, cred)
        val shows = VodStore.readShows(ctx, cred)
        if (movies == null || shows == null) return false
        this.cred = cred
        // A server taken from config or the account, with no saved pick, is shown as "Main".
        pickedName = last?.get(0) ?: "Main"
        live = loaded.first
        this.movies = movies.first
        this.shows = shows.first
        val now = System.currentTimeMillis()
        // VOD comes from its own store, so it carries its own age.
        savedAt = longArrayOf(
            if (loaded.second) now else 0L,
            movies.second.toLong(),
            shows.second.toLong(),
        )
        stage = Stage.Ready

        // Revalidate in the background.
        scope.launch {
            try {
                val config = Server.config()
                this@Session.config = config
                prefs.configJson = config.raw
            } catch (e: Exception) { }

            val token = prefs.token
            if (token != null) {
                try {
                    val fresh = Server.account(token)
                    account = fresh
                    prefs.accountJson = fresh.raw
                } catch (e: ServerError) {
                    // Only a signed-out error ends the background pass; other failures keep the
                    // cached account.
                    if (e.signedOut) { signOut(); return@launch }
                } catch (e: Exception) { }
            }

            // Unreachable? Hunt for whichever host it moved to.
            val reachable = Xtream.ping(cred)
            if (reachable) { startRefresher(); return@launch }
            // Prefer the refreshed account, since its lines may differ from the one used to start.
            val a = account ?: acct
            val other = pickServer(a, quiet = true)
            // Credentials are replaced only when the picked host differs, so an unchanged host
            // needs no update.
            if (other.server != cred.server) {
                this@Session.cred = other
                Log.i("session", "server moved to $serverName")
            }
            startRefresher()
        }
        return true
    }


    private fun startRefresher() {
        // Cancelling first keeps two refresh loops from running after a restart.
        refresher?.cancel()
        refresher = scope.launch {
            launch { refreshServers(this@Session, this) }
            delay(20_000)                        // first check shortly after boot
            while (isActive) {
                // With no credentials the loop ends for good; nothing here restarts it.
                val c = cred ?: return@launch
                val now = System.currentTimeMillis()
                // Lists are checked in order live, movies, shows and only the first due one is
                // refreshed per pass. A missing movie or show list counts as due at once. 6L *
                // 3600_000 is 21,600,000 ms, six hours.
                val due = (0..2).firstOrNull {
                    now - savedAt[it] > 6L * 3600_000 ||
                        (it == 1 && movies == null) ||
                        (it == 2 && shows == null)
                }
                if (due != null && !isPlaying()) {
                    try {
                        when (due) {
                            0 -> live = Library.fromServer(ctx, c, {})
                            1 -> VodApi.movies(c).let { movies = it; VodStore.saveMovies(ctx, c, it) }
                            2 -> VodApi.shows(c).let { shows = it; VodStore.saveShows(ctx, c, it) }
                        }
                        Log.i("session", "refreshed list $due")
                    } catch (e: Exception) {
                        Log.w("session", "refresh $due: ${e.message}")
                    }
                    // The timestamp is stamped even when the refresh threw, so a failing list is
                    // retried only after another six hours, not every minute.
                    savedAt[due] = System.currentTimeMillis()
                }
                delay(60_000)                    // poll once a minute; nothing is refreshed while something plays
            }
        }
    }

    /**
     * A stream failed — switch to the next server not known to refuse us and
     * return (serverName, rewrittenUrl), or null if there's nowhere to fail to.
     *
     * Outside the viewer, the fixed Main, Backup and VPN modes never fail over.
     */
    fun failover(url: String, viewer: Boolean = false): Pair<String, String>? {
        // The viewer fails over regardless of mode.
        if (!viewer && settings.serverMode in listOf("main", "backup", "vpn")) return null
        val c = cred ?: return null
        // A url already rewritten to another host no longer matches the current server, so it is
        // never rewritten twice.
        if (!url.startsWith(c.server)) return null   // already on another host
        val all = servers(c)
        if (all.size < 2) return null
        val i = all.indexOfFirst { it.second == c.server }
        // Walk the list after the current server, skipping any that answered `false`.
        val next = (1 until all.size).map { all[(i + it) % all.size] }
            .firstOrNull { it.second != c.server && answers[it.second] != false } ?: return null

        val (name, srv) = next
        cred = Cred(srv, c.username, c.password)
        pickedName = name
        // Stored as "name|url"; the name itself must not contain '|'.
        prefs.lastServer = "$name|$srv"
        Log.i("session", "server switched to $name while watching")
        return name to (srv + url.removePrefix(c.server))
    }

    /** The name of the server failover() would switch to, without switching
     *  anything. Null when there's nowhere else to go. */
    fun otherServer(): String? {
        val c = cred ?: return null
        val all = servers(c)
        if (all.size < 2) return null
        // Must pick exactly as failover() does, or the name shown differs from the server actually
        // switched to.
        val i = all.indexOfFirst { it.second == c.server }
        return (1 until all.size).map { all[(i + it) % all.size] }
            .firstOrNull { it.second != c.server && answers[it.second] != false }?.first
    }

    /**
     * The configured servers as (name, base URL), trailing slashes trimmed,
     * empty and duplicate addresses dropped. Main falls back to the account's
     * line, then to the current server.
     */
    private fun servers(c: Cred): List<Pair<String, String>> {
        val main = config?.main?.takeIf { it.isNotEmpty() } ?: account?.line?.server ?: c.server
        return listOf("Main" to main, "Backup" to (config?.backup ?: ""), "VPN" to (config?.vpn ?: ""))
            .map { it.first to it.second.trimEnd('/') }
            .filter { (_, s) -> s.isNotEmpty() }.distinctBy { it.second }
    }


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
                    cred = Cred(url, now.username, now.password); pickedName = name
                    prefs.lastServer = "$name|$url"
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
            pickedName = name
            prefs.lastServer = "$name|$u"
            return Cred(u, a.line.username, a.line.password)
        }
        for ((name, url) in all) {
            if (url.isEmpty()) continue
            val c = Cred(url.trimEnd('/'), a.line.username, a.line.password)
            if (!quiet) stage = Stage.Preparing(trf("Connecting to the %s server…", tr(name)))
            // The first server that answers a ping wins, in the order Main, Backup, VPN.
            if (Xtream.ping(c)) { pickedName = name; prefs.lastServer = "$name|${c.server}"; return c }
        }
        // No server answered: report Main and use the account's server, or the configured main one
        // if the account has none.
        pickedName = "Main"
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
            for (id in (if (pid.isEmpty()) prefs.favs else store.ints(syncLocalKey(pid, "favs")))) favs += SyncCore.wireId(pid, id.toString())
            for (id in store.ints(syncLocalKey(pid, "myMovies"))) mine += SyncCore.wireId(pid, "m$id")
            for (id in store.ints(syncLocalKey(pid, "myShows"))) mine += SyncCore.wireId(pid, "s$id")
            for (id in store.strings(syncLocalKey(pid, "hidden"))) hid += SyncCore.wireId(pid, id)
            // The "4K" entry is never synced.
            for (c in store.strings(syncLocalKey(pid, "countries"))) if (c != "4K") ctry += SyncCore.wireId(pid, c)
            for (p in store.progress(syncLocalKey(pid, "progress"))) {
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

    // A progress entry is adult if its title is, or if the name of its movie's
    // or show's category is.
    private fun progressAdult(p: Progress): Boolean {
        if (isAdult(p.title)) return true
        val cat = when (p.kind) {
            "movie" -> p.id.toIntOrNull()?.let { movies?.byId(it)?.cat }
                ?.let { id -> movies?.groups?.find { it.id == id }?.name }
            "episode" -> shows?.byId(p.showId)?.cat
                ?.let { id -> shows?.groups?.find { it.id == id }?.name }
            else -> null
        }
        return cat != null && isAdult(cat)
    }
    // Merges synced state into the local profiles and into each profile's
    // own store scope.
    fun applySync(l: SyncLocal) {
        // 1. Profiles: keep the main profile (empty id) even if the sync
        //    doesn't carry it, and keep at most 5.
        val byWire = profiles.associateBy { SyncCore.wireProfile(it.id) }
        val next = l.profiles.map { (wire, f) ->
            val old = byWire[wire]
            Profile(
                id = SyncCore.localProfile(wire),
                name = (f["name"] as? String)?.take(20)?.ifBlank { null } ?: old?.name ?: "Me",
                color = (f["color"] as? Number)?.toLong() ?: old?.color ?: PROFILE_COLORS[0].toLong(),
                kids = f["kids"] as? Boolean ?: false,
                avatar = (f["avatar"] as? Number)?.toInt() ?: 0,
                locked = f["locked"] as? Boolean ?: false,
            )
        }.toMutableList()
        // The main profile is re-added at the front only when the sync lacks it, taken from the
        // "main" wire entry, the current main profile, or a fresh default, so take(5) never drops
        // it.
        if (next.none { it.id.isEmpty() })
            next.add(0, byWire["main"] ?: profiles.find { it.id.isEmpty() }
                ?: Profile("", "Me", PROFILE_COLORS[0].toLong(), false))
        val kept = next.take(5)
        if (kept != profiles) { profiles = kept; ProfileStore.save(store, kept) }

        // 2. Per-profile merge. Order-preserving union of sets (favourites,
        //    my list, hidden, countries); synced progress replaces local.
        val pids = (kept.map { it.id } +
            l.sets.values.flatten().mapNotNull { SyncCore.split(it)?.first }).distinct()
        val favsAll = applySyncItems(l, SyncCore, "favourites")
        val mineAll = applySyncItems(l, SyncCore, "mylist")
        val hidAll  = applySyncItems(l, SyncCore, "hidden")
        val ctryAll = applySyncItems(l, SyncCore, "countries")
        for (pid in pids) {
            val f = favsAll[pid].orEmpty().mapNotNull { it.toIntOrNull() }
            val oldF = if (pid.isEmpty()) prefs.favs else store.ints(applySyncKey(pid, "favs"))
            // Keeps local order for favourites still present in the sync, then appends new synced
            // ones; local favourites missing from the sync are dropped.
            val newF = oldF.filter { it in f } + f.filter { it !in oldF }
            if (newF != oldF)
                if (pid.isEmpty()) prefs.favs = newF else store.putInts(applySyncKey(pid, "favs"), newF)
            val m = mineAll[pid].orEmpty()
            applySyncMyList(m, pid, "myMovies", 'm')
            applySyncMyList(m, pid, "myShows", 's')
            applySyncStrings(pid, "hidden", hidAll[pid].orEmpty())
            applySyncStrings(pid, "countries", ctryAll[pid].orEmpty())

            val want = l.progress.mapNotNull { (w, sp) ->
                val (p, k) = SyncCore.split(w) ?: return@mapNotNull null
                if (p == pid) k to sp else null
            }.toMap()
            val old = store.progress(applySyncKey(pid, "progress"))
            val oldByKey = old.associateBy { it.key }
            // A synced entry updates only pos, dur and t of a matching local entry, keeping its
            // other fields; unmatched keys build a new entry.
            val merged = (want.mapNotNull { (k, sp) ->
                oldByKey[k]?.copy(pos = sp.pos, dur = sp.dur, at = sp.t) ?: progressFrom(k, sp)
            } + old.filter { !want.containsKey(it.key) && progressAdult(it) })
                // local entries missing from the sync survive only if adult
                .sortedWith(ProgressAtComparator<Progress>())
                .take(40)
            if (merged != old) store.saveProgress(merged, applySyncKey(pid, "progress"))
        }

        // 3. Active profile gone: switch to the first one, keeping the picker state.
        val cur = kept.find { it.id == profile.id }
        // Switching resets picker state through chooseProfile, so pickingProfile is saved and
        // restored around it; returning skips the reload below.
        if (cur == null) { val pk = pickingProfile; chooseProfile(kept.first()); pickingProfile = pk; return }
        profile = cur
        // Reloads the active profile's state from storage after the merge has written it.
        favs = loadFavs(); myMovies = store.ints(profileKey("myMovies"))
        myShows = store.ints(profileKey("myShows"))
        progress = store.progress(profileKey("progress"))
        hidden = store.strings(profileKey("hidden")).toSet()
        readCountries()
    }

    /** Caches loaded movie details by their id. */
    private fun cacheMovieInfo(info: MovieInfo) {
        movieInfos[info.id] = info
    }

    /** Caches loaded show details by their id. */
    private fun cacheShowInfo(info: ShowInfo) {
        showInfos[info.id] = info
    }

    private fun progressFrom(k: String, sp: SyncProg): Progress? {
        // The ep field is split at the first colon only, so any later colons stay part of the ext.
        // A show id that is missing or not a number becomes 0.
        val parts = sp.ep.split(':', limit = 2)
        val showId = parts.getOrNull(0)?.toIntOrNull() ?: 0
        val ext = parts.getOrNull(1).orEmpty()
        // The first character of k is a kind prefix, and the rest is the item id.
        val id = k.drop(1)
        return when (sp.kind) {
            "movie" -> {
                val m = movies?.byId(id.toIntOrNull() ?: return null) ?: return null
                Progress(k, "movie", id, sp.title.ifEmpty { m.name }, m.icon, sp.pos, sp.dur, ext.ifEmpty { m.ext }, sp.t, 0)
            }

            "episode" -> {
                val show = shows?.byId(showId) ?: return null
                // An episode with no ext after the colon cannot be resumed, so it is skipped.
                if (ext.isEmpty()) return null
                Progress(k, "episode", id, sp.title, show.cover, sp.pos, sp.dur, ext, sp.t, showId)
            }

            else -> null
        }
    }

    fun toggleFav(id: Int) {
        favs = if (id in favs) favs - id else favs + id
        // With no profile id, data goes to the shared prefs. Otherwise it goes to the store under
        // the profile's key.
        if (profile.id.isEmpty()) prefs.favs = favs.toList() else store.putInts(profileKey("favs"), favs.toList())
        devices.changed()
    }

    fun watched(id: Int) {
        // The id moves to the front without duplicates, and the list is capped at 40.
        recent = (listOf(id) + recent.filterNot { it == id }).take(40)
        if (profile.id.isEmpty()) prefs.recent = recent else store.putInts(profileKey("recent"), recent)
    }

    fun toggleMyMovie(id: Int) {
        myMovies = if (id in myMovies) myMovies - id else listOf(id) + myMovies
        store.putInts(profileKey("myMovies"), myMovies)
        devices.changed()
    }

    fun toggleMyShow(id: Int) {
        myShows = if (id in myShows) myShows - id else listOf(id) + myShows
        store.putInts(profileKey("myShows"), myShows)
        devices.changed()
    }

    fun saveProgress(p: Progress) {
        val before = progress
        val rest = progress.filterNot { it.key == p.key }
        // a finished item is dropped from the resume list; a finished episode is also marked watched
        val finished = p.dur > 0L && p.pos.toDouble() / p.dur > 0.95
        progress = (if (finished) rest else listOf(p) + rest).take(40)
        if (finished && p.kind == "episode" && p.id !in watchedEps) {
            // Only the last 800 ids are kept. Ids that are already present keep their place, so
            // the oldest entries are the ones dropped.
            watchedEps = (watchedEps + p.id).toList().takeLast(800).toSet()
            store.putStrings(profileKey("watchedEps"), watchedEps.toList())
        }
        store.saveProgress(progress, profileKey("progress"))
        // These keys were in the list before the save and are gone now. Usually that is the saved
        // item itself, once it passes 95%, or an entry pushed past the 40-item cap. They are sent
        // as finished so other devices drop them too.
        val gone = before.map { it.key }.toSet() - progress.map { it.key }.toSet()     // finished/cleared on this device
        devices.markFinished(gone.map { SyncCore.wireId(profile.id, it) })
        devices.changed()
    }

    fun progressOf(key: String): Progress? = progress.firstOrNull { it.key == key }

    fun rememberSearch(q: String) {
        val t = q.trim()
        // Queries of 0 or 1 characters after trimming are not recorded.
        if (t.length < 2) return
        // A repeat of an earlier search, ignoring case, replaces the older entry and moves to the
        // top. At most 8 searches are kept.
        searches = (listOf(t) + searches.filterNot { it.equals(t, true) }).take(8)
        store.putStrings("searches", searches)
    }

    private fun syncLocalKey(pid: String, base: String) = ProfileStore.key(pid, base)

    private fun applySyncKey(pid: String, base: String) = ProfileStore.key(pid, base)

    /** Splits the ids of one synced set and groups the second parts by the first. */
    private fun applySyncItems(l: SyncLocal, sc: SyncCore, set: String): Map<String, List<String>> =
        (l.sets[set] ?: emptySet()).mapNotNull { sc.split(it) }.groupBy({ it.first }, { it.second })

    /** Keeps the stored ids that are still wanted, in their order, then appends the new ones; writes only on change. */
    private fun applySyncMyList(m: List<String>, pid: String, base: String, prefix: Char) {
        // Only ids with this kind prefix and a numeric rest are kept.
        val want = m.filter { it.firstOrNull() == prefix }.mapNotNull { it.drop(1).toIntOrNull() }
        val key = applySyncKey(pid, base)
        val old = store.ints(key)
        val merged = old.filter { it in want } + want.filter { it !in old }
        if (merged != old) store.putInts(key, merged)
    }

    private fun applySyncStrings(pid: String, base: String, want: List<String>) {
        val key = applySyncKey(pid, base)
        val old = store.strings(key)
        // Ids that are no longer wanted are dropped, except "4K", which always stays. Kept ids
        // hold their stored order and new ids go at the end, so the store is rewritten only when
        // the list really changes.
        val merged = old.filter { it in want || it == "4K" } + want.filter { it !in old }
        if (merged != old) store.putStrings(key, merged)
    }

}
