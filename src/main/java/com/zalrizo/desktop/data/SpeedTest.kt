package com.zalrizo.desktop.data

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Download throughput test: time a ranged read of a server for a few
 * seconds and report Mbps.
 */
object SpeedTest {
    private val client by lazy {
        Http.client.newBuilder()
            .readTimeout(5, TimeUnit.SECONDS).build()
    }

    /** Probes [url] for at most [seconds]; returns Mbps or null. */
    suspend fun run(url: String, seconds: Int = 6, maxBytes: Long = 48L * 1024 * 1024): Double? =
        withContext(Dispatchers.IO) {
            // Any network or I/O exception turns into a null result.
            runCatching {
                val req = Request.Builder().url(url)
                    .header("Range", "bytes=0-${maxBytes - 1}").build()
                client.newCall(req).execute().use { r ->
                    if (!r.isSuccessful) return@use null
                    val src = r.body?.byteStream() ?: return@use null
                    val buf = ByteArray(65536)
                    var total = 0L
                    val t0 = System.nanoTime()
                    val end = t0 + seconds * 1_000_000_000L
                    // The loop stops at the deadline or the byte cap, whichever comes first. A
                    // single blocked read can still run past the deadline, up to the 5 s read
                    // timeout.
                    while (System.nanoTime() < end && total < maxBytes) {
                        val n = src.read(buf)
                        if (n < 0) break
                        total += n
                    }
                    val secs = (System.nanoTime() - t0) / 1e9
                    // Reads under 256 KiB give null instead of a rate, and so does a zero elapsed
                    // time, which would otherwise divide by zero.
                    if (total < 256 * 1024 || secs <= 0) return@use null
                    // Worked example: 30,000,000 bytes in 6 s is 240,000,000 bits / 6 / 1e6 = 40
                    // Mbps.
                    total * 8 / secs / 1e6 // megabits per second
                }
            }.getOrNull()
        }

    /** Friendly verdict with a quality level (0 slow, 1 fine, 2 good). */
    fun verdict(mbit: Double): Pair<String, Int> = when {
        mbit >= 25 -> "good for 4K" to 2
        mbit >= 8 -> "good for HD" to 2
        mbit >= 3 -> "fine for SD, slow for HD" to 1
        else -> "slow: try another server in Settings" to 0
    }
}
