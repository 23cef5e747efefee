/*
 * Drives Session the way main() does, against the Stubs backend: one shared Context.app, start(),
 * then the calls the screens make. Each test gets its Sessions from started() or ready(), which
 * record them in made so the AfterTest hook signs each one out. The companion's init runs once and
 * wipes the saved sign-in, last server and config from Prefs. Every Session reads and writes the
 * same data folder, so a new Session(Context.app) built partway through a test reads back what
 * earlier calls saved, and that is how each test checks persistence. until() polls Session state
 * that changes after a call returns.
 */
package com.zalrizo.desktop.session

import androidx.compose.runtime.snapshots.Snapshot
import com.zalrizo.desktop.Context
import com.zalrizo.desktop.Session
import com.zalrizo.desktop.Stage
import com.zalrizo.desktop.data.HttpDeviceApi
import com.zalrizo.desktop.data.Prefs
import com.zalrizo.desktop.data.Progress
import com.zalrizo.desktop.data.Reminder
import com.zalrizo.desktop.data.Server
import com.zalrizo.desktop.data.ServerError
import com.zalrizo.desktop.data.SyncCore
import com.zalrizo.desktop.data.SyncData
import com.zalrizo.desktop.data.SyncLocal
import com.zalrizo.desktop.data.hashPin
import com.zalrizo.desktop.stubs.Stubs
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNotSame
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** Session as main() drives it (one Context, `start()`, the screens' calls), against the stand-ins. */
class SessionTest {
    /**
     * Holds each Session built by started(). Sessions built directly with Session(Context.app) are
     * never added and never started.
     */
    private val made = ArrayList<Session>()

    companion object {
        // Runs once, when the companion first loads, so the first test starts from Prefs with no
        // token, no last server and no config JSON.
        init {
            // Referencing Stubs.provider makes Stubs initialise here, before Prefs is cleared.
            Stubs.provider
            // An earlier run's stand-ins had other ports: its server choice and config are stale.
            Prefs(Context.app).run { signOut(); lastServer = null; configJson = null }
        }
    }

    /**
     * The Session joins made before start() runs, so it is still signed out afterwards even if
     * start() throws.
     */
    private fun started() = Session(Context.app).also { made += it; it.start() }

    /** Signed in with the stand-in's account and Ready, from the cache when one is there. */
    private suspend fun ready(): Session = started().also { s ->
        if (s.prefs.token == null) s.login(Stubs.USER, Stubs.PASS)
        // Login is skipped when Prefs still hold a token from an earlier Session on this folder.
        // Ready must then come from that saved sign-in.
        until { s.stage == Stage.Ready }
    }

    /** Waits for [ok], sending the state changes out as a window's frame clock would. */
    private suspend fun until(ok: suspend () -> Boolean) = withTimeout(30_000) {
        // ok is checked first, so a condition that is already true returns with no delay. A
        // TimeoutCancellationException after 30 s fails the test.
        while (!ok()) { Snapshot.sendApplyNotifications(); delay(50) }
    }

    /**
     * Signs out each Session that started() recorded, so no signed-in state carries into the next
     * test.
     */
    @AfterTest fun signOut() = made.forEach { it.signOut() }

    @Test fun signInLoadsTheLists() = runBlocking {
        // The saved token is dropped first, so start() leaves this Session on SignIn instead of
        // signing in from Prefs.
        Prefs(Context.app).signOut()
        val s = started()
        assertEquals(Stage.SignIn, s.stage)
        s.login(Stubs.USER, Stubs.PASS)
        until { s.stage == Stage.Ready && s.liveData != null && s.moviesData != null && s.showsData != null }
        assertEquals(Stubs.USER, s.account!!.account)
        assertTrue(s.live!!.channels.isNotEmpty() && s.movies!!.items.isNotEmpty() && s.shows!!.items.isNotEmpty())
        // The search index must grow past the live channel count alone, so it must also hold
        // entries from the other lists.
        until { s.searchIndex!!.size > s.liveData!!.all.size }
    }

    @Test fun startsAgainFromTheDiskCache() = runBlocking {
        val first = ready()
        // Cache files are named live-, vod- or series- and end in .bin. Their modification times
        // are taken before the second Session starts.
        val caches = Context.app.filesDir.listFiles { f -> f.name.matches(Regex("(live|vod|series)-.*\\.bin")) }!!
            .associateWith { it.lastModified() }
        // Exactly three cache files must exist once the first Session is Ready.
        assertEquals(3, caches.size)
        val again = started()
        until { again.stage == Stage.Ready }
        assertEquals(first.live!!.channels.size, again.live!!.channels.size)
        assertEquals(first.shows!!.items.size, again.shows!!.items.size)
        // Unchanged modification times show that the second Session reached Ready by reading the
        // caches without writing any of them again.
        assertEquals(caches, caches.keys.associateWith { it.lastModified() })
    }

    @Test fun aWrongPasswordStaysOnSignIn() = runBlocking {
        Prefs(Context.app).signOut()
        val s = started()
        val e = assertFailsWith<ServerError> { s.login(Stubs.USER, "wrong") }
        // The ServerError message is the same text that the sign-in screen shows.
        assertEquals("Wrong user name or password.", e.message)
        assertEquals(Stage.SignIn, s.stage)
        // A failed login leaves no token in Prefs.
        assertNull(s.prefs.token)
    }

    @Test fun signOutClearsTheAccount() = runBlocking {
        val s = ready()
        s.signOut()
        assertEquals(Stage.SignIn, s.stage)
        assertNull(s.account)
        assertNull(s.live)
        // A freshly started Session begins on SignIn, so the sign-out was written to Prefs and not
        // only to this Session.
        assertEquals(Stage.SignIn, started().stage)
    }

    @Test fun aLockedProfileAsksForThePin() = runBlocking {
        val s = ready()
        s.setPin("4321")
        assertTrue(s.addProfile("Kim", kids = false, locked = true))
        val kim = s.profiles.last()
        s.chooseProfile(kim)
        assertEquals(kim, s.profile)
        assertEquals(hashPin("4321"), s.settings.pinHash)
        // A wrong PIN returns false and keeps adult titles hidden. The right PIN returns true and
        // shows them.
        assertFalse(s.unlockAdult("1234"))
        assertFalse(s.adultShown)
        assertTrue(s.unlockAdult("4321"))
        assertTrue(s.adultShown)
        s.removeProfile(kim)
        s.setPin(null)
        // Removing the chosen profile moves the Session to another profile.
        assertNotEquals(kim, s.profile)
    }

    @Test fun aFavouriteChannelIsKept() = runBlocking {
        val s = ready()
        // The channel picked is not yet a favourite, so the first toggle adds it and the second
        // removes it.
        val id = s.live!!.channels.first { it.id !in s.favs }.id
        s.toggleFav(id)
        // A new Session that was never started still reads the favourite back from the data
        // folder.
        assertTrue(id in Session(Context.app).favs)
        s.toggleFav(id)
        assertFalse(id in s.favs)
    }

    @Test fun aResumePointIsKept() = runBlocking {
        val s = ready()
        val m = s.movies!!.items.first()
        // A position of 600 000 out of 5 400 000, about 11 % of the way through.
        val p = Progress("m${m.id}", "movie", "${m.id}", m.name, m.icon, 600_000, 5_400_000, m.ext, System.currentTimeMillis())
        s.saveProgress(p)
        assertEquals(p, Session(Context.app).progressOf(p.key))
        s.saveProgress(p.copy(pos = 5_300_000))
        // At 5 300 000, only 100 000 short of 5 400 000 (about 98 %), progressOf returns null, so
        // a title this near its end keeps no resume point.
        assertNull(s.progressOf(p.key))
    }

    @Test fun aReminderFallsDue() = runBlocking {
        val s = ready()
        val c = s.live!!.channels.first()
        // Reminder times are epoch seconds: now + 60 and now + 1800.
        val now = System.currentTimeMillis() / 1000
        val r = Reminder(c.id, now + 60, now + 1800, "News", c.name)
        // Reminders left by earlier runs in the shared folder are removed first, so the toggle
        // adds r instead of removing it.
        s.reminders.forEach { s.removeReminder(it.key) }
        s.toggleReminder(r)
        s.checkReminders(now)
        assertNull(s.reminderNow)
        // At now nothing is due. At now + 61, one second past the start, reminderNow becomes r.
        s.checkReminders(now + 61)
        assertEquals(r, s.reminderNow)
        s.removeReminder(r.key)
    }

    @Test fun aSyncRoundBringsAnotherDevicesFavourite() = runBlocking {
        val s = ready()
        val id = s.live!!.channels.first { it.id !in s.favs }.id
        // A second login gives another token, used here as a second device.
        val other = Server.login(Stubs.USER, Stubs.PASS).first
        // Builds the sync key for this channel under the current profile.
        val wire = SyncCore.wireId(s.profile.id, "$id")
        val fav = SyncLocal(sets = mapOf("favourites" to setOf(wire)))
        // The other token posts, at version 0, the changes from an empty SyncData to a state
        // holding the favourite.
        HttpDeviceApi.syncPost(other, 0, SyncCore.changes(fav, SyncData(), System.currentTimeMillis(), false), false)
        // Each poll pulls first, so the loop ends once a pull has applied the other device's
        // favourite.
        until { s.devices.pull(); id in s.favs }
        // Taken off again, on this device and then on the server, so later runs do not get it back.
        s.toggleFav(id)
        // Pulls until the server's entry for wire has on == false, which shows this device's
        // removal reached the server.
        until { s.devices.pull(); HttpDeviceApi.syncGet(other, 0)!!.data!!.sets["favourites"]!![wire]!!.on == false }
    }

    @Test fun aFailingStreamMovesToTheBackupServer() = runBlocking {
        val s = ready()
        assertEquals("Main", s.serverName)
        // failover takes a failing stream URL, switches serverName to Backup, and returns the new
        // name with a URL that the Stubs server answers with 200.
        val (name, url) = s.failover(s.cred!!.liveUrl(s.live!!.channels.first().id))!!
        assertEquals("Backup", name)
        assertEquals("Backup", s.serverName)
        assertEquals(200, Stubs.fetch(url).first)
    }

    @Test fun aManualRefreshReloadsTheLists() = runBlocking {
        val s = ready()
        val old = s.live
        s.refreshLists()
        until { s.refreshed != null }
        // refreshed holds a status text that starts with a check mark on success. That text is
        // also the failure message.
        assertTrue(s.refreshed!!.startsWith("\u2713"), s.refreshed)
        // After the reload, live holds a new object, not the one read before.
        assertNotSame(old, s.live)
    }

    @Test fun aTokenTheBackendNoLongerKnowsSignsOut() = runBlocking {
        val account = Server.login(Stubs.USER, Stubs.PASS).second
        // The token is unknown but the account JSON is real, so only the server's check of the
        // token can send the Session back to SignIn.
        Prefs(Context.app).run { token = "gone"; accountJson = account.raw }
        val s = started()
        until { s.stage == Stage.SignIn }
        assertNull(s.account)
    }

    @Test fun countryPicksAndTheOnlyMineSwitchAreKept() = runBlocking {
        val s = ready()
        s.clearCountries()
        s.useOnlyMine(true)
        // With no country picked, useOnlyMine(true) is refused and onlyMine stays false.
        assertFalse(s.onlyMine)
        s.toggleCountry("FR")
        s.useOnlyMine(true)
        val again = Session(Context.app)
        // A new Session reads back both the pick and the switch.
        assertEquals(listOf("FR") to true, again.myCountries to again.onlyMine)
        s.toggleCountry("FR")
        // Un-picking the only country turns onlyMine off again.
        assertFalse(s.onlyMine)
    }

    @Test fun aProfileDeletedOnAnotherDeviceLeavesThisOne() = runBlocking {
        val s = ready()
        assertTrue(s.addProfile("Lou", kids = true))
        val lou = s.profiles.last()
        s.chooseProfile(lou)
        val kept = s.profiles.filter { it != lou }
        // The sync profile map leaves Lou out, as if another device had deleted it.
        s.applySync(SyncLocal(profiles = kept.associate { SyncCore.wireProfile(it.id) to mapOf<String, Any>("name" to it.name) }))
        assertFalse(lou.id in s.profiles.map { it.id })
        // The Session falls back to the first remaining profile.
        assertEquals(s.profiles.first(), s.profile)
    }

    @Test fun aHiddenGroupLeavesTheLiveLists() = runBlocking {
        val s = ready()
        val g = s.live!!.channels.first().cat
        // liveData is waited on after each toggle instead of being read at once.
        s.toggleHidden(g)
        until { s.liveData?.all?.none { it.cat == g } == true }
        s.toggleHidden(g)
        until { s.liveData!!.all.any { it.cat == g } }
    }

    @Test fun adultTitlesWaitForTheUnlockAndNeverReachAKidsProfile() = runBlocking {
        val s = ready()
        s.lockAdult()
        var shown = false
        // With adult titles locked, askAdult stores the action in adultAsk instead of running it.
        s.askAdult { shown = true }
        assertFalse(shown)
        assertTrue(s.unlockAdult(""))
        // Runs the stored action.
        s.adultAsk!!()
        assertTrue(shown && s.adultShown)
        assertTrue(s.addProfile("Tom", kids = true))
        val tom = s.profiles.last()
        s.chooseProfile(tom)
        s.askAdult { shown = false }
        // On a kids profile, askAdult neither runs nor stores the action, and the unlock is
        // refused.
        assertTrue(shown && s.adultAsk == null && !s.unlockAdult(""))
        s.removeProfile(tom)
        // Writes null under the "adult" key so this test's unlock is not left in the data folder.
        s.store.putString("adult", null)
    }
}
