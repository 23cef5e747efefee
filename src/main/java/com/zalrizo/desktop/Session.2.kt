package com.zalrizo.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import com.zalrizo.desktop.data.Account
import com.zalrizo.desktop.data.AppSettings
import com.zalrizo.desktop.data.BrowseData
import com.zalrizo.desktop.data.Cred
import com.zalrizo.desktop.data.Filter
import com.zalrizo.desktop.data.LiveData
import com.zalrizo.desktop.data.LiveLibrary
import com.zalrizo.desktop.data.Profile
import com.zalrizo.desktop.data.ProfileStore
import com.zalrizo.desktop.data.Reminder
import com.zalrizo.desktop.data.SearchEntry
import com.zalrizo.desktop.data.ShowLibrary
import com.zalrizo.desktop.data.Store
import com.zalrizo.desktop.data.VodLibrary
import com.zalrizo.desktop.data.VodOrder
import com.zalrizo.desktop.data.adultShownFor
import com.zalrizo.desktop.ui.L
import com.zalrizo.desktop.ui.Times
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class Session {
    private lateinit var ctx: Context
    private lateinit var store: Store
    private lateinit var scope: CoroutineScope
    private lateinit var devices: Devices

    // Name of the picked server; used when the cred's server isn't among the listed ones.
    private var pickedNameState = mutableStateOf("")
    private var pickedName: String
        get() = pickedNameState.value
        set(value) {
            pickedNameState.value = value
        }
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
                listOf(live, movies, shows, filter, VodOrder.langsOf(myCountries)) }.collect {
                // The three libraries are read as a unit; until all are non-null nothing is
                // rebuilt, so the search index and filtered lists keep their previous values.
                if (it[0] != null && it[1] != null && it[2] != null) {
                    withContext(Dispatchers.Default) { Search.build(live!!, movies!!, shows!!) }
                        .also { idx -> withContext(Dispatchers.Main) { searchIndex = idx } }
                    // The filtered lists, built off the main thread.
                    withContext(Dispatchers.Default) {
                        // Index 3 is the filter from the list built above; the cast relies on that
                        // order.
                        Triple(VodOrder.applyFilter(live!!, it[3] as Filter),
                               VodOrder.applyFilter(movies!!, it[3] as Filter),
                               VodOrder.applyFilter(shows!!, it[3] as Filter))
                    }
                        .also { (l, m, s) -> withContext(Dispatchers.Main) { liveData = l; moviesData = m; showsData = s } }
                }
            }
        }
    }

    // User settings; every change is saved to the store.
    private var settingsState = mutableStateOf(AppSettings())
    var settings: AppSettings
        get() = settingsState.value
        private set(value) {
            settingsState.value = value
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
        if (old.serverMode != settings.serverMode) account?.let { a -> scope.launch { setCred(pickServer(a, quiet = true)) } }
    }

    // Profiles and the active one.
    private var profilesState = mutableStateOf<List<Profile>>(emptyList())
    var profiles: List<Profile>
        get() = profilesState.value
        private set(value) {
            profilesState.value = value
        }
    /**
     * Until profiles load, a default non-kids profile stands in, so filter and adultShown have a
     * value from the start.
     */
    private var profileState = mutableStateOf(Profile(ProfileStore.DEFAULT_ID, "Adult", null, false))
    var profile: Profile
        get() = profileState.value
        private set(value) {
            profileState.value = value
        }

    // Whether the profile picker is open.
    var pickingProfile by mutableStateOf(false)

    var openedLast = false

    // The adult-content choice for this profile; "0" means none is saved.
    private var adultChoiceState = mutableStateOf("0")
    private var adultChoice: String
        get() = adultChoiceState.value
        set(value) {
            adultChoiceState.value = value
        }
    /**
     * Any stored value other than "0" counts as a saved choice.
     */
    val adultSaved: Boolean get() = adultChoice != "0"

    // Whether adult titles were unlocked in this run.
    private var adultUnlockedState = mutableStateOf(false)
    var adultUnlocked: Boolean
        get() = adultUnlockedState.value
        private set(value) {
            adultUnlockedState.value = value
        }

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
    var hidden by mutableStateOf<Set<String>>(emptySet())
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
    var myCountries by mutableStateOf<List<String>>(emptyList())
        private set
    var onlyMine by mutableStateOf(false)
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

    var reminders by mutableStateOf<List<Reminder>>(emptyList())
        private set

}
