/*
 * Forwards a catchup channel's id, with the credentials, to CatchupTables.want.
 */
package com.zalrizo.desktop.ui

import com.zalrizo.desktop.data.CatchupTables
import com.zalrizo.desktop.data.Channel
import com.zalrizo.desktop.data.Cred

internal suspend fun wantCatchup(cr: Cred, cu: Channel) {
    CatchupTables.want(cr, cu.id)
}
