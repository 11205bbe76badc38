// Stand-in for the client cabinet API (cabinet-api.example: accounts, sign-in, registration with a
// captcha, social sign-in, profile, player settings, social links, ad feed, account actions) and
// for the public app-ads feed (app-ads.example). The social provider's page is stood in for by
// its callback route, which answers the app link the provider would send the browser to.
package com.taldemex.cabinet.stubs

import com.taldemex.cabinet.stubs.StubServer.Companion.error
import com.taldemex.cabinet.stubs.StubServer.Companion.ok
import com.taldemex.cabinet.stubs.StubServer.Companion.unauthorized
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

/** Cabinet accounts (each one's JSON is its whole server state, password included). */
val cabinetAccounts = CopyOnWriteArrayList<JSONObject>()
/** Ad-feed publications: id, title, category, price_krw, description, author_client_id, author_name. */
val cabinetPublications = CopyOnWriteArrayList<JSONObject>()
/** Ad-feed categories: slug, title. */
val cabinetAdCategories = CopyOnWriteArrayList<JSONObject>()
/** Public app ads: placement plus the slide's fields. */
val appAds = CopyOnWriteArrayList<JSONObject>()
/** Service requests the cabinet sent. */
val cabinetServiceRequests = CopyOnWriteArrayList<JSONObject>()
/** Open captchas: token -> answer. */
private val captchas = ConcurrentHashMap<String, String>()
/** Started social sign-ins: state -> provider. */
private val socialStates = ConcurrentHashMap<String, String>()
private val ids = AtomicInteger(1000)
private val random = SecureRandom()

/** The app link the server sends a finished social sign-in back to. */
const val CabinetSocialReturn = "https://cabinet-api.example/app/auth/social"

/** Adds an account as the cabinet's admin would; returns it. */
fun cabinetAccount(clientCode: String, password: String, phone: String = "", email: String = "", fullName: String = clientCode): JSONObject {
    val account = JSONObject()
        .put("id", ids.incrementAndGet())
        .put("client_code", clientCode)
        .put("password", password)
        .put("phone", phone)
        .put("email", email)
        .put("full_name", fullName)
        .put("display_name", fullName)
        .put("cabinet_tier", "standard")
        .put("finance_consent", false)
        .put("player_settings", JSONObject())
        .put("social_links", JSONArray())
        .put("tv_categories", JSONArray())
    cabinetAccounts += account
    return account
}

private fun findAccount(login: String): JSONObject? = login.trim().takeIf { it.isNotEmpty() }?.let { key ->
    cabinetAccounts.firstOrNull { a -> listOf("client_code", "phone", "email").any { a.optString(it).equals(key, ignoreCase = true) } }
}

private fun signIn(server: StubServer, account: JSONObject): JSONObject {
    val token = "cab-" + UUID.randomUUID()
    server.tokens[token] = account
    return JSONObject().put("access_token", token).put("token_type", "bearer")
}

private fun newCaptcha(): JSONObject {
    val a = 1 + random.nextInt(9)
    val b = 1 + random.nextInt(9)
    val token = UUID.randomUUID().toString()
    captchas[token] = (a + b).toString()
    return JSONObject().put("captcha_token", token).put("question", "$a + $b = ?")
}

/** A captcha is good once. */
private fun captchaPasses(body: JSONObject): Boolean =
    captchas.remove(body.optString("captcha_token"))?.let { it == body.optString("captcha_answer").trim() } ?: false

private fun meOf(account: JSONObject): JSONObject = JSONObject(account.toString()).apply { remove("password") }

fun installCabinet(server: StubServer) {
    val host = "cabinet-api.example"
    val base = "/api/v1/cabinet"
    fun authed(handle: (StubServer.Call, MatchResult, JSONObject) -> StubServer.Reply): (StubServer.Call, MatchResult) -> StubServer.Reply = { call, match ->
        val account = server.userOf(call)
        if (account == null || account !in cabinetAccounts) unauthorized else handle(call, match, account)
    }

    server.route("POST", host, "$base/login") { call, _ ->
        val body = call.json()
        val account = findAccount(body.optString("client_code"))
        if (account == null || account.optString("password") != body.optString("password")) error(401, "Неверный логин или пароль")
        else ok(signIn(server, account))
    }
    server.route("GET", host, "$base/register/captcha") { _, _ -> ok(newCaptcha()) }
    server.route("POST", host, "$base/register") { call, _ ->
        val body = call.json()
        val phone = body.optString("phone").trim()
        val email = body.optString("email").trim()
        when {
            !captchaPasses(body) -> error(400, "Проверка не пройдена")
            phone.isEmpty() && email.isEmpty() -> error(400, "Нужен телефон или e-mail")
            body.optString("password").length < 6 -> error(400, "Пароль короче 6 символов")
            body.optString("password") != body.optString("password_confirm") -> error(400, "Пароли не совпадают")
            findAccount(phone) != null || findAccount(email) != null -> error(409, "Такой клиент уже есть")
            else -> {
                val name = listOf(body.optString("first_name"), body.optString("last_name")).filter { it.isNotBlank() }.joinToString(" ")
                val account = cabinetAccount("c" + ids.incrementAndGet(), body.optString("password"), phone, email, name)
                ok(signIn(server, account).put("client_code", account.optString("client_code")))
            }
        }
    }
    server.route("GET", host, "$base/social-auth/([^/]+)/start") { call, match ->
        val provider = match.groupValues[1]
        if (call.query["return_to"] != "app" || call.query["app"].isNullOrBlank()) return@route error(400, "Неизвестное приложение")
        val state = UUID.randomUUID().toString()
        socialStates[state] = provider
        ok(JSONObject().put("authorization_url", "https://$host$base/social-auth/$provider/callback?state=$state"))
    }
    // What the provider's page ends in: the user of [account] (query "login") consented.
    server.route("GET", host, "$base/social-auth/([^/]+)/callback") { call, match ->
        val provider = socialStates.remove(call.query["state"].orEmpty())
        val account = findAccount(call.query["login"].orEmpty())
        if (provider != match.groupValues[1] || account == null) error(400, "Вход не подтверждён")
        else ok(JSONObject().put("return_url", "$CabinetSocialReturn?provider=$provider&token=" + signIn(server, account).getString("access_token")))
    }
    server.route("GET", host, "$base/me", authed { _, _, account -> ok(meOf(account)) })
    server.route("PATCH", host, "$base/profile", authed { call, _, account ->
        val body = call.json()
        body.keys().forEach { key -> account.put(key, body.get(key)) }
        ok(meOf(account))
    })
    server.route("GET", host, "$base/tv/access", authed { _, _, account ->
        ok(JSONObject().put("categories", account.optJSONArray("tv_categories") ?: JSONArray()).put("player", cabinetTvPlayer(account)))
    })
    server.route("PATCH", host, "$base/player-settings", authed { call, _, account ->
        val settings = call.json().optJSONObject("settings") ?: return@authed error(422, "Нет настроек")
        account.put("player_settings", settings)
        ok(JSONObject().put("settings", settings))
    })
    server.route("PUT", host, "$base/ad/social-links/([^/]+)", authed { call, match, account ->
        val platform = match.groupValues[1]
        val url = call.json().optString("url").trim()
        if (url.isEmpty()) return@authed error(422, "Пустая ссылка")
        val links = account.getJSONArray("social_links")
        val kept = JSONArray((0 until links.length()).map { links.getJSONObject(it) }.filter { it.optString("platform") != platform })
        kept.put(JSONObject().put("platform", platform).put("url", url).put("label", call.json().optString("label")))
        account.put("social_links", kept)
        ok(JSONObject().put("ok", true))
    })
    server.route("DELETE", host, "$base/ad/social-links/([^/]+)", authed { _, match, account ->
        val links = account.getJSONArray("social_links")
        val kept = (0 until links.length()).map { links.getJSONObject(it) }.filter { it.optString("platform") != match.groupValues[1] }
        if (kept.size == links.length()) return@authed error(404, "Ссылки нет")
        account.put("social_links", JSONArray(kept))
        ok(JSONObject().put("ok", true))
    })
    server.route("POST", host, "$base/service-requests", authed { call, _, account ->
        val request = call.json().put("id", ids.incrementAndGet()).put("client_id", account.optInt("id")).put("status", "new")
        cabinetServiceRequests += request
        ok(request)
    })
    server.route("POST", host, "$base/password", authed { call, _, account ->
        val body = call.json()
        when {
            body.optString("old_password") != account.optString("password") -> error(400, "Текущий пароль неверен")
            body.optString("new_password").length < 6 -> error(400, "Новый пароль короче 6 символов")
            else -> {
                account.put("password", body.optString("new_password"))
                ok(JSONObject().put("ok", true))
            }
        }
    })
    server.route("GET", host, "$base/profile/delete/captcha", authed { _, _, _ -> ok(newCaptcha()) })
    server.route("POST", host, "$base/profile/delete", authed { call, _, account ->
        val body = call.json()
        when {
            !captchaPasses(body) -> error(400, "Проверка не пройдена")
            body.optString("password") != account.optString("password") -> error(400, "Неверный пароль")
            body.optString("confirmation").trim() != "УДАЛИТЬ" -> error(400, "Введите УДАЛИТЬ для подтверждения")
            else -> {
                cabinetAccounts.remove(account)
                server.tokens.values.removeIf { it === account }
                ok(JSONObject().put("deleted", true))
            }
        }
    })
    server.route("DELETE", host, "$base/finance-consent", authed { call, _, account ->
        if (call.json().optString("password") != account.optString("password")) return@authed error(400, "Неверный пароль")
        account.put("finance_consent", false)
        ok(JSONObject().put("finance_consent", false))
    })
    server.route("GET", host, "$base/ad/feed", authed { call, _, _ ->
        val category = call.query["category"].orEmpty()
        val q = call.query["q"].orEmpty()
        val items = cabinetPublications.filter { p ->
            (category.isEmpty() || p.optString("category") == category) && (q.isEmpty() || p.optString("title").contains(q, ignoreCase = true))
        }.sortedByDescending { it.optInt("id") }
        ok(JSONObject().put("items", JSONArray(items)).put("categories", JSONArray(cabinetAdCategories.toList())))
    })
    server.route("PATCH", host, "$base/ad/publications/(\\d+)", authed { call, match, account ->
        val post = cabinetPublications.firstOrNull { it.optInt("id") == match.groupValues[1].toInt() } ?: return@authed error(404, "Публикации нет")
        if (post.optInt("author_client_id") != account.optInt("id")) return@authed error(403, "Это не ваша публикация")
        val body = call.json()
        body.keys().forEach { key -> post.put(key, body.get(key)) }
        ok(post)
    })
    server.route("DELETE", host, "$base/ad/publications/(\\d+)", authed { _, match, account ->
        val post = cabinetPublications.firstOrNull { it.optInt("id") == match.groupValues[1].toInt() } ?: return@authed error(404, "Публикации нет")
        if (post.optInt("author_client_id") != account.optInt("id")) return@authed error(403, "Это не ваша публикация")
        cabinetPublications.remove(post)
        ok(JSONObject().put("ok", true))
    })
    server.route("GET", "app-ads.example", "/api/v1/public/app-ads") { call, _ ->
        val placement = call.query["placement"].orEmpty()
        ok(JSONObject().put("items", JSONArray(appAds.filter { it.optString("placement") == placement && it.optBoolean("enabled", true) })))
    }
}
