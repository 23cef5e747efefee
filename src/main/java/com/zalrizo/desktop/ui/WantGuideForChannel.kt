/*
 * Passes one channel's id, with the session, to GuideCache.want.
 */
package com.zalrizo.desktop.ui

import com.zalrizo.desktop.Session
import com.zalrizo.desktop.data.Channel

suspend fun wantGuideForChannel(session: Session, c: Channel) {
    GuideCache.want(session, c.id)
}
