/*
 * Holds one user session's shared state: a single Prefs instance handed to both Store and Devices,
 * plus thread-safe caches of movie and show info keyed by integer id.
 */
package com.zalrizo.desktop

import com.zalrizo.desktop.data.AppSettings
import com.zalrizo.desktop.data.MovieInfo
import com.zalrizo.desktop.data.Prefs
import com.zalrizo.desktop.data.ProfileStore
import com.zalrizo.desktop.data.Progress
import com.zalrizo.desktop.data.ShowInfo
import com.zalrizo.desktop.data.Store
import com.zalrizo.desktop.data.SyncCore
import com.zalrizo.desktop.data.SyncLocal
import com.zalrizo.desktop.data.SyncProg
import com.zalrizo.desktop.data.hashPin
import java.util.concurrent.ConcurrentHashMap

class Session {
    private val prefs = Prefs()
    /**
     * Initializers run top to bottom, so prefs must stay above store and devices, which both share
     * it.
     */
    private val store = Store(prefs)
    private val devices = Devices(prefs)
    /**
     * ConcurrentHashMap allows access from several threads without locking, but rejects null keys
     * and values.
     */
    private val movieInfos = ConcurrentHashMap<Int, MovieInfo>()
    private val showInfos = ConcurrentHashMap<Int, ShowInfo>()

    /** Returns the settings with the PIN replaced by its hash, or cleared when no PIN is given. */
    private fun setPinSettings(pin: String?, s: AppSettings) =
        s.copy(pin = pin?.let { hashPin(it) } ?: "")

}
