package com.zalrizo.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zalrizo.desktop.data.Category
import com.zalrizo.desktop.data.Channel
import com.zalrizo.desktop.data.MovieInfo
import com.zalrizo.desktop.data.PROFILE_COLORS
import com.zalrizo.desktop.data.Prefs
import com.zalrizo.desktop.data.Profile
import com.zalrizo.desktop.data.ProfileStore
import com.zalrizo.desktop.data.Progress
import com.zalrizo.desktop.data.Reminder
import com.zalrizo.desktop.data.Reminders
import com.zalrizo.desktop.data.Store
import com.zalrizo.desktop.data.hashPin
import com.zalrizo.desktop.data.isAdult
import com.zalrizo.desktop.ui.WhatsNew
import java.util.concurrent.ConcurrentHashMap

class Session(
    private val prefs: Prefs,
    private val store: Store,
    private val devices: Devices
) {
    var reminders by mutableStateOf<List<Reminder>>(emptyList()); private set

    private fun saveReminders(l: List<Reminder>) {
        reminders = l
        store.putString(k("reminders"), Reminders.json(l))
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
    val remindersShown = HashSet<String>()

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
    var watchedEps by mutableStateOf<Set<String>>(emptySet()); private set

    var pickingCountries by mutableStateOf(false)

    /**
     * Last [WhatsNew.CURRENT] the user has opened — one global key in the prefs,
     * not kept per profile.
     */
    var newsSeen by mutableStateOf(0); private set

    /** The user has read the latest release's notes. */
    fun newsRead() {
        newsSeen = WhatsNew.CURRENT
        prefs.newsSeen = newsSeen
    }

    var favs by mutableStateOf<Set<Int>>(emptySet()); private set
    var recent by mutableStateOf<List<Int>>(emptyList()); private set
    var myMovies by mutableStateOf<List<Int>>(emptyList()); private set
    var myShows by mutableStateOf<List<Int>>(emptyList()); private set
    var progress by mutableStateOf<List<Progress>>(emptyList()); private set

    /** Favourites and recents are per-profile; the Default profile keeps the old global keys. */
    private fun loadFavs() =
        (if (profile.id.isEmpty()) prefs.favs else store.ints(k("favs"))).toSet()

    private fun loadRecent() =
        if (profile.id.isEmpty()) prefs.recent else store.ints(k("recent"))

    /** Swap in a profile's own library, countries, groups and reminders. */
    fun chooseProfile(p: Profile) {
        profile = p
        // Stored under a global key, not k(), so the active profile can be found before any
        // profile is chosen.
        store.putString("activeProfile", p.id)
        favs = loadFavs()
        recent = loadRecent()
        myMovies = store.ints(k("myMovies"))
        myShows = store.ints(k("myShows"))
        progress = store.progress(k("progress"))
        hidden = store.strings(k("hidden")).toSet()
        readCountries()
        reminders = Reminders.parse(store.string(k("reminders")))
        // A reminder from the previous profile must not stay on screen.
        reminderNow = null
        watchedEps = store.strings(k("watchedEps")).toSet()
        adultChoice = store.string(k("adult"))
        // The PIN unlock is per profile and must be entered again after every switch.
        adultUnlocked = false
        adultAsk = null
        pickingProfile = false
    }

    /** False if there's already five, or the name is blank. */
    fun addProfile(name: String, kids: Boolean, avatar: Int = freeAvatar(), locked: Boolean = false): Boolean {
        if (profiles.size >= 5 || name.isBlank()) return false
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
        (0 until 5).firstOrNull { a -> profiles.none { it.avatar == a } } ?: 0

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
        store.putStrings(k("hidden"), hidden.toList())
        devices.changed()
    }

    /** Unhide a batch of groups at once. */
    fun showAllGroups(ids: Collection<String>) {
        hidden = hidden - ids.toSet()
        store.putStrings(k("hidden"), hidden.toList())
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
            store.putString(k("adult"), "1")
            return true
        }
        return if (hashPin(pin) == settings.pinHash) { adultUnlocked = true; true } else false
    }

    fun lockAdult() {
        adultUnlocked = false
        adultChoice = "0"
        store.putString(k("adult"), "0")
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

    /** The last searches run. */
    var searches by mutableStateOf<List<String>>(emptyList()); private set

    var browsePin by mutableStateOf<BrowsePin?>(null)
    val movieInfos = ConcurrentHashMap<Int, MovieInfo>()
}
