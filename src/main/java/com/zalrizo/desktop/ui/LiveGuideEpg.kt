/*
 * Loads a channel's short EPG from Xtream by channel id, asking for rows + 1 entries; 3 rows
 * requests 4.
 */
package com.zalrizo.desktop.ui

import com.zalrizo.desktop.data.Channel
import com.zalrizo.desktop.data.Cred
import com.zalrizo.desktop.data.Epg
import com.zalrizo.desktop.data.Xtream

suspend fun loadGuideEpg(cred: Cred, channel: Channel, rows: Int): List<Epg> =
    Xtream.shortEpg(cred, channel.id, rows + 1)
