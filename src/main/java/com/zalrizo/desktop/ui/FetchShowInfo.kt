/*
 * Suspends while VodApi loads one show's details by id with the given credentials.
 */
package com.zalrizo.desktop.ui

import com.zalrizo.desktop.data.Cred
import com.zalrizo.desktop.data.ShowInfo
import com.zalrizo.desktop.data.VodApi

suspend fun fetchShowInfo(cred: Cred, id: Int): ShowInfo = VodApi.showInfo(cred, id)
