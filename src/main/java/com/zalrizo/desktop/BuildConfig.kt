package com.zalrizo.desktop

import java.util.Properties

// Build values read from build-info.properties on the classpath, with defaults when absent.
object BuildConfig {
    const val SITE = "https://app-home.example"
    private val info = Properties().also { p -> BuildConfig::class.java.getResourceAsStream(
        "/build-info.properties")?.use { p.load(it) } }
    val VERSION_NAME = info.getProperty("version", "1.0.0")
    /**
     * A missing or non-numeric build value falls back to 1.
     */
    val VERSION_CODE = info.getProperty("build", "1").toIntOrNull()?: 1
    const val CHANNEL = "windows"
    // Set per run via -Dsp.buildType; anything but "release" counts as a dev build.
    val BUILD_TYPE = System.getProperty("sp.buildType") ?: "debug"
    // Test variant: gets its own app name and therefore its own data folder.
    val TEST = info.getProperty("flavor") == "test" ||
        System.getProperty("sp.flavor") == "test"
    /**
     * The app name also names the data folder, so the test variant never shares settings or logs
     * with the normal app.
     */
    val APP_NAME = if (TEST) "ZalriZo Test" else "StreamPlay4K"
}
