package com.zalrizo.desktop.data

import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.Base64
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.Reader
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * El protocolo Xtream Codes (player_api.php).
 */
object Xtream {
    /** Cliente para comprobar el login: lectura de 12 s. */
    internal val quick = Http.client.newBuilder()
        .readTimeout(12, TimeUnit.SECONDS)
        .build()

    /** Cliente de vida corta para consultar el uso de la línea. */
    private val shortLived = Http.client.newBuilder()
        .connectTimeout(4, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .build()

    /** UA de reproductor real. */
    const val PLAYER_UA = "VLC/3.0.21 LibVLC/3.0.21"

    /** Cliente para la guía completa: lectura de 15 s, 18 s por llamada. */
    internal val tableClient by lazy {
        Http.client.newBuilder()
            .readTimeout(15, TimeUnit.SECONDS)
            .callTimeout(18, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Petición a player_api.php con las credenciales, la acción opcional y
     * los parámetros extra.
     */
    internal fun api(c: Cred, action: String?, extra: Map<String, String> = emptyMap()): Request {
        val u = "${c.server}/player_api.php".toHttpUrl().newBuilder()
            .addQueryParameter("username", c.username)
            .addQueryParameter("password", c.password)
        // With no action the panel is queried for the account itself, which is what check and
        // lineUse read.
        if (action != null) u.addQueryParameter("action", action)
        for ((k, v) in extra) u.addQueryParameter(k, v)
        return Request.Builder().url(u.build()).build()
    }

    /** true si el panel acepta el login. */
    suspend fun ping(c: Cred): Boolean = check(c).first

    /**
     * Comprueba el login con hasta 3 intentos (400 ms entre ellos) y devuelve
     * el resultado con el motivo legible.
     */
    suspend fun check(c: Cred): Pair<Boolean, String> = withContext(Dispatchers.IO) {
        var why = ""
        for (i in 0 until 3) {
            if (i > 0) delay(400)
            try {
                quick.newCall(api(c, null).newBuilder().header("User-Agent", PLAYER_UA).build())
                    .execute().use { r ->
                        val t = r.body?.string().orEmpty()
                        // auth 0 -> el panel rechaza el login.
                        val auth0 = Regex("""auth"\s*:\s*"?0\b""").containsMatchIn(t)
                        // Success needs both a user_info key and no auth 0 in the body; an HTTP
                        // 200 alone is not enough.
                        if (r.isSuccessful && t.contains("\"user_info\"") && !auth0)
                            return@withContext true to "HTTP ${r.code}"
                        // A JSON answer without a usable account is a definite refusal, so it
                        // returns at once without spending the remaining tries.
                        if (r.isSuccessful && t.trimStart().startsWith("{"))
                            return@withContext false to "refuses the login (HTTP ${r.code}, " +
                                (if (auth0) "auth 0" else "no account in the answer") + ")"
                        // Anything else counts as no answer; only the last try's reason is kept
                        // and reported.
                        why = "did not answer (HTTP ${r.code}, ${t.length} bytes)"
                    }
            } catch (e: CancellationException) {
                // Cancellation is rethrown before the generic catch so a cancelled coroutine stops
                // retrying instead of being reported as a failed try.
                throw e
            } catch (e: Exception) {
                why = "did not answer (${e.javaClass.simpleName})"
            }
        }
        // Reached only when all 3 tries failed to give a JSON answer, so the reason comes from the
        // final try.
        false to "$why, 3 tries"
    }

    /** Conexiones activas, máximo permitido y estado de la cuenta. */
    data class LineUse(val active: Int, val max: Int, val status: String)

    /**
     * Lee user_info.active_cons / max_connections / status, con 2 intentos.
     * Null ante cualquier fallo.
     */
    fun lineUse(c: Cred): LineUse? {
        for (i in 0 until 2) {
            // This blocks the calling thread, so lineUse should not be called from a coroutine
            // dispatcher that must stay free.
            if (i > 0) Thread.sleep(300)
            try {
                shortLived.newCall(api(c, null).newBuilder().header("User-Agent", PLAYER_UA).build())
                    .execute().use { r ->
                        val t = r.body?.string().orEmpty()
                        // Any failure here falls through to the next try; after the second failure
                        // the result is null.
                        if (!r.isSuccessful || !t.trimStart().startsWith("{")) return@use
                        val u = JSONObject(t).optJSONObject("user_info") ?: return@use
                        // The counts must parse as integers after trimming, so "2" and " 2 " are
                        // accepted but an empty or missing field abandons this try.
                        return LineUse(
                            u.optString("active_cons").trim().toIntOrNull() ?: return@use,
                            u.optString("max_connections").trim().toIntOrNull() ?: return@use,
                            u.optString("status"),
                        )
                    }
            } catch (_: Exception) {
                /* al siguiente intento */
            }
        }
        return null
    }

    /** Categorías en directo del panel. */
    suspend fun liveCategories(c: Cred): List<Category> = withContext(Dispatchers.IO) {
        fetchLiveCategories(c)
    }

    /** Canales en directo del panel. */
    suspend fun liveStreams(c: Cred): List<Channel> = withContext(Dispatchers.IO) {
        fetchLiveStreams(c)
    }

    /** La guía corta del canal; lista vacía si no se pudo obtener. */
    suspend fun shortEpg(c: Cred, id: Int, limit: Int = 4): List<Epg> =
        shortEpgOrNull(c, id, limit) ?: emptyList()

    /** Como shortEpg, pero null si no se pudo obtener. */
    suspend fun shortEpgOrNull(c: Cred, id: Int, limit: Int = 4): List<Epg>? =
        withContext(Dispatchers.IO) { fetchShortEpgOrNull(c, id, limit) }

    /** La guía completa del canal. */
    suspend fun epgTable(c: Cred, id: Int): List<Epg>? = withContext(Dispatchers.IO) {
        fetchEpgTable(c, id)
    }

    /**
     * Lee "epg_listings" por tokens; descarta programas sin inicio o con fin
     * no posterior al inicio, resta [shift] a los tiempos, quita duplicados
     * por inicio y ordena por inicio.
     */
    internal fun parseTable(reader: Reader, shift: Long): List<Epg> {
        val out = ArrayList<Epg>()
        JsonReader(reader).use { j ->
            if (j.peek() == JsonToken.BEGIN_OBJECT) {
                j.beginObject()
                while (j.hasNext()) {
                    // Only an array under "epg_listings" is walked; the same key holding any other
                    // type is skipped like an unknown field.
                    if (j.nextName() == "epg_listings" && j.peek() == JsonToken.BEGIN_ARRAY) {
                        j.beginArray()
                        while (j.hasNext()) {
                            var t = ""
                            var d = ""
                            var s = 0L
                            var e = 0L
                            var a = false
                            var st = ""
                            j.beginObject()
                            while (j.hasNext()) {
                                when (j.nextName()) {
                                    "title" -> t = b64(str(j))
                                    "description" -> d = b64(str(j))
                                    "start_timestamp" -> s = str(j).toLongOrNull() ?: 0L
                                    "stop_timestamp" -> e = str(j).toLongOrNull() ?: 0L
                                    "start" -> st = str(j)
                                    "has_archive" -> a = str(j) == "1"
                                    else -> j.skipValue()
                                }
                            }
                            j.endObject()
                            // A listing with no start, or whose stop is not after its start, is
                            // dropped; for example start 1000 and stop 1000 yields nothing. The
                            // times kept have shift subtracted, so shift 3600 turns 5000..8600
                            // into 1400..5000.
                            if (s > 0L && e > s) out.add(Epg(t, d, s - shift, e - shift, a, st))
                        }
                        j.endArray()
                    } else {
                        j.skipValue()
                    }
                }
                j.endObject()
            }
        }
        // Duplicates keep the first entry in document order, and only then is the list sorted; a
        // later listing with the same start is dropped even if it has a longer span.
        return out.distinctBy { it.start }.sortedBy { it.start }
    }

    /** El valor actual como texto; vacío si es null u otro tipo. */
    internal fun str(j: JsonReader): String = when (j.peek()) {
        JsonToken.NULL -> {
            j.nextNull()
            ""
        }
        // Numbers are read as strings too, so a timestamp sent as 1700000000 or as "1700000000"
        // parses the same way.
        JsonToken.STRING, JsonToken.NUMBER -> j.nextString()
        JsonToken.BOOLEAN -> j.nextBoolean().toString()
        else -> {
            j.skipValue()
            ""
        }
    }

    /** Decodifica Base64 (MIME) a UTF-8; si no es Base64 válido, devuelve el texto tal cual. */
    internal fun b64(s: String): String = try {
        // The MIME decoder ignores characters outside the Base64 alphabet, so plain text may
        // decode into something else instead of failing and reaching the fallback.
        String(Base64.getMimeDecoder().decode(s), Charsets.UTF_8)
    } catch (e: Exception) {
        s
    }
}

/**
 * Rounds a second span up to whole minutes, at least 1: 3600 s gives 60, 61 s gives 2, and zero or
 * negative spans give 1.
 */
fun catchupMinutes(start: Long, stop: Long) = (((stop - start).coerceAtLeast(1) + 59) / 60).toInt()

/**
 * The "cutv" catchup start, `yyyy-MM-dd:HH-mm`, carved straight out of the
 * EPG's own wall-clock string — e.g. "2026-07-06 13:24:26" -> "2026-07-06:13-24".
 * Read by the clock only, no timezone maths involved. Returns null for
 * anything too short/odd to carve a time out of.
 *
 * [plusMinutes] adds whole minutes to that wall-clock time before carving
 * (e.g. +60 for an hour later), through a real date-time add, so the date
 * rolls over past midnight.
 */
fun catchupTime(start: String, plusMinutes: Int = 0): String? {
    val m = CATCHUP_START.find(start.trim()) ?: return null
    // With no offset, the groups are re-joined as text, so an invalid date such as month 13 still
    // passes through unchecked.
    if (plusMinutes == 0) return "${m.groupValues[1]}:${m.groupValues[2]}-${m.groupValues[3]}"
    // Parsing only happens here, so an impossible date yields null instead of throwing.
    val dt = runCatching {
        LocalDateTime.parse("${m.groupValues[1]}T${m.groupValues[2]}:${m.groupValues[3]}")
    }.getOrNull() ?: return null
    return dt.plusMinutes(plusMinutes.toLong()).format(CATCHUP_OUT)
}

/**
 * Accepts a space, 'T' or ':' between date and time, and ignores seconds and anything after the
 * minutes.
 */
private val CATCHUP_START = Regex("""^(\d{4}-\d{2}-\d{2})[ T:](\d{2}):(\d{2})""")
private val CATCHUP_OUT = DateTimeFormatter.ofPattern("yyyy-MM-dd:HH-mm")

// Clamp an archive-depth string to at most 60 days; empty/garbage means none.
fun archiveDays(raw: String): Int {
    val v = raw.trim()
    // A whole number is clamped to 0..60; a decimal such as "7.9" truncates to 7.
    return v.toIntOrNull()?.coerceIn(0, 60)
        ?: v.toDoubleOrNull()?.toInt()?.coerceIn(0, 60)
        ?: 0
}

// Strip country/tag prefixes and trailing '#' marks; falls back to the raw name
// when nothing would be left.
fun cleanName(s: String): String {
    val noTags = CHAN_PREFIX.replace(s, "")
    val noSuffix = CHAN_SUFFIX.replace(noTags, "").trim()
    // If stripping leaves nothing, for example a name that is only tags, the untouched input comes
    // back.
    return noSuffix.ifEmpty { s }
}

/**
 * Repeats, so stacked prefixes like "[HD] UK | " are all removed.
 */
private val CHAN_PREFIX = Regex("""^\s*([A-Z]{2,3}\s*[|:]\s*|#+\s*|\[[^\]]*\]\s*)+""", RegexOption.IGNORE_CASE)
private val CHAN_SUFFIX = Regex("""\s*#+\s*$""")

// — Adult filter. Match a clear marker, not the bare substring "adult" inside
//   other words. ——
fun isAdult(s: String): Boolean = ADULT.containsMatchIn(s)

/**
 * The lookarounds keep "adult" from matching inside words and skip "adult swim" and "adult
 * anim..."; a bare "sex" is skipped before the listed show titles.
 */
private val ADULT = Regex(
    "(" +
        """(?<![a-z])adult(?:s|es?)?(?![a-z])""" + "(?![^a-z0-9]*(?:swim|anim))" +
        "|xxx|18\\+|\\+18|porn|for adults|erotic" +
        "|\\bsex\\b(?![^a-z0-9]*(?:and the city|education|lives|life\\b))" +
        "|hentai|onlyfans|brazzers|playboy|hustler|\uD83D\uDD1E" +  // 🔞
    ")",
    RegexOption.IGNORE_CASE,
)
