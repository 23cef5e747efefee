package com.zalrizo.desktop.data

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/** The shared HTTP client; build Requests per call. */
object Http {
    /**
     * The long read timeout leaves room for slow or large responses; connects fail after 12
     * seconds.
     */
    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(300, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()
}
