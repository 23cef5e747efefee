/*
 * Derives device-facing addresses from one site root that can be changed at run time; getters
 * rebuild on each read, so they follow the latest value.
 */
package com.zalrizo.desktop.data

/**
 * Device-facing URLs with a mutable site root.
 */
object DeviceUrls {
    @Volatile var site: String = System.getProperty("sp.site") ?: "https://app-site.example"

    val API: String get() = "$site/api/app"

    /**
     * An empty appId gives the bare /tv page; otherwise the id is appended as one more path
     * segment.
     */
    fun phonePage(appId: String = ""): String =
        "$site/tv" + if (appId.isNotEmpty()) "/$appId" else ""

    val phonePageShort: String
        get() = phonePage()
            .removePrefix("https://")
            .removePrefix("http://")
}
