package com.zalrizo.desktop.data

/**
 * The cloud device route used to manage a paired TV: pairing (hello/waitFor) and remote control +
 * account sync (playing/stopped/syncGet/syncPost).
 */
interface DeviceApi {
    /**
     * Nullable results stand for no usable answer from the route.
     */
    suspend fun hello(key: String, platform: String, model: String, app: String): String?
    suspend fun waitFor(key: String): WaitAnswer?
    suspend fun playing(token: String, key: String, what: String, start: Boolean): BeatAnswer?
    suspend fun stopped(token: String, key: String)
    /**
     * v is the sync version sent with the request.
     */
    suspend fun syncGet(token: String, v: Long): SyncResult?
    suspend fun syncPost(token: String, v: Long, changes: SyncChanges, first: Boolean): SyncResult?
}
