// Stand-in for the admin panel's (panel.example) operations API that the hub's module screens use:
// domain inventory, domain search and bonus codes, site settings, app ads by placement, the public
// TV showcase and the service requests list (the forms of ClientsServicesStub.kt). In-memory state.
package com.taldemex.cabinet.stubs

import com.taldemex.cabinet.stubs.StubServer.Companion.error
import com.taldemex.cabinet.stubs.StubServer.Companion.ok
import com.taldemex.cabinet.stubs.StubServer.Companion.unauthorized
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

/** The domains the panel manages. */
val adminDomains = CopyOnWriteArrayList<JSONObject>(
    listOf(
        JSONObject().put("domain", "gks-clients.ru").put("status", "active").put("expires_at", "2026-03-14").put("client_code", "GKS-1001"),
        JSONObject().put("domain", "rodnoe-tv.online").put("status", "active").put("expires_at", "2025-12-01").put("client_code", "GKS-1002"),
        JSONObject().put("domain", "old-shop.com").put("status", "expired").put("expires_at", "2024-08-20").put("client_code", ""),
    ),
)

/** Registration price of a zone for one year, in roubles. */
val domainZonePrices = linkedMapOf("ru" to 290, "com" to 1190, "net" to 1390, "online" to 390, "su" to 590)

/** Bonus codes for domain orders: code -> discount in percent (an inactive code is kept with active=false). */
val domainBonusCodes = CopyOnWriteArrayList<JSONObject>(
    listOf(
        JSONObject().put("code", "START10").put("discount_percent", 10).put("active", true),
        JSONObject().put("code", "OLD50").put("discount_percent", 50).put("active", false),
    ),
)

/** The site's settings as the panel keeps them. */
val siteSettings = JSONObject()
    .put("site_title", "Клиентский портал")
    .put("support_phone", "+7 800 000-00-00")
    .put("maintenance_mode", false)

/** The panel's app-ad settings by placement. */
val panelAppAds = ConcurrentHashMap<String, JSONObject>(
    mapOf("appad" to JSONObject().put("placement", "appad").put("enabled", true).put("title", "Домашний интернет").put("link_url", "https://clients.example/internet")),
)

/** The public TV showcase. */
val tvShowcase = JSONObject()
    .put("title", "Родное TV")
    .put("channels", JSONArray().put(JSONObject().put("number", 1).put("name", "Первый городской")).put(JSONObject().put("number", 2).put("name", "Кино дома")))

private const val markupPercent = 20

/** GET /domain-admin/search: each zone's name for [q], free unless managed, priced for the term and options. */
internal fun domainSearch(query: Map<String, String>): StubServer.Reply {
    val q = query["q"].orEmpty().trim().lowercase()
    val name = q.substringBefore('.').filter { it.isLetterOrDigit() || it == '-' }
    if (name.isBlank()) return error(422, "Введите имя домена")
    val years = query["term_years"]?.toIntOrNull()?.coerceIn(1, 10) ?: 1
    val privacy = query["contact_privacy"] == "true"
    val bonusCode = query["bonus_code"].orEmpty().trim()
    val bonus = domainBonusCodes.firstOrNull { it.optString("code").equals(bonusCode, ignoreCase = true) && it.optBoolean("active") }
    val discount = bonus?.optInt("discount_percent") ?: 0
    val zones = domainZonePrices.keys.sortedBy { if (q.endsWith(".$it")) 0 else 1 }
    val results = JSONArray()
    zones.take(query["limit"]?.toIntOrNull() ?: zones.size).forEach { zone ->
        val domain = "$name.$zone"
        val base = domainZonePrices.getValue(zone) * years + if (privacy) 150 * years else 0
        val price = base * (100 + markupPercent) / 100 * (100 - discount) / 100
        val row = JSONObject().put("domain", domain).put("available", adminDomains.none { it.optString("domain") == domain }).put("price", price).put("currency", "RUB")
        if (query["show_markup"] == "true") row.put("cost", base).put("markup_percent", markupPercent)
        results.put(row)
    }
    val reply = JSONObject().put("query", q).put("term_years", years).put("payment_method", query["payment_method"].orEmpty()).put("results", results)
    if (bonusCode.isNotEmpty()) reply.put("bonus_code", JSONObject().put("code", bonusCode).put("applied", bonus != null).put("discount_percent", discount))
    return ok(reply)
}

private fun merge(target: JSONObject, changes: JSONObject): JSONObject {
    changes.keys().forEach { key -> target.put(key, changes.get(key)) }
    return target
}

fun installAdminOps(server: StubServer) {
    fun authed(handle: (StubServer.Call) -> StubServer.Reply): (StubServer.Call, MatchResult) -> StubServer.Reply =
        { call, _ -> if (server.userOf(call) == null) unauthorized else handle(call) }
    server.route("GET", "panel.example", "/api/v1/domain-admin/domains", authed { call ->
        val q = call.query["q"].orEmpty().trim().lowercase()
        val items = adminDomains.filter { q.isEmpty() || it.optString("domain").contains(q) || it.optString("client_code").lowercase().contains(q) }
        ok(JSONObject().put("items", JSONArray(items)).put("total", items.size))
    })
    server.route("GET", "panel.example", "/api/v1/domain-admin/search", authed { call -> domainSearch(call.query) })
    server.route("GET", "panel.example", "/api/v1/domain-bonus-codes", authed { ok(JSONObject().put("items", JSONArray(domainBonusCodes))) })
    server.route("GET", "panel.example", "/api/v1/site-settings", authed { synchronized(siteSettings) { ok(JSONObject(siteSettings.toString())) } })
    server.route("PATCH", "panel.example", "/api/v1/site-settings", authed { call -> synchronized(siteSettings) { ok(JSONObject(merge(siteSettings, call.json()).toString())) } })
    server.route("GET", "panel.example", "/api/v1/public/tv-showcase") { _, _ -> ok(tvShowcase) }
    server.route("GET", "panel.example", "/api/v1/app-ads", authed { call ->
        val placement = call.query["placement"].orEmpty().trim()
        if (placement.isEmpty()) return@authed error(422, "Укажите placement")
        ok(panelAppAds[placement] ?: JSONObject().put("placement", placement).put("enabled", false).put("title", "").put("link_url", ""))
    })
    server.route("PATCH", "panel.example", "/api/v1/app-ads", authed { call ->
        val changes = call.json()
        val placement = changes.optString("placement").trim()
        if (placement.isEmpty()) return@authed error(422, "Укажите placement")
        ok(panelAppAds.compute(placement) { _, old -> merge(old ?: JSONObject(), changes) }!!)
    })
    server.route("GET", "panel.example", "/api/v1/service-requests", authed { call ->
        val q = call.query["q"].orEmpty().trim().lowercase()
        val status = call.query["status"].orEmpty()
        val type = call.query["service_type"].orEmpty()
        val rows = synchronized(FormsHost) { FormsHost.requests.toList() }.filter { row ->
            (status.isEmpty() || row.optString("status") == status) && (type.isEmpty() || row.optString("service_type") == type) &&
                (q.isEmpty() || row.optInt("id").toString() == q || listOf("client_name", "client_code", "title").any { row.optString(it).lowercase().contains(q) })
        }
        ok(JSONArray(rows.sortedByDescending { it.optInt("id") }))
    })
}
