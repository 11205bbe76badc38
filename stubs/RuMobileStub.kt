// Stand-in for the RU Mobile store's server (ru-mobile.example): the public store config and
// phone pictures, repair prices, phone ratings, consultation requests, the store's accounts
// (login, registration and account deletion with captchas) and the admin config API, which takes
// the admin hub's token. State lives in memory.
package com.taldemex.cabinet.stubs

import com.taldemex.cabinet.stubs.StubServer.Companion.error
import com.taldemex.cabinet.stubs.StubServer.Companion.ok
import com.taldemex.cabinet.stubs.StubServer.Companion.unauthorized
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

object RuMobileStubState {
    /** The store config as the admin last saved it. */
    @Volatile var config: JSONObject = seedConfig()
    /** Store accounts by id. */
    val accounts = ConcurrentHashMap<String, JSONObject>()
    /** Captcha token -> expected answer; a token works once. */
    val captchas = ConcurrentHashMap<String, String>()
    /** device id -> social key -> {rating, recommended}. */
    val social = ConcurrentHashMap<String, ConcurrentHashMap<String, JSONObject>>()
    val consultations = CopyOnWriteArrayList<JSONObject>()
    val repairCatalog: JSONArray = seedRepairCatalog()

    fun reset() {
        config = seedConfig(); accounts.clear(); captchas.clear(); social.clear(); consultations.clear()
    }

    private fun plan(id: String, name: String, price: Int) = JSONObject().put("id", id).put("name", name).put("price", price).put("details", "")
    private fun phone(id: String, name: String, brand: String, price: Int, support: Int, colors: List<Pair<String, String>>) = JSONObject()
        .put("id", id).put("name", name).put("brand", brand).put("factory_price", price).put("support", support)
        .put("image_url", "https://ru-mobile.example/img/$id.png")
        .put("colors", JSONArray(colors.map { JSONObject().put("name", it.first).put("value", it.second).put("image_url", "") }))
        .put("plan_support", JSONObject()).put("plan_support_new", JSONObject()).put("plan_support_mnp", JSONObject()).put("plan_support_change", JSONObject())
        .put("additional_discount", 0).put("promo", false).put("enabled", true).put("gift_text", "")

    fun seedConfig(): JSONObject = JSONObject()
        .put("title", "RU Mobile Store").put("hero_text", "Телефоны в рассрочку с тарифом")
        .put("first_plan_ids", JSONArray(listOf("p85", "p69", "p105"))).put("after_plan_ids", JSONArray(listOf("p39", "p69")))
        .put("operator_plan_ids", JSONObject()).put("default_term", 24)
        .put("tariffs", JSONArray(listOf(plan("p105", "5G Премиум", 105000), plan("p85", "5G Стандарт", 85000), plan("p69", "5G Лайт", 69000), plan("p39", "LTE Эконом", 39000))))
        .put("services", JSONArray()).put("gifts", JSONArray(listOf(JSONObject().put("id", "case").put("title", "Чехол"))))
        .put("notifications", JSONArray())
        .put("phones", JSONObject())
        .put("custom_phones", JSONArray(listOf(
            phone("s25", "Galaxy S25", "Samsung", 1155000, 500000, listOf("Синий" to "#1E3A8A", "Серый" to "#9CA3AF")),
            phone("ip16", "iPhone 16", "Apple", 1250000, 250000, listOf("Чёрный" to "#111111")),
        )))
        .put("additional_discount", 50000).put("z8_preorder_open", false).put("z8_preorder_closes_at", 0)

    private fun part(title: String, price: String) = JSONObject().put("title", title).put("new_price", price).put("refurb_price", "").put("note", "")
        .put("part_code", "").put("model_code", "").put("official", true)

    private fun seedRepairCatalog() = JSONArray(listOf(
        JSONObject().put("id", "sm-s931").put("brand", "Samsung").put("category", "phone").put("series", "Galaxy S").put("model", "Galaxy S25")
            .put("model_code", "SM-S931N").put("source", "Сервисный центр").put("source_url", "").put("keywords", "s25")
            .put("services", JSONArray(listOf(part("Замена экрана", "₩279,000"), part("Замена батареи", "₩99,000")))),
        JSONObject().put("id", "sm-f966").put("brand", "Samsung").put("category", "phone").put("series", "Galaxy Z").put("model", "Galaxy Z Fold7")
            .put("model_code", "SM-F966N").put("source", "").put("source_url", "").put("keywords", "fold").put("services", JSONArray()),
    ))

    /** A 1×1 grey PNG: the stand-in picture of every phone. */
    val phonePng: ByteArray = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGNoaGgAAAMEAYFL09IQAAAAAElFTkSuQmCC")
}

fun installRuMobile(server: StubServer) {
    val st = RuMobileStubState
    val host = "ru-mobile.example"
    fun newCaptcha(): JSONObject {
        val a = (2..9).random()
        val b = (2..9).random()
        val token = "cap-" + UUID.randomUUID()
        st.captchas[token] = (a + b).toString()
        return JSONObject().put("captcha_token", token).put("question", "$a + $b = ?")
    }
    /** Spends the captcha of [body]: true when the answer was right. */
    fun captchaOk(body: JSONObject) = st.captchas.remove(body.optString("captcha_token"))?.let { it == body.optString("captcha_answer").trim() } == true
    fun storeUser(call: StubServer.Call) = server.userOf(call)?.takeIf { it.optBoolean("ru_store_account") && st.accounts.containsKey(it.optString("id")) }
    fun adminUser(call: StubServer.Call) = server.userOf(call)?.takeIf { !it.optBoolean("ru_store_account") }
    fun signIn(user: JSONObject): JSONObject {
        val token = "tok-" + UUID.randomUUID()
        server.tokens[token] = user
        return JSONObject().put("access_token", token).put("user", user)
    }
    fun stats(deviceId: String, key: String): JSONObject {
        val votes = st.social[deviceId].orEmpty()
        val rated = votes.values.map { it.optInt("rating") }.filter { it > 0 }
        val mine = votes[key]
        return JSONObject().put("rating_average", if (rated.isEmpty()) 0.0 else rated.average()).put("rating_count", rated.size)
            .put("recommend_count", votes.values.count { it.optBoolean("recommended") })
            .put("my_rating", mine?.optInt("rating") ?: 0).put("my_recommended", mine?.optBoolean("recommended") ?: false)
    }
    fun deviceIds() = st.config.optJSONArray("custom_phones")?.let { a -> (0 until a.length()).map { a.getJSONObject(it).optString("id") } }.orEmpty()

    server.route("GET", host, "/api/v1/public/config") { _, _ -> ok(st.config) }
    server.route("GET", host, "/img/[^/]+\\.png") { _, _ -> StubServer.Reply(200, st.phonePng, "image/png") }
    server.route("GET", host, "/api/v1/public/repair-catalog") { _, _ -> ok(JSONObject().put("items", st.repairCatalog)) }
    server.route("GET", host, "/api/v1/public/phones/([^/]+)/social") { call, m ->
        ok(stats(m.groupValues[1], call.query["social_key"].orEmpty()))
    }
    server.route("POST", host, "/api/v1/public/phones/([^/]+)/social") { call, m ->
        val id = m.groupValues[1]
        val body = call.json()
        val key = body.optString("social_key")
        val rating = body.optInt("rating")
        when {
            id !in deviceIds() -> error(404, "Телефон не найден")
            key.isBlank() -> error(400, "Нет ключа")
            rating !in 0..5 -> error(400, "Оценка от 0 до 5")
            else -> {
                st.social.getOrPut(id) { ConcurrentHashMap() }[key] = JSONObject().put("rating", rating).put("recommended", body.optBoolean("recommended"))
                ok(stats(id, key))
            }
        }
    }
    server.route("POST", host, "/api/v1/public/consultations") { call, _ ->
        val body = call.json()
        when {
            body.optString("name").isBlank() || body.optString("phone").isBlank() -> error(400, "Укажите имя и телефон")
            body.optString("device_id") !in deviceIds() -> error(400, "Телефон не найден")
            else -> {
                st.consultations += body
                ok(JSONObject().put("message", "Заявка №${st.consultations.size} принята"))
            }
        }
    }

    server.route("GET", host, "/api/v1/auth/captcha") { _, _ -> ok(newCaptcha()) }
    server.route("POST", host, "/api/v1/auth/register") { call, _ ->
        val b = call.json()
        val phone = b.optString("phone").trim()
        val email = b.optString("email").trim()
        when {
            !captchaOk(b) -> error(400, "Неверный ответ проверки")
            phone.isBlank() || email.isBlank() -> error(400, "Укажите телефон и email")
            b.optString("password").length < 6 || b.optString("password") != b.optString("password_confirm") -> error(400, "Пароль не подходит")
            st.accounts.values.any { it.optString("phone") == phone || it.optString("email") == email } -> error(409, "Аккаунт уже есть")
            else -> {
                val id = UUID.randomUUID().toString()
                val user = JSONObject().put("id", id).put("ru_store_account", true).put("phone", phone).put("email", email).put("login", phone)
                    .put("first_name", b.optString("first_name")).put("last_name", b.optString("last_name"))
                    .put("display_name", "${b.optString("first_name")} ${b.optString("last_name")}".trim())
                st.accounts[id] = JSONObject(user.toString()).put("password", b.optString("password"))
                ok(signIn(user))
            }
        }
    }
    server.route("POST", host, "/api/v1/auth/login") { call, _ ->
        val b = call.json()
        val login = b.optString("login").trim()
        val account = st.accounts.values.firstOrNull { login.isNotBlank() && (it.optString("phone") == login || it.optString("email") == login) }
        if (account == null || account.optString("password") != b.optString("password")) error(401, "Неверный логин или пароль")
        else ok(signIn(JSONObject(account.toString()).apply { remove("password") }))
    }
    server.route("GET", host, "/api/v1/auth/me") { call, _ ->
        val user = storeUser(call) ?: return@route unauthorized
        ok(JSONObject().put("user", user))
    }
    server.route("GET", host, "/api/v1/auth/profile/delete/captcha") { call, _ ->
        storeUser(call) ?: return@route unauthorized
        ok(newCaptcha())
    }
    server.route("POST", host, "/api/v1/auth/profile/delete") { call, _ ->
        val user = storeUser(call) ?: return@route unauthorized
        val b = call.json()
        val account = st.accounts[user.optString("id")] ?: return@route unauthorized
        val captchaPassed = captchaOk(b) // a captcha is spent by any attempt
        when {
            !captchaPassed -> error(400, "Неверный ответ проверки")
            account.optString("password") != b.optString("password") -> error(400, "Неверный пароль")
            b.optString("confirmation").trim() != "УДАЛИТЬ" -> error(400, "Подтверждение не совпадает")
            else -> {
                st.accounts.remove(user.optString("id"))
                server.tokens.entries.removeIf { it.value.optString("id") == user.optString("id") && it.value.optBoolean("ru_store_account") }
                ok(JSONObject().put("deleted", true))
            }
        }
    }

    server.route("GET", host, "/api/v1/admin/config") { call, _ ->
        adminUser(call) ?: return@route unauthorized
        ok(st.config)
    }
    server.route("PUT", host, "/api/v1/admin/config") { call, _ ->
        adminUser(call) ?: return@route unauthorized
        val body = call.json()
        if (body.optJSONArray("tariffs") == null || body.optJSONArray("custom_phones") == null) return@route error(400, "Нет тарифов или телефонов")
        st.config = body
        ok(st.config)
    }
}
