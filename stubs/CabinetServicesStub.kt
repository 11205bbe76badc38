// Stand-in for the cabinet API's services and workshop routes (cabinet-api.example): the client's
// own service requests (listed as the cabinet's service types, deleted by id), QR short links (kept
// on the account, so the cabinet's "me" carries them), the client's domains with their redirects,
// and the public domain search (domains-public.example, also answered on cabinet-api.example) over
// the panel's zones and domains. The search only searches: nothing here takes a domain order.
package com.taldemex.cabinet.stubs

import com.taldemex.cabinet.stubs.StubServer.Companion.error
import com.taldemex.cabinet.stubs.StubServer.Companion.ok
import com.taldemex.cabinet.stubs.StubServer.Companion.unauthorized
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

/** The clients' domains: service_id, client_id, domain_name, redirects (each with id, service_id, source_path, target_url, title, description, enabled). */
val cabinetDomainServices = CopyOnWriteArrayList<JSONObject>()
private val serviceIds = AtomicInteger(5000)

/** The shared short-link domain every client may use. */
private const val SharedShortDomain = "redirect.example"

/** Gives [account] the domain [name] as the cabinet's admin would; returns it. */
fun cabinetDomainService(account: JSONObject, name: String): JSONObject {
    val domain = JSONObject().put("service_id", serviceIds.incrementAndGet()).put("client_id", account.optInt("id"))
        .put("domain_name", name.lowercase()).put("redirects", JSONArray())
    cabinetDomainServices += domain
    return domain
}

private fun JSONArray.rows(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }

private fun httpTarget(url: String): Boolean = Regex("^https?://[^/\\s]+\\.[^/\\s]+").containsMatchIn(url)

fun installCabinetServices(server: StubServer) {
    val host = "cabinet-api.example"
    val base = "/api/v1/cabinet"
    // Each route acts for the signed-in cabinet account.
    fun authed(handle: (StubServer.Call, MatchResult, JSONObject) -> StubServer.Reply): (StubServer.Call, MatchResult) -> StubServer.Reply =
        { call, match -> server.userOf(call)?.takeIf { it in cabinetAccounts }?.let { handle(call, match, it) } ?: unauthorized }

    // The client's own requests, each labelled with the title of the form it was sent from.
    server.route("GET", host, "$base/service-types", authed { _, _, account ->
        ok(JSONArray(cabinetServiceRequests.filter { it.optInt("client_id") == account.optInt("id") }.map { request ->
            val payload = runCatching { JSONObject(request.optString("payload_text")) }.getOrNull() ?: JSONObject()
            JSONObject(request.toString()).put("service_label", payload.optString("form_title").ifBlank { request.optString("service_type") })
        }))
    })
    server.route("DELETE", host, "$base/service-requests/(\\d+)", authed { _, match, account ->
        val request = cabinetServiceRequests.firstOrNull { it.optInt("id") == match.groupValues[1].toInt() && it.optInt("client_id") == account.optInt("id") }
            ?: return@authed error(404, "Заявка не найдена")
        cabinetServiceRequests.remove(request)
        ok(JSONObject().put("ok", true))
    })

    fun ownDomains(account: JSONObject) = cabinetDomainServices.filter { it.optInt("client_id") == account.optInt("id") }
    fun allShortLinks() = cabinetAccounts.flatMap { (it.optJSONArray("short_links") ?: JSONArray()).rows() }
    /** Checks a short link's body and writes it into [link]; the refusal, or null. */
    fun fillShortLink(account: JSONObject, link: JSONObject, body: JSONObject): StubServer.Reply? {
        val slug = body.optString("slug").trim()
        val target = body.optString("target_url").trim()
        val domain = body.optString("domain_name").trim().ifBlank { SharedShortDomain }
        return when {
            !Regex("^[a-z0-9][a-z0-9_-]{2,39}$").matches(slug) -> error(422, "Адрес ссылки: 3–40 латинских букв, цифр, - или _")
            !httpTarget(target) -> error(422, "Нужна ссылка http или https")
            domain != SharedShortDomain && ownDomains(account).none { it.optString("domain_name") == domain } -> error(422, "Домен $domain не подключён")
            allShortLinks().any { it.optInt("id") != link.optInt("id") && it.optString("domain_name") == domain && it.optString("slug") == slug } -> error(409, "Адрес $slug уже занят")
            else -> {
                link.put("slug", slug).put("target_url", target).put("domain_name", domain).put("public_url", "https://$domain/$slug")
                null
            }
        }
    }
    server.route("POST", host, "$base/ad/short-links", authed { call, _, account ->
        val link = JSONObject().put("id", serviceIds.incrementAndGet()).put("expires_at", JSONObject.NULL)
        fillShortLink(account, link, call.json())?.let { return@authed it }
        account.put("short_links", (account.optJSONArray("short_links") ?: JSONArray()).put(link))
        ok(JSONObject().put("short_link", link))
    })
    server.route("PATCH", host, "$base/ad/short-links/(\\d+)", authed { call, match, account ->
        val link = (account.optJSONArray("short_links") ?: JSONArray()).rows().firstOrNull { it.optInt("id") == match.groupValues[1].toInt() }
            ?: return@authed error(404, "Короткая ссылка не найдена")
        val edited = JSONObject(link.toString())
        fillShortLink(account, edited, call.json())?.let { return@authed it }
        edited.keys().forEach { link.put(it, edited.get(it)) }
        ok(JSONObject().put("short_link", link))
    })
    server.route("DELETE", host, "$base/ad/short-links/(\\d+)", authed { _, match, account ->
        val links = (account.optJSONArray("short_links") ?: JSONArray()).rows()
        val kept = links.filter { it.optInt("id") != match.groupValues[1].toInt() }
        if (kept.size == links.size) return@authed error(404, "Короткая ссылка не найдена")
        account.put("short_links", JSONArray(kept))
        ok(JSONObject().put("ok", true))
    })

    server.route("GET", host, "$base/domains", authed { _, _, account -> ok(JSONObject().put("domains", JSONArray(ownDomains(account)))) })
    /** Checks a redirect's body and writes it into [redirect]; the refusal, or null. */
    fun fillRedirect(domain: JSONObject, redirect: JSONObject, body: JSONObject): StubServer.Reply? {
        val path = body.optString("source_path").trim().trim('/')
        val target = body.optString("target_url").trim()
        return when {
            path.isEmpty() -> error(422, "Укажите поддомен или путь")
            !httpTarget(target) -> error(422, "Нужна ссылка http или https")
            domain.getJSONArray("redirects").rows().any { it.optInt("id") != redirect.optInt("id") && it.optString("source_path") == path } -> error(409, "Редирект $path уже есть")
            else -> {
                redirect.put("service_id", domain.optInt("service_id")).put("source_path", path).put("target_url", target)
                    .put("title", body.optString("title")).put("description", body.optString("description")).put("enabled", body.optBoolean("enabled", true))
                null
            }
        }
    }
    fun domainOf(account: JSONObject, id: String) = ownDomains(account).firstOrNull { it.optInt("service_id").toString() == id }
    server.route("POST", host, "$base/domains/(\\d+)/redirects", authed { call, match, account ->
        val domain = domainOf(account, match.groupValues[1]) ?: return@authed error(404, "Домен не найден")
        val redirect = JSONObject().put("id", serviceIds.incrementAndGet())
        fillRedirect(domain, redirect, call.json())?.let { return@authed it }
        domain.getJSONArray("redirects").put(redirect)
        ok(JSONObject().put("redirect", redirect))
    })
    server.route("PATCH", host, "$base/domains/(\\d+)/redirects/(\\d+)", authed { call, match, account ->
        val domain = domainOf(account, match.groupValues[1]) ?: return@authed error(404, "Домен не найден")
        val redirect = domain.getJSONArray("redirects").rows().firstOrNull { it.optInt("id").toString() == match.groupValues[2] }
            ?: return@authed error(404, "Редирект не найден")
        val edited = JSONObject(redirect.toString())
        fillRedirect(domain, edited, call.json())?.let { return@authed it }
        edited.keys().forEach { redirect.put(it, edited.get(it)) }
        ok(JSONObject().put("redirect", redirect))
    })
    server.route("DELETE", host, "$base/domains/(\\d+)/redirects/(\\d+)", authed { _, match, account ->
        val domain = domainOf(account, match.groupValues[1]) ?: return@authed error(404, "Домен не найден")
        val redirects = domain.getJSONArray("redirects").rows()
        val kept = redirects.filter { it.optInt("id").toString() != match.groupValues[2] }
        if (kept.size == redirects.size) return@authed error(404, "Редирект не найден")
        domain.put("redirects", JSONArray(kept))
        ok(JSONObject().put("ok", true))
    })

    // The public search is the panel's search (AdminOpsStub.kt) without the panel's cost columns.
    val search: (StubServer.Call, MatchResult) -> StubServer.Reply = { call, _ -> domainSearch(call.query - "show_markup") }
    server.route("GET", "domains-public.example", "/api/v1/public/domain-search", search)
    server.route("GET", host, "/api/v1/public/domain-search", search)
}
