/*
 * Context.app lazily creates one data folder named by BuildConfig.APP_NAME, and
 * getSharedPreferences hands out one cached SharedPreferences per name, stored as <name>.json
 * inside that folder.
 */
package com.zalrizo.desktop

import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream

// Android Context shim: one data folder under APPDATA (or the home folder); the mode argument is ignored.
class Context private constructor(val filesDir: File) {
    val assets = Assets

    fun getSharedPreferences(name: String, mode: Int): SharedPreferences =
        prefs.getOrPut(name) { SharedPreferences(File(filesDir, "$name.json")) }

object Assets {
        fun open(path: String): InputStream =
            Context::class.java.getResourceAsStream("/$path")?: throw FileNotFoundException(path)
    }

    companion object {
        const val MODE_PRIVATE = 0
        /**
         * Shared by all Context instances and keyed only by name, so a repeated name returns the
         * first object with its original file.
         */
        private val prefs = HashMap<String, SharedPreferences>()

        val app: Context by lazy {
            val base = System.getenv("APPDATA")?.let(::File) ?: File(System.getProperty("user.home"))
            File(base, BuildConfig.APP_NAME).also { it.mkdirs() }.let(::Context)
        }
    }
}
