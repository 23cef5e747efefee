/*
 * Fetches one stream's full guide table on the IO dispatcher and parses it with Xtream.parseTable
 * using the panel shift, trying twice before returning null.
 */
package com.zalrizo.desktop.data

import com.zalrizo.desktop.Log
import java.io.InputStreamReader
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Full guide via get_simple_data_table. Two attempts; each failure is logged, and null is returned
 *  when both fail. */
suspend fun fetchEpgTable(c: Cred, id: Int): List<Epg>? = withContext(Dispatchers.IO) {
    // Read once, so both attempts use the same shift.
    val shift = LocalGuide.panelShift
    repeat(2) {
        try {
            Xtream.tableClient.newCall(
                Xtream.api(c, "get_simple_data_table", mapOf("stream_id" to "$id"))
            ).execute().use { r ->
                if (!r.isSuccessful) error("HTTP ${r.code}")
                return@withContext Xtream.parseTable(
                    InputStreamReader(r.body!!.byteStream(), Charsets.UTF_8), shift)
            }
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation stops the loop instead of being logged and
            // retried.
            throw e
        } catch (e: Exception) {
            Log.w("catchup", "table of $id: ${e.message}")
        }
    }
    null
}
