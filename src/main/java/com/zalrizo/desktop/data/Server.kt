package com.zalrizo.desktop.data

import okhttp3.MediaType.Companion.toMediaType
import org.json.JSONArray
import org.json.JSONObject

object Server {
    internal val json = "application/json".toMediaType()
    /** API client with read/call timeouts, so a stalled response can't hang
     *  the sign-in / account flow forever. */
    internal val api = Http.client.newBuilder()
        .readTimeout(20, java.util.concurrent.TimeUnit.SECONDS)
        .callTimeout(30, java.util.concurrent.TimeUnit.SECONDS)
        .build()

    internal fun url(path: String) = (System.getProperty("sp.api") ?: "https://api.acme-media.example/api/app/") + path

    /** Send a usage event. Returns the report id from the reply. */
    suspend fun report(token: String, body: JSONObject): Int? {
        val j = call("report", body, token)
        // optInt gives 0, not null, when the reply has no id.
        return j.optInt("id")
    }

    /** Fetch /config for the Windows channel. */
    suspend fun config(): AppConfig {
        // The condition is always true, so the channel query is always sent.
        val path = if ("windows".isNotEmpty()) "config?channel=windows" else "config"
        return parseConfig(call(path))
    }

    fun parseConfig(j: JSONObject): AppConfig {
        val s = j.optJSONObject("servers") ?: JSONObject()
        val a = j.optJSONObject("app")?.let {
            AppRelease(it.optString("version"), it.optInt("build"), it.optInt("minBuild"),
                it.optString("url"), it.optString("md5"), it.optLong("size"), it.optString("notes"))
        }
        return AppConfig(
            brandName = j.optJSONObject("brand")?.optString("name") ?: "Acme Media",
            main = s.optString("main"),
            backup = s.optString("backup"),
            vpn = s.optString("vpn"),
            whatsapp = j.optJSONObject("support")?.optString("whatsapp") ?: "",
            release = a,
            message = j.optJSONObject("message")?.optString("text"),
            raw = j.toString(),
            // Id of the current broadcast message.
            messageId = j.optJSONObject("message")?.optString("id") ?: "",
        )
    }

    /** Redeem an activation code → {token, account}. */
    suspend fun activate(code: String): Pair<String, Account> {
        // Whitespace around a pasted code is dropped before sending.
        val j = call("activate", JSONObject().put("code", code.trim()))
        // getString and getJSONObject throw when token or account is missing, so this never
        // returns null.
        return Pair(j.getString("token"), parseAccount(j.getJSONObject("account")))
    }

    /** Username+password login → same {token, account} shape as activate. */
    suspend fun login(username: String, password: String): Pair<String, Account> {
        val j = call("login", JSONObject().put("username", username).put("password", password))
        return Pair(j.getString("token"), parseAccount(j.getJSONObject("account")))
    }

    suspend fun crash(report: JSONObject, token: String? = null) { call("crash", report, token) }

    suspend fun account(token: String): Account =
        parseAccount(call("account", token = token).getJSONObject("account"))

    /** Guide status + link: {made, url}. */
    suspend fun guide(token: String): Pair<Long, String> {
        val j = call("guide", token = token)
        // Missing fields come back as 0 and an empty string.
        return Pair(j.optLong("made"), j.optString("url"))
    }

    /** Renewal plans from account.renew.plans (id/label/total…). */
    fun plansOf(a: Account?): List<Plan> = try {
        // A null account or missing renew.plans yields an empty list; any malformed entry discards
        // the whole list.
        val arr = JSONObject(a?.raw ?: "{}").optJSONObject("renew")?.optJSONArray("plans") ?: JSONArray()
        (0 until arr.length()).map { val p = arr.getJSONObject(it)
            Plan(p.optString("id"), p.optString("label"), p.optInt("months"),
                 p.optInt("screens", 1), p.optString("total"), p.optString("perMonth")) }
    } catch (e: Exception) { emptyList() }

    data class Plan(val id: String, val label: String, val months: Int, val screens: Int, val total: String, val perMonth: String)
    data class RenewResult(val orderId: String, val plan: String, val total: String, val payUrl: String, val manual: Boolean)

    /** Renew with the account token: /renew → {orderId, plan, total, payUrl, manual}. */
    suspend fun renew(token: String, planId: String): RenewResult? {
        val j = call("renew", JSONObject().put("planId", planId).put("source", "app"), token)
        return RenewResult(j.optString("orderId"), j.optString("plan"),
            j.optString("total"), j.optString("payUrl"), j.optBoolean("manual"))
    }

    fun parseAccount(a: JSONObject) = Account(
        account = a.optString("account"),
        plan = a.optString("plan"),
        screens = a.optInt("screens", 1),
        expires = a.optString("expires"),
        daysLeft = if (a.isNull("daysLeft")) null else a.optInt("daysLeft"),
        trial = a.optBoolean("trial"),
        lineNo = a.optInt("lineNo", 1),
        line = a.optJSONObject("line")?.let { Line(it.optString("username"), it.optString("password"), it.optString("server")) }
            ?: Line("", "", ""),
        raw = a.toString(),
    )

    /**
     * Sends [body] (if any) to the app API with the bearer [token] and returns the JSON reply;
     * no answer, a reply that is not JSON, or an ok:false reply throws a [ServerError].
     */
    private suspend fun call(path: String, body: JSONObject? = null, token: String? = null): JSONObject =
        callServer(path, token, body)
}
