package com.zalrizo.desktop.ui

import com.zalrizo.desktop.data.Channel

/** Mini-guide default: ignores the channel and yields null. */
internal val MiniGuideNoopChannel: (Channel) -> Nothing? = { null }
