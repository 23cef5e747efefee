/*
 * Asks Xtream.shortEpg for the channel's id with the fixed argument 2.
 */
package com.zalrizo.desktop.ui

import com.zalrizo.desktop.data.Channel
import com.zalrizo.desktop.data.Cred
import com.zalrizo.desktop.data.Xtream

private suspend fun favChannelEpg(cred: Cred, c: Channel) = Xtream.shortEpg(cred, c.id, 2)
