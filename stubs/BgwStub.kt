// Stand-in for the "IK / BAGAGWA" moderation API on panel.example (/api/v1/bgw/..., plus /api/v1/auth/me):
// the ad board's posts, chat, comments and categories and the clients' ad profiles, held in memory.
// Signed-in users only (the shared tokens of StubServer).
package com.taldemex.cabinet.stubs

import com.taldemex.cabinet.stubs.StubServer.Companion.error
import com.taldemex.cabinet.stubs.StubServer.Companion.ok
import com.taldemex.cabinet.stubs.StubServer.Companion.unauthorized
import org.json.JSONArray
import org.json.JSONObject

/** The board's state; [reset] puts back the starting board. */
object BgwBoard {
    val clients = mutableListOf<JSONObject>()
    val posts = mutableListOf<JSONObject>()
    val chat = mutableListOf<JSONObject>()
    val comments = mutableListOf<JSONObject>()
    val categories = mutableListOf<JSONObject>()
    private var lastId = 0
    fun nextId(): Int = ++lastId

    @Synchronized
    fun reset() {
        listOf(clients, posts, chat, comments, categories).forEach { it.clear() }
        lastId = 0
        fun client(code: String, name: String, phone: String) =
            JSONObject().put("id", nextId()).put("client_code", code).put("full_name", name).put("phone", phone).also { clients += it }
        val kim = client("C-1001", "Ким Мин Су", "+82 10 1111 2222")
        val lee = client("C-1002", "Ли Анна", "+82 10 3333 4444")
        val park = client("C-1003", "Пак Олег", "+82 10 5555 6666")
        listOf("Разное" to true, "Авто" to false, "Работа" to false, "Жильё" to false).forEachIndexed { i, (name, default) ->
            categories += JSONObject().put("id", nextId()).put("name", name).put("display_order", i + 1).put("is_active", true).put("is_default", default)
        }
        fun post(author: JSONObject, title: String, category: String, status: String) =
            JSONObject().put("id", nextId()).put("author_id", author.getInt("id")).put("title", title).put("category", category)
                .put("description", "$title, подробности по телефону.").put("status", status).put("is_pinned", false).also { posts += it }
        val car = post(kim, "Продам Хендай Солярис", "Авто", "pending")
        post(lee, "Ищу работу водителем", "Работа", "published")
        post(park, "Сдам комнату в Ансане", "Жильё", "hidden")
        listOf(kim to "Всем привет!", park to "Дешевые кредиты, пишите в личку", lee to "Кто знает хорошего механика?").forEach { (author, body) ->
            chat += JSONObject().put("id", nextId()).put("author_id", author.getInt("id")).put("body", body).put("created_at", "2026-12-15T10:00:00Z").put("is_hidden", false)
        }
        listOf(lee to "Какой пробег?", park to "Срочно звоните мне!!!").forEach { (author, body) ->
            comments += JSONObject().put("id", nextId()).put("publication_id", car.getInt("id")).put("author_id", author.getInt("id")).put("body", body)
        }
    }

    init {
        reset()
    }

    fun author(id: Int): JSONObject {
        val client = clients.firstOrNull { it.getInt("id") == id } ?: JSONObject()
        return JSONObject().put("id", id).put("client_code", client.optString("client_code"))
            .put("display_name", client.optString("ad_display_name").takeIf { !client.isNull("ad_display_name") && it.isNotBlank() } ?: client.optString("full_name"))
    }

    fun withAuthor(row: JSONObject): JSONObject = JSONObject(row.toString()).put("author", author(row.getInt("author_id")))

    fun sortedCategories(): JSONArray =
        JSONArray(categories.filter { !it.optBoolean("is_archived") }.sortedWith(compareBy({ it.getInt("display_order") }, { it.getInt("id") })))
}

private val profileKeys = setOf(
    "ad_display_name", "ad_company_name", "ad_status_label", "ad_trust_percent", "ad_post_limit", "ad_text_limit",
    "ad_verified", "ad_moderator", "ad_links_allowed", "ad_banned_until", "ad_muted_until",
)

fun installBgw(server: StubServer) {
    val b = BgwBoard
    fun signed(handle: (StubServer.Call, MatchResult) -> StubServer.Reply): (StubServer.Call, MatchResult) -> StubServer.Reply = { call, match ->
        if (server.userOf(call) == null) unauthorized else synchronized(b) { handle(call, match) }
    }
    fun id(match: MatchResult) = match.groupValues[1].toInt()
    fun categoriesReply(extra: JSONObject = JSONObject()) = ok(extra.put("categories", b.sortedCategories()))

    server.route("GET", "panel.example", "/api/v1/auth/me") { call, _ -> server.userOf(call)?.let { ok(it) } ?: unauthorized }

    server.route("GET", "panel.example", "/api/v1/bgw/posts", signed { call, _ ->
        val status = call.query["status"].orEmpty()
        val q = call.query["q"].orEmpty().lowercase()
        val rows = b.posts.map(b::withAuthor).filter { row ->
            (status.isEmpty() || row.optString("status") == status) &&
                (q.isEmpty() || listOf(row.optString("title"), row.optString("description"), row.getJSONObject("author").toString()).any { it.lowercase().contains(q) })
        }.sortedWith(compareBy({ !it.optBoolean("is_pinned") }, { -it.getInt("id") }))
        ok(JSONArray(rows))
    })
    server.route("PATCH", "panel.example", "/api/v1/bgw/posts/(\\d+)", signed { call, match ->
        val post = b.posts.firstOrNull { it.getInt("id") == id(match) } ?: return@signed error(404, "Пост не найден")
        val body = call.json()
        val status = body.optString("status")
        if (status !in setOf("pending", "published", "hidden")) return@signed error(400, "Неизвестный статус")
        post.put("status", status)
        if (body.has("is_pinned")) post.put("is_pinned", body.getBoolean("is_pinned"))
        if (body.has("rating")) {
            val rating = body.getDouble("rating")
            if (rating < 0 || rating > 5) return@signed error(400, "Рейтинг от 0 до 5")
            post.put("rating", rating)
        }
        ok(b.withAuthor(post))
    })
    server.route("DELETE", "panel.example", "/api/v1/bgw/posts/(\\d+)", signed { _, match ->
        if (!b.posts.removeIf { it.getInt("id") == id(match) }) return@signed error(404, "Пост не найден")
        b.comments.removeIf { it.getInt("publication_id") == id(match) }
        ok(JSONObject().put("ok", true))
    })

    server.route("GET", "panel.example", "/api/v1/bgw/chat", signed { _, _ ->
        ok(JSONArray(b.chat.filter { !it.optBoolean("is_hidden") }.map(b::withAuthor)))
    })
    server.route("DELETE", "panel.example", "/api/v1/bgw/chat/(\\d+)", signed { _, match ->
        if (b.chat.removeIf { it.getInt("id") == id(match) }) ok(JSONObject().put("ok", true)) else error(404, "Сообщение не найдено")
    })
    server.route("POST", "panel.example", "/api/v1/bgw/chat/clear", signed { _, _ ->
        val visible = b.chat.filter { !it.optBoolean("is_hidden") }
        visible.forEach { it.put("is_hidden", true) }
        ok(JSONObject().put("hidden", visible.size))
    })

    server.route("GET", "panel.example", "/api/v1/bgw/comments", signed { _, _ ->
        ok(JSONArray(b.comments.map { row ->
            b.withAuthor(row).put("publication_title", b.posts.firstOrNull { it.getInt("id") == row.getInt("publication_id") }?.optString("title").orEmpty())
        }))
    })
    server.route("DELETE", "panel.example", "/api/v1/bgw/comments/(\\d+)", signed { _, match ->
        if (b.comments.removeIf { it.getInt("id") == id(match) }) ok(JSONObject().put("ok", true)) else error(404, "Комментарий не найден")
    })

    server.route("GET", "panel.example", "/api/v1/bgw/clients", signed { call, _ ->
        val q = call.query["q"].orEmpty().trim().lowercase()
        ok(JSONArray(b.clients.filter { q.isEmpty() || it.toString().lowercase().contains(q) }))
    })
    server.route("PATCH", "panel.example", "/api/v1/bgw/clients/(\\d+)/profile", signed { call, match ->
        val client = b.clients.firstOrNull { it.getInt("id") == id(match) } ?: return@signed error(404, "Клиент не найден")
        val body = call.json()
        body.keys().asSequence().filter { it in profileKeys }.forEach { key -> client.put(key, body.get(key)) }
        ok(client)
    })

    server.route("GET", "panel.example", "/api/v1/bgw/categories", signed { _, _ -> categoriesReply() })
    server.route("POST", "panel.example", "/api/v1/bgw/categories", signed { call, _ ->
        val name = call.json().optString("name").trim()
        if (name.isEmpty()) return@signed error(400, "Введите категорию")
        if (b.categories.any { !it.optBoolean("is_archived") && it.getString("name").equals(name, ignoreCase = true) }) return@signed error(409, "Такая категория уже есть")
        val order = (b.categories.maxOfOrNull { it.getInt("display_order") } ?: 0) + 1
        b.categories += JSONObject().put("id", b.nextId()).put("name", name).put("display_order", order).put("is_active", true).put("is_default", false)
        categoriesReply()
    })
    server.route("PATCH", "panel.example", "/api/v1/bgw/categories/(\\d+)", signed { call, match ->
        val category = b.categories.firstOrNull { it.getInt("id") == id(match) } ?: return@signed error(404, "Категория не найдена")
        val body = call.json()
        if (body.has("is_active")) category.put("is_active", body.getBoolean("is_active"))
        if (body.has("display_order")) {
            // Moving onto a taken place swaps the two categories.
            val old = category.getInt("display_order")
            val next = body.getInt("display_order")
            b.categories.filter { it !== category && it.getInt("display_order") == next }.forEach { it.put("display_order", old) }
            category.put("display_order", next)
        }
        categoriesReply()
    })
    server.route("DELETE", "panel.example", "/api/v1/bgw/categories/(\\d+)", signed { _, match ->
        val category = b.categories.firstOrNull { it.getInt("id") == id(match) && !it.optBoolean("is_archived") } ?: return@signed error(404, "Категория не найдена")
        if (category.optBoolean("is_default")) return@signed error(400, "Категорию по умолчанию нельзя удалить")
        // A category still used by posts is archived (hidden) instead of removed.
        val used = b.posts.any { it.optString("category") == category.getString("name") }
        if (used) category.put("is_archived", true).put("is_active", false) else b.categories.remove(category)
        categoriesReply(JSONObject().put("archived", used))
    })
}
