/*
 * Suspends while VodApi loads one movie's details by id with the given credentials.
 */
package com.zalrizo.desktop.ui

import com.zalrizo.desktop.data.Cred
import com.zalrizo.desktop.data.MovieInfo
import com.zalrizo.desktop.data.VodApi

suspend fun fetchMovieInfo(cred: Cred, id: Int): MovieInfo = VodApi.movieInfo(cred, id)
