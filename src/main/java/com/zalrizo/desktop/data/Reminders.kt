package com.zalrizo.desktop.data

import org.json.JSONArray
import org.json.JSONObject

// The pure rules for programme reminders, kept apart from any UI.

object Reminders {
    /** Grace after start before a reminder is treated as too late to show. */
    const val LATE = 300L

    /**
     * Due only in the window from start up to the earlier of start + LATE or stop, so a reminder
     * set at 1000 with stop 1100 is due for 1000..1099 only.
     */
    fun due(r: Reminder, now: Long): Boolean =
        now >= r.start && now < r.start + LATE && now < r.stop

    /**
     * Exactly the complement of due once start has passed, so a reminder is never both due and
     * over.
     */
    fun over(r: Reminder, now: Long): Boolean = now >= r.stop || now >= r.start + LATE

    /**
     * A reminder can only be set for a start still in the future.
     */
    fun canSet(start: Long, now: Long): Boolean = start > now

    /** Drop stale ones, dedupe by key, order by start. */
    fun kept(list: List<Reminder>, now: Long): List<Reminder> =
        list.filterNot { over(it, now) }
            .distinctBy { it.key }
            .sortedBy { it.start }

    /** The next un-shown reminder now due, soonest first. */
    fun next(list: List<Reminder>, shown: Set<String>, now: Long): Reminder? =
        list.filter { due(it, now) && it.key !in shown }.minByOrNull { it.start }

    /**
     * Setting a reminder whose key is already present removes it instead, so calling this twice
     * restores the list.
     */
    fun toggled(list: List<Reminder>, r: Reminder): List<Reminder> =
        if (list.any { it.key == r.key }) list.filterNot { it.key == r.key }
        else (list + r).sortedBy { it.start }

    // Serialised with the JSON API rather than by escaping the fields by hand.
    fun json(list: List<Reminder>): String {
        val a = JSONArray()
        list.forEach {
            a.put(JSONObject().put("c", it.channel).put("s", it.start).put("e", it.stop)
                .put("t", it.title).put("n", it.channelName).put("k", it.num))
        }
        return a.toString()
    }

    /**
     * Any malformed input, including a null string treated as an empty array, gives an empty list
     * rather than an error.
     */
    fun parse(s: String?): List<Reminder> = try {
        val a = JSONArray(s ?: "[]")
        (0 until a.length()).mapNotNull {
            val o = a.getJSONObject(it)
            val r = Reminder(o.getInt("c"), o.getLong("s"), o.getLong("e"),
                o.optString("t"), o.optString("n"), o.optInt("k"))
            // Entries whose stop is not after start are dropped, since they could never be due.
            r.takeIf { x -> x.stop > x.start }
        }
    } catch (_: Exception) { emptyList() }
}
