/*
 * Default TV guide channel handler: ignores its argument and returns null.
 */
package com.zalrizo.desktop.ui

import com.zalrizo.desktop.data.Channel

internal val TvGuideNoopChannel: (Channel) -> Nothing? = { null }
