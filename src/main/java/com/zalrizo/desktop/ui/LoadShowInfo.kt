package com.zalrizo.desktop.ui

import com.zalrizo.desktop.Route
import com.zalrizo.desktop.data.Cred
import com.zalrizo.desktop.data.ShowInfo
import com.zalrizo.desktop.data.VodApi

/** Loads the info of the show the playing [Route.Play] belongs to. */
internal suspend fun loadShowInfo(cred: Cred, r: Route.Play): ShowInfo =
    VodApi.showInfo(cred, r.showId)
