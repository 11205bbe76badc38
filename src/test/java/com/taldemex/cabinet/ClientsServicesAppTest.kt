/*
 * Exercises the clients-and-services admin screen end to end against TestServer and FormsHost, and
 * also calls the reminder and save helpers it uses directly. The UI tests seed FormsHost with
 * requests or clients, then sign in. Sign-in happens by storing a server token in
 * native_clients_services, by entering a login code, or through the admin hub. After launch, open
 * waits for the refresh message before any click. Results are checked in FormsHost's stored rows,
 * in the native_admin_form_notifications preferences, which hold posted, acknowledged and
 * last-seen request ids, and in the alarms scheduled on the AlarmManager shadow.
 */
package com.taldemex.cabinet

import android.app.AlarmManager
import android.content.Context
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.taldemex.cabinet.stubs.FormsHost
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The clients-and-services admin as MainActivity starts it (brand "clientsservices"). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w900dp-h2400dp")
class ClientsServicesAppTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each test reads TestServer.server when it runs rather than when the class is
     * built.
     */
    private val server get() = TestServer.server
    private val notes get() = context.getSharedPreferences("native_admin_form_notifications", Context.MODE_PRIVATE)

    /**
     * Runs before every test, so rows that FormsHost holds from an earlier test do not show up in
     * this one.
     */
    @Before fun clean() {
        server
        FormsHost.clear()
    }

    /**
     * nanoTime keeps tokens distinct between tests. With the token registered on the server and
     * stored under "token", open() goes straight to the request list without the login-code
     * screen.
     */
    private fun signIn(): String {
        val token = "tok-cs-" + System.nanoTime()
        server.tokens[token] = JSONObject().put("username", "operator").put("full_name", "Оператор Смена")
        context.getSharedPreferences("native_clients_services", Context.MODE_PRIVATE).edit().putString("token", token).commit()
        return token
    }

    /**
     * Every request gets segment m1 and, by default, status new. The row returned by addRequest is
     * what the tests use for ids.
     */
    private fun request(type: String, client: String, status: String = "new", extra: JSONObject = JSONObject()) =
        FormsHost.addRequest(extra.put("service_type", type).put("client_name", client).put("status", status).put("segment_code", "m1"))

    /**
     * With last=true the final matching node is clicked, for texts that appear more than once,
     * such as a confirm button that repeats a label. The index comes from fetchSemanticsNodes, so
     * at least one node must match.
     */
    private fun click(text: String, last: Boolean = false) = compose.onAllNodesWithText(text).let { nodes ->
        val node = nodes[if (last) nodes.fetchSemanticsNodes().size - 1 else 0]
        runCatching { node.performScrollTo() }
        node.performClick()
    }
    /**
     * The text is replaced, not appended, so typing twice into one field leaves only the second
     * value.
     */
    private fun type(label: String, text: String) = compose.onNodeWithText(label).performScrollTo().performTextReplacement(text)
    private var scenario: ActivityScenario<MainActivity>? = null
    @After fun close() = closeApps()
    private fun start() { scenario = launchApp("clientsservices") }
    private fun open() = start().also { compose.waitForText("Обновлено.") }

    @Test fun logsInWithAnAppCodeAfterAUsedOneIsRefused() {
        request("internet_service", "Ирина Петрова")
        // The login code is issued and then removed from loginCodes at once, so the app is given a
        // code that the server no longer knows.
        val used = server.issueLoginCode(JSONObject().put("username", "operator")).also { server.loginCodes.remove(it) }
        start()
        compose.onNodeWithText("Код входа").performTextInput(used)
        click("Войти")
        compose.waitForText("Код не найден", substring = true)
        val prefs = context.getSharedPreferences("native_clients_services", Context.MODE_PRIVATE)
        // A refused code stores no token.
        assertNull(prefs.getString("token", null))
        compose.onNodeWithText("Код входа").performTextReplacement(server.issueLoginCode(JSONObject().put("username", "operator")))
        click("Войти")
        compose.waitForText("Обновлено.")
        compose.waitForText("Ирина Петрова")
        // The token the app saved after the valid code is one that the server has registered.
        assertTrue(server.tokens.containsKey(prefs.getString("token", null)))
    }

    @Test fun hubServicesTileOpensTheWorkbenchWithTheHubLogin() {
        request("repair", "Олег Смирнов")
        // No signIn here: the hub is set up with a PIN and a login code, and its Services tile
        // reuses that login.
        scenario = launchApp("adminhub")
        compose.setUpPin("123456", server.issueLoginCode(JSONObject().put("name", "Оператор")))
        click(HubModule.Services.title.also { compose.waitForText(it) })
        compose.waitForText("Обновлено.")
        compose.waitForText("Олег Смирнов")
    }

    @Test fun refreshListsRequestsFiltersThemAndSeedsTheNotificationBaseline() {
        signIn()
        request("internet_service", "Ирина Петрова")
        val last = request("repair", "Олег Смирнов")
        request("repair", "Анна Done", status = "done")
        open()
        compose.waitForText("Анна Done")
        // The first refresh marks notifications as initialized and records a baseline. The
        // expected last_seen_id is one past the id of the "Олег Смирнов" request.
        assertTrue(notes.getBoolean("initialized", false))
        assertEquals(last.optInt("id") + 1, notes.getInt("last_seen_id", 0))
        // The "Готово" filter shows only done requests, so the new "Ирина Петрова" request
        // disappears from the list.
        click("Готово")
        compose.waitForText("Заявки обновлены.")
        assertEquals(0, compose.onAllNodesWithText("Ирина Петрова").fetchSemanticsNodes().size)
        click("Все")
        compose.waitForText("Ирина Петрова")
        // The lowercase query "олег" finds "Олег Смирнов", and the list refreshes without the done
        // request.
        type("Поиск заявок", "олег")
        click("Найти заявки")
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Анна Done").fetchSemanticsNodes().isEmpty() }
        compose.waitForText("Олег Смирнов")
    }

    @Test fun savesARequestSchedulesItsReminderAndDismissesItsNotification() {
        signIn()
        val row = request("internet_service", "Ирина Петрова")
        val id = row.optInt("id")
        // Marks this request's notification as already posted, so the test can check that saving
        // removes it.
        notes.edit().putStringSet("posted_request_ids", setOf("$id")).commit()
        open()
        click("Ирина Петрова")
        click("В работе", last = true)
        type("Заметка оператора", "Перезвонить вечером")
        type("Напоминание (ГГГГ-ММ-ДД или ГГГГ-ММ-ДД ЧЧ:ММ)", "2099-05-04 18:30")
        click("Сохранить")
        compose.waitForText("Заявка сохранена.")
        val saved = FormsHost.requests.single()
        assertEquals("in_progress", saved.getString("status"))
        assertEquals("Перезвонить вечером", saved.getString("operator_note"))
        assertEquals("2099-05-04 18:30", saved.getString("reminder_date"))
        // Saving the request moves its id from posted to acknowledged.
        assertTrue(notes.getStringSet("acknowledged_request_ids", emptySet())!!.contains("$id"))
        assertFalse(notes.getStringSet("posted_request_ids", emptySet())!!.contains("$id"))
        val alarms = shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms
        // Exactly one alarm is scheduled, at the time csReminderTime derives from the saved
        // reminder text.
        assertEquals(listOf(csReminderTime("2099-05-04 18:30")), alarms.map { it.triggerAtTime })
    }

    @Test fun repliesToARequestAndDeletesItAfterConfirming() {
        signIn()
        request("repair", "Олег Смирнов")
        open()
        click("Олег Смирнов")
        type("Ответ клиенту", "Мастер приедет завтра")
        click("Ответить")
        compose.waitForText("Ответ добавлен.")
        compose.waitForText("Ответ: Мастер приедет завтра")
        assertEquals("Мастер приедет завтра", FormsHost.requests.single().getJSONArray("messages").getJSONObject(0).getString("message"))
        click("Удалить заявку")
        // Deleting asks for confirmation first. The last "Удалить" node is the confirm button, not
        // the label it repeats.
        compose.waitForText("Удалить заявку #", substring = true)
        click("Удалить", last = true)
        compose.waitForText("Заявка удалена.")
        compose.waitForText("Заявок нет.")
        assertTrue(FormsHost.requests.isEmpty())
    }

    @Test fun createsUpdatesAndDeletesAClientServiceAndResetsLoginAttempts() {
        signIn()
        // A first client is added so that the one selected by name is not simply the first in the
        // list.
        FormsHost.addClient(JSONObject().put("full_name", "Первый Клиент"))
        val client = FormsHost.addClient(JSONObject().put("full_name", "Ирина Петрова").put("failed_login_attempts", 3))
        open()
        click("Ирина Петрова")
        // Opening a client loads its services.
        compose.waitForText("Услуги обновлены.")
        type("Название", "Интернет 100")
        type("Цена в месяц", "900")
        click("Сохранить услугу")
        compose.waitForText("Услуга сохранена.")
        val service = FormsHost.services.single()
        assertEquals(client.optInt("id"), service.optInt("client_id"))
        // The price is stored as the string "900", not as a number.
        assertEquals("900", service.getString("monthly_price"))
        click("Интернет 100")
        type("Цена в месяц", "750")
        click("Сохранить услугу")
        // The first save's message is still on screen: wait for the server's copy instead.
        compose.waitUntil(30_000) { FormsHost.services.single().getString("monthly_price") == "750" }
        click("Интернет 100")
        click("Удалить услугу")
        compose.waitForText("Услуга удалена.")
        assertTrue(FormsHost.services.isEmpty())
        click("Сбросить попытки входа")
        // Resetting reports how many failed attempts it cleared, here the 3 the client was created
        // with.
        compose.waitForText("Попытки входа сброшены. Очищено: 3.")
        // client is the row object FormsHost returned, so the reset is read directly from it.
        assertEquals(0, client.optInt("failed_login_attempts"))
        compose.waitUntil(30_000) { compose.onAllNodesWithText("Неудачных попыток входа: 3").fetchSemanticsNodes().isEmpty() }
    }

    @Test fun showsAndSavesTheA4PagesOfARequestForm() {
        signIn()
        // The form-feed character splits the document text into two A4 pages.
        val document = JSONObject().put("format", "A4").put("document_text", "Заявление\nстр. 1\u000CПодпись клиента")
        request("internet_service", "Ирина Петрова", extra = JSONObject().put("payload_text", JSONObject().put("document", document).toString()))
        open()
        click("Ирина Петрова")
        click("Документ")
        compose.waitForText("Лист A4 2 из 2")
        click("Сохранить страницы")
        compose.waitForText("Страницы сохранены:", substring = true)
        // Pages are saved as PNGs under "documents" in the external files dir, or in filesDir when
        // the external dir is null.
        val dir = File(context.getExternalFilesDir(null) ?: context.filesDir, "documents")
        assertEquals(2, dir.listFiles()!!.count { it.name.endsWith(".png") })
    }

    @Test fun reminderRules() {
        val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
        // One week in milliseconds: 7 × 24 × 3,600,000 = 604,800,000.
        val week = 7 * 24 * 3600_000L
        // A weekly reminder whose date is in the past is moved to a future time that is a whole
        // number of weeks after that date, and repeats every week.
        csScheduleRequestReminder(context, JSONObject().put("id", 7).put("status", "new").put("reminder_date", "2020-01-06").put("reminder_weekly", true))
        val weekly = alarms.scheduledAlarms.single()
        assertEquals(week, weekly.interval)
        assertTrue(weekly.triggerAtTime > System.currentTimeMillis())
        assertEquals(0L, (weekly.triggerAtTime - csReminderTime("2020-01-06")!!) % week)
        // A done status with a future date leaves no alarm, and it also removes the weekly alarm
        // for id 7. A past date without weekly schedules nothing, and so does unreadable text such
        // as "завтра".
        csScheduleRequestReminder(context, JSONObject().put("id", 7).put("status", "done").put("reminder_date", "2099-01-06"))
        csScheduleRequestReminder(context, JSONObject().put("id", 8).put("status", "new").put("reminder_date", "2020-01-06"))
        csScheduleRequestReminder(context, JSONObject().put("id", 9).put("status", "new").put("reminder_date", "завтра"))
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test fun saveReplacesOnlyTheSavedRowAndKeepsTheNotificationWhileNew() = runBlocking {
        val token = signIn()
        val first = request("repair", "Олег Смирнов")
        // other is a copy made through toString, so assertSame can show that saving left that list
        // entry untouched.
        val other = JSONObject(request("repair", "Анна").toString())
        val id = first.optInt("id")
        notes.edit().putStringSet("posted_request_ids", setOf("$id")).commit()
        val requests = mutableStateOf(listOf(JSONObject(first.toString()), other))
        val status = mutableStateOf("new")
        val message = mutableStateOf("")
        // Each call saves request id with note "заметка" and the current status, writing the
        // result into requests and message.
        suspend fun save() = saveServiceRequestAction(
            CsApi(context), token, id, context, {}, mutableStateOf(false), status, mutableStateOf("заметка"), mutableStateOf(""), mutableStateOf(false),
            requests, mutableIntStateOf(id), mutableStateOf(""), mutableIntStateOf(0), message,
        )
        save()
        assertEquals("Заявка сохранена.", message.value)
        // Only the row with the saved id is replaced, and it now holds the operator note.
        assertEquals("заметка", requests.value[0].getString("operator_note"))
        assertSame(other, requests.value[1])
        // While the status stays new, the posted notification id is kept. Saving as done removes
        // it.
        assertTrue(notes.getStringSet("posted_request_ids", emptySet())!!.contains("$id"))
        status.value = "done"
        save()
        assertFalse(notes.getStringSet("posted_request_ids", emptySet())!!.contains("$id"))
    }
}
