/*
 * Robolectric UI tests that drive the admin hub's moderation workbench against an in-memory board
 * (BgwBoard) and the shared test server, checking both what the screen shows and what the board
 * records. Every test body runs inside openWorkbench, which launches the hub, signs it in through
 * the PIN setup and waits for the first load before the body starts. The board is reset before
 * each test. The test reads and edits it only inside synchronized(BgwBoard), so no read or edit
 * interleaves with other code that locks the same object. The workbench keeps its session token in
 * the "native_bgw_moderation" preferences, which the session test inspects directly.
 */
package com.taldemex.cabinet

import android.content.Context
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.taldemex.cabinet.stubs.BgwBoard
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The "IK / BAGAGWA" workbench as the admin hub opens it from its BgwPanel tile, against stubs/BgwStub.kt. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h1400dp")
class BgwWorkbenchTest {
    /**
     * Starts empty because activities are launched by launchApp, not by the rule; the rule only
     * gives access to whatever Compose content is on screen.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * Closes every launched app after each test, so no activity or session carries over into the
     * next one.
     */
    @After fun tearDown() = closeApps()
    /**
     * A getter, so each use reads TestServer.server at that moment rather than a copy captured
     * when the test class was built.
     */
    private val server get() = TestServer.server
    /**
     * Login codes are issued for this identity; its name is what refreshReloadsEverything... waits
     * for on the workbench.
     */
    private val admin = JSONObject().put("name", "Модератор Тест").put("email", "moder@clients.example")
    /**
     * The test reads and removes the "token" entry here to check how the workbench stores, drops
     * and replaces its session.
     */
    private val prefs get() = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("native_bgw_moderation", Context.MODE_PRIVATE)

    @Before
    fun freshBoard() {
        // Evaluated only for its side effect, so the shared server is set up before the board is
        // reset and before any app launches.
        TestServer.server
        // Puts the seed posts, chat, comments, categories and clients back, so index-based taps
        // and counts in every test see the same starting data.
        synchronized(BgwBoard) { BgwBoard.reset() }
    }

    /** Starts the hub, sets its PIN with a code that logs in (the hub hands its token over) and opens the IK / BAGAGWA tile. */
    private fun openWorkbench(test: () -> Unit) = launchApp("adminhub").use {
        // The code is issued for admin, so setting the PIN with it also signs the hub in, and the
        // workbench then works with that token.
        compose.setUpPin("246810", server.issueLoginCode(admin))
        compose.waitForText("IK / BAGAGWA")
        compose.onNodeWithText("IK / BAGAGWA").performClick()
        // "Обновлено." is the status after the workbench's first full load, so the test body never
        // runs against empty lists.
        compose.waitForText("Обновлено.")
        test()
    }

    /**
     * Picks the index-th node in semantics order among all nodes with exactly this text, which is
     * how repeated row buttons such as "Удалить" or "×" are told apart.
     */
    private fun tap(text: String, index: Int = 0) = compose.onAllNodesWithText(text)[index].performClick()

    /** Scrolls the workbench list to [text] and taps its [index]-th node. */
    private fun tapInList(text: String, index: Int = 0) {
        // Scrolls the single scrollable node, so this throws if the screen ever has zero or more
        // than one node with a scroll-to action.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))
        tap(text, index)
    }

    /**
     * Replaces the whole field content, so a value typed earlier never gets appended to.
     */
    private fun type(label: String, value: String, index: Int = 0) = compose.onAllNodesWithText(label)[index].performTextReplacement(value)

    /**
     * Waits up to 10 s and evaluates the condition under the board lock, so each poll sees a board
     * that is not mid-edit.
     */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(10_000) { synchronized(BgwBoard) { condition() } }
    /**
     * Compares the top edge of each named node in root coordinates and is true only if they
     * strictly increase, e.g. tops 100, 180, 260 pass while two equal tops fail; every name must
     * match exactly one node or onNodeWithText throws.
     */
    private fun shownInOrder(names: List<String>) = names.map { compose.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top }.zipWithNext().all { (a, b) -> a < b }
    /**
     * first() throws NoSuchElementException if no seed client has this id.
     */
    private fun client(id: Int) = BgwBoard.clients.first { it.getInt("id") == id }
    /**
     * Returns null once the post is gone, which is how the delete step is checked.
     */
    private fun post(title: String) = BgwBoard.posts.firstOrNull { it.getString("title") == title }

    private fun assertInDays(iso: String, days: Int) {
        // The literal 'Z' with a UTC zone parses the server's timestamps as UTC regardless of the
        // device zone.
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        // Computed in Long because of the L suffix; for days = 3 the target is now plus
        // 259,200,000 ms.
        val expected = System.currentTimeMillis() + days * 86_400_000L
        // Allows 2 minutes (120,000 ms) of drift between when the app set the date and this check.
        assertTrue("$iso is not $days days ahead", Math.abs(format.parse(iso)!!.time - expected) < 120_000)
    }

    @Test
    fun refreshReloadsEverythingAndALostSessionAsksForACode() = openWorkbench {
        compose.waitForText("Модератор Тест")
        // Clones post 1 through its JSON text so the original stays unchanged, then gives it a
        // fresh id and a title that only a reload can reveal.
        synchronized(BgwBoard) { BgwBoard.posts += JSONObject(BgwBoard.posts[1].toString()).put("id", BgwBoard.nextId()).put("title", "Куплю велосипед") }
        tap("Обновить")
        compose.waitForText("Куплю велосипед")

        // Removing the stored token on the server side makes the next request unauthorized without
        // the app knowing in advance.
        server.tokens.remove(prefs.getString("token", null))
        tap("Обновить")
        compose.waitForText("Введите код входа из панели.")
        // The app is expected to have dropped its stored token, not just show the prompt.
        assertNull(prefs.getString("token", null))
        // A code the test never issued, so the server's rejection message must appear.
        type("Код", "000000")
        tap("Войти")
        compose.waitForText("Код не найден или уже использован", substring = true)
        type("Код", server.issueLoginCode(admin))
        tap("Войти")
        compose.waitForText("Обновлено.")
        compose.onNodeWithText("Куплю велосипед").assertExists()
        // The token saved after the second sign-in must be one the server now holds.
        assertTrue(server.tokens.containsKey(prefs.getString("token", null)))
    }

    @Test
    fun postsFilterByStatusAndQuery() = openWorkbench {
        tap("Скрытые")
        // Under "Скрытые" the Солярис post drops out while the Ансан post stays visible.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Продам Хендай Солярис").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Сдам комнату в Ансане").assertExists()
        // Returns to "Все" first, so only the query narrows the next result.
        tap("Все")
        type("Поиск постов", "водител")
        tap("Найти")
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Сдам комнату в Ансане").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Ищу работу водителем").assertExists()
    }

    @Test
    fun postsAreModeratedDeletedAndOpenTheirAuthor() = openWorkbench {
        type("Поиск постов", "Солярис")
        tap("Найти")
        compose.waitForText("Посты обновлены.")
        // Row action buttons can sit below the fold, so each one is scrolled to before tapping.
        tapInList("Закрепить")
        waitFor { post("Продам Хендай Солярис")!!.optBoolean("is_pinned") }
        // A comma decimal is entered on purpose; the board must end up with the number 4.5.
        type("Рейтинг", "4,5")
        tapInList("Оценить")
        waitFor { post("Продам Хендай Солярис")!!.optDouble("rating") == 4.5 }
        tapInList("Опубликовать")
        // waitFor checks the board, not just the UI, because the status message alone cannot tell
        // which change was saved.
        waitFor { post("Продам Хендай Солярис")!!.getString("status") == "published" }
        compose.waitForText("Пост сохранен.")
        // Publishing must keep the pin set earlier rather than overwriting it.
        assertTrue(post("Продам Хендай Солярис")!!.optBoolean("is_pinned"))

        // "Автор" switches to the author's profile; "Посты" then returns to the same filtered post
        // list.
        tapInList("Автор")
        compose.waitForText("Профиль: Ким Мин Су")
        tap("Посты")
        tapInList("Удалить")
        compose.waitForText("Пост удален.")
        assertNull(post("Продам Хендай Солярис"))
        // The seed comments all belong to this post, so the board holds no comments after it is
        // deleted.
        assertTrue(BgwBoard.comments.isEmpty())
    }

    @Test
    fun chatMessagesAreDeletedClearedAndAuthorsBannedOrMutedForDays() = openWorkbench {
        tap("Чат")
        compose.waitForText("Дешевые кредиты, пишите в личку")
        // Index 1 is the second chat row's days field; together with "Бан" at index 1 it bans that
        // message's author (client 3) for 3 days.
        type("Дней", "3", index = 1)
        tap("Бан", index = 1)
        compose.waitForText("Автор заблокирован.")
        assertInDays(client(3).getString("ad_banned_until"), 3)
        // A ban must leave the mute field null.
        assertTrue(client(3).isNull("ad_muted_until"))
        // Mutes the first message's author with the days value left untouched in its field, which
        // the assertion expects to be 7.
        tap("Мут", index = 0)
        compose.waitForText("Автор замьючен.")
        assertInDays(client(1).getString("ad_muted_until"), 7)

        // Deletes the third message, which leaves 2 of the 3 seed messages on the board.
        tap("Удалить", index = 2)
        compose.waitForText("Сообщение удалено.")
        assertEquals(2, BgwBoard.chat.size)
        tap("Очистить чат")
        // Clearing hides the 2 remaining messages and reports that count.
        compose.waitForText("Скрыто сообщений: 2.")
        compose.onNodeWithText("Всем привет!").assertDoesNotExist()
        // A message added straight to the board shows up only after "Обновить чат".
        synchronized(BgwBoard) { BgwBoard.chat += JSONObject().put("id", BgwBoard.nextId()).put("author_id", 2).put("body", "Новое сообщение") }
        tap("Обновить чат")
        compose.waitForText("Новое сообщение")
    }

    @Test
    fun commentsAreRefreshedAndDeleted() = openWorkbench {
        tap("Комментарии")
        compose.waitForText("Срочно звоните мне!!!")
        // Both seed comments are on this post, so its title appears twice in the list.
        compose.onAllNodesWithText("Продам Хендай Солярис").assertCountEquals(2)
        // The second comment's delete button, the one under "Срочно звоните мне!!!".
        tap("Удалить", index = 1)
        compose.waitForText("Комментарий удалён.")
        compose.onNodeWithText("Срочно звоните мне!!!").assertDoesNotExist()
        synchronized(BgwBoard) {
            // Copies the first comment so the new one carries the same post and author fields,
            // with only the id and body changed.
            BgwBoard.comments += JSONObject(BgwBoard.comments[0].toString()).put("id", BgwBoard.nextId()).put("body", "Есть ли торг?")
        }
        tap("Обновить комментарии")
        compose.waitForText("Есть ли торг?")
        compose.onNodeWithText("Комментарии обновлены.").assertExists()
    }

    @Test
    fun categoriesAreCreatedReorderedSwitchedAndDeletedOrArchived() = openWorkbench {
        tap("Категории")
        compose.waitForText("Жильё")
        // A lambda so each call recounts the category-create requests the server has recorded.
        val creates = { server.calls.count { it.method == "POST" && it.path == "/api/v1/bgw/categories" } }
        val before = creates()
        // A blank name must be rejected locally: a status message appears and no create request is
        // sent.
        type("Новая категория", "   ")
        tap("Создать")
        compose.waitForText("Введите категорию.")
        assertEquals(before, creates())
        type("Новая категория", "Электроника")
        tap("Создать")
        compose.waitForText("Категория создана.")

        // Reads names in the board's own sort order, which reordering changes.
        val order = { BgwBoard.sortedCategories().let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("name") } } }
        // The four seed categories, followed by the new one appended last.
        assertEquals(listOf("Разное", "Авто", "Работа", "Жильё", "Электроника"), order())
        // Each move is waited for on the server and then in the list, so the next tap hits the moved rows.
        tap("↑", index = 2)
        // With one "↑" per row, index 2 is Работа, which moves above Авто.
        listOf("Разное", "Работа", "Авто", "Жильё", "Электроника").let { moved -> waitFor { order() == moved && shownInOrder(moved) } }
        // "↓" on the first row moves Разное below Работа.
        tap("↓", index = 0)
        listOf("Работа", "Разное", "Авто", "Жильё", "Электроника").let { moved -> waitFor { order() == moved && shownInOrder(moved) } }
        // Работа is now the first row, so its Off switch deactivates it.
        tap("Off", index = 0)
        waitFor { !BgwBoard.categories.first { it.getString("name") == "Работа" }.getBoolean("is_active") }
        compose.waitForText("order 1 · inactive")

        // "×" is only on the non-default rows: Работа, Авто, Жильё, Электроника.
        compose.onAllNodesWithText("×").assertCountEquals(4)
        // Index 3 among the four "×" buttons is Электроника; it is removed from the board.
        tap("×", index = 3)
        compose.waitForText("Категория удалена.")
        assertTrue(BgwBoard.categories.none { it.getString("name") == "Электроника" })
        // Index 1 is Авто; the server archives it instead of deleting it, and the workbench stops
        // listing it.
        tap("×", index = 1)
        compose.waitForText("Категория скрыта.")
        assertTrue(BgwBoard.categories.first { it.getString("name") == "Авто" }.getBoolean("is_archived"))
        compose.onNodeWithText("Авто").assertDoesNotExist()
    }

    @Test
    fun clientsAreSearchedSelectedAndTheirAdProfileSaved() = openWorkbench {
        // Gives Ли Анна a ban up front, so "Снять бан" later has something to lift.
        synchronized(BgwBoard) { client(2).put("ad_banned_until", "2027-01-01T00:00:00Z") }
        tap("Клиенты")
        type("Поиск клиентов", "Ли")
        tap("Найти")
        compose.waitForText("Клиенты обновлены.")
        // The query "Ли" must drop Ким Мин Су from the list.
        compose.onNodeWithText("Ким Мин Су").assertDoesNotExist()
        tap("Ли Анна")
        compose.waitForText("Профиль: Ли Анна")
        type("Имя в объявлениях", "Анна Авто")
        type("Доверие, %", "80")
        // The first toggle on the profile form is the verified flag, checked on the board
        // afterward.
        compose.onAllNodes(isToggleable())[0].performClick()
        tapInList("Сохранить")
        compose.waitForText("Профиль сохранен.")
        assertEquals("Анна Авто", client(2).getString("ad_display_name"))
        assertEquals(80, client(2).getInt("ad_trust_percent"))
        assertTrue(client(2).getBoolean("ad_verified"))
        // The profile header follows the new display name once it is saved.
        compose.onNodeWithText("Профиль: Анна Авто").assertExists()
        tapInList("Снять бан")
        compose.waitForText("Бан снят.")
        assertTrue(client(2).isNull("ad_banned_until"))
    }
}
