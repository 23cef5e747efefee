package com.zalrizo.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zalrizo.desktop.data.Account
import com.zalrizo.desktop.data.AppConfig
import com.zalrizo.desktop.data.AppSettings
import com.zalrizo.desktop.data.Cred
import com.zalrizo.desktop.data.Filter
import com.zalrizo.desktop.data.MovieInfo
import com.zalrizo.desktop.data.Prefs
import com.zalrizo.desktop.data.ProfileStore
import com.zalrizo.desktop.data.Reminder
import com.zalrizo.desktop.data.Reminders
import com.zalrizo.desktop.data.Server
import com.zalrizo.desktop.data.ShowInfo
import com.zalrizo.desktop.data.Store
import com.zalrizo.desktop.ui.HomeStyle
import com.zalrizo.desktop.ui.WhatsNew
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import java.util.concurrent.ConcurrentHashMap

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
    val devices = Devices(ctx, this, scope)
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
    var pickedName by mutableStateOf("Main")

    var live by mutableStateOf<List<Channel>?>(null); private set
    var movies by mutableStateOf<List<Movie>?>(null); private set
    var shows by mutableStateOf<List<Show>?>(null); private set

    private var liveData by mutableStateOf<List<Channel>?>(null)
    private var moviesData by mutableStateOf<List<Movie>?>(null)
    private var showsData by mutableStateOf<List<Show>?>(null)

    private var searchIndex by mutableStateOf<List<Pair<String, String>>?>(null)

    /** What the filters were last applied for. */
    private val preparedFrom = arrayOfNulls<Any>(3)
    private var preparedFilter: Filter? = null
    private var preparedLangs: List<String>? = null
    private var watching = false
    /**
     * This must come before the init block, because Kotlin runs initializers in declaration order
     * and applyClock reads the settings.
     */
    var settings by mutableStateOf(AppSettings.of(store.string("settings")))

    init {
        // Apply the clock setting as soon as the settings are loaded.
        applyClock()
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

    var adultChoice by mutableStateOf(store.string(k("adult")))
    var adultUnlocked by mutableStateOf(false); private set
    var adultAsk by mutableStateOf<AdultAsk?>(null)

    var hidden by mutableStateOf(store.strings(k("hidden")).toSet())
    var myCountries by mutableStateOf(picksOf(store.strings(k("countries"))))
    /**
     * This reads the same stored list as myCountries, so the two always start in agreement.
     */
    var onlyMine by mutableStateOf(onlyOf(store.strings(k("countries"))))
    var reminders by mutableStateOf(Reminders.parse(store.string(k("reminders"))))
        private set
    var reminderNow by mutableStateOf<Reminder?>(null)
    private val remindersShown = HashSet<String>()
    var watchedEps by mutableStateOf(store.strings(k("watchedEps")).toSet())
        private set
    var pickingCountries by mutableStateOf(false)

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

    var favs by mutableStateOf(loadFavs())
        private set
    var recent by mutableStateOf(loadRecent())
        private set
    var myMovies by mutableStateOf(store.ints(k("myMovies")))
    var myShows by mutableStateOf(store.ints(k("myShows")))
    // Resume positions, stored per profile.
    var progress by mutableStateOf(store.progress(k("progress")))
        private set
    /**
     * Unlike the per-profile lists above, this key is not passed through k, so recent searches are
     * shared by all profiles.
     */
    var searches by mutableStateOf(store.strings("searches"))
        private set

    var browsePin by mutableStateOf<Browse?>(null)
        private set
    /** Details caches keyed by content id. */
    private val movieInfos = ConcurrentHashMap<Int, MovieInfo>()
    /**
     * ConcurrentHashMap because fetches may fill these caches from threads other than the main
     * dispatcher.
     */
    private val showInfos = ConcurrentHashMap<Int, ShowInfo>()
    /** Ids being fetched right now, so one is not fetched twice. */
    private val fetching = ConcurrentHashMap.newKeySet<String>()
    /** Whether something is playing. */
    private var isPlaying: () -> Boolean = { false }

    /** Saved-at timestamp per list slot. */
    private var savedAt = LongArray(3)

    /** Background refresh job. */
    private var refresher: Job? = null
    var refreshing by mutableStateOf<String?>(null)
        private set
    var refreshed by mutableStateOf<Long?>(null)
        private set
    /**
     * ConcurrentHashMap, like the caches above, so it can be written from any thread.
     */
    private val answers = ConcurrentHashMap<String, Boolean>()
}
