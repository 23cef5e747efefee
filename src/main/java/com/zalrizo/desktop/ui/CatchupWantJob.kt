package com.zalrizo.desktop.ui

import com.zalrizo.desktop.data.CatchupTables
import com.zalrizo.desktop.data.Channel
import com.zalrizo.desktop.data.Cred

// Marks the channel as wanted for catchup under the given credentials.
class CatchupWantJob(private val cred: Cred, private val channel: Channel) {
    suspend fun run() {
        // Passing true marks the channel wanted; only the channel id is stored with the
        // credentials, not the channel.
        CatchupTables.want(cred, channel.id, true)
    }
}
