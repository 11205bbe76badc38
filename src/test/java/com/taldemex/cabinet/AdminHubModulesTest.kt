/*
 * Drives the admin hub's module screens through MainActivity against the stub server and checks
 * both what the screen shows and what the stubs recorded (FormsHost, siteSettings, panelAppAds,
 * analyticsEvents and the server's call log). Most tests run inside hub, which launches the
 * "adminhub" brand, passes the first-start PIN setup and waits for the module grid. Each test then
 * opens tiles, types into fields and waits on texts. Form notifications are exercised both through
 * the scheduled alarm and by calling the cs* poll and acknowledge functions directly.
 */
package com.taldemex.cabinet

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.taldemex.cabinet.stubs.analyticsEvents
import com.taldemex.cabinet.stubs.panelAppAds
import com.taldemex.cabinet.stubs.FormsHost
import com.taldemex.cabinet.stubs.siteSettings
import com.taldemex.cabinet.stubs.tvShowcase
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The hub's module screens, ops panels, protection settings and new-form notifications, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w900dp-h2400dp")
class AdminHubModulesTest {
    /**
     * An empty rule starts no activity of its own; the rule finds the composition of the activity
     * that launchApp starts.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * Closes every launched activity and drops the global write observer, so nothing from this
     * test carries into the next.
     */
    @After fun tearDown() = closeApps()

    /**
     * A getter, so each use fetches the application context of the current Robolectric sandbox.
     */
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val notifications get() = context.getSystemService(NotificationManager::class.java)!!

    /**
     * Opens a module tile from the grid. The grid scrolls, so the tile is brought into view before
     * it is clicked.
     */
    private fun ComposeTestRule.openTile(title: String) {
        // onNode expects exactly one scrollable node, so this fails if the screen holds none or
        // several.
        onNode(hasScrollToNodeAction()).performScrollToNode(hasText(title))
        onNodeWithText(title).performClick()
        // Waiting for the back link means the module screen has replaced the grid.
        waitForText("← Модули")
    }

    /** The node, scrolled into view when it sits in a scrolling column. */
    private fun ComposeTestRule.node(text: String) = onNodeWithText(text).apply { runCatching { performScrollTo() } }

    private fun ComposeTestRule.click(text: String) = node(text).performClick()

    /**
     * Clearing first makes the value replace whatever the field held; type(label, "") just empties
     * a filter.
     */
    private fun ComposeTestRule.type(label: String, value: String) {
        node(label).performTextClearance()
        // The field is found again by its label, already scrolled into view by node.
        onNodeWithText(label).performTextInput(value)
    }

    /**
     * use closes the scenario when block ends, even if it throws.
     */
    private fun hub(block: () -> Unit) = launchApp("adminhub").use {
        compose.setUpPin("123456")
        compose.waitForText("Портал управления")
        block()
    }

    /**
     * The newest recorded call to path. It throws if the app never called that path.
     */
    private fun lastCall(path: String) = TestServer.server.calls.last { it.path == path }

    /** A form as a client sends it (status "new" unless given); [id] 0 = the forms host numbers it. */
    private fun form(name: String, code: String, type: String, title: String, segment: String, status: String = "new", id: Int = 0): Int {
        // Builds the JSON fields that the forms host keeps for a request.
        val fields = JSONObject().put("client_name", name).put("client_code", code).put("service_type", type).put("title", title).put("segment_code", segment).put("status", status)
        // The app reads FormsHost on its own threads, so every change to it is made under the same
        // lock.
        return synchronized(FormsHost) {
            // With id 0, addRequest numbers the form and the returned object gives the id.
            // Otherwise the id is written into the fields, which are appended as they are.
            if (id == 0) FormsHost.addRequest(fields).optInt("id") else id.also { FormsHost.requests += fields.put("id", id) }
        }
    }

    @Test
    fun domainsInventorySearchAndBonusCodes() = hub {
        // The first search filters the loaded domain list, so exactly one domain remains and the
        // other host's names are absent.
        compose.openTile("Домены")
        compose.type("Поиск по доменам", "tv")
        compose.click("Показать домены")
        compose.waitForText("Доменов: 1")
        compose.waitForText("domain: rodnoe-tv.online", substring = true)
        assertTrue(compose.onAllNodesWithText("gks-clients.ru", substring = true).fetchSemanticsNodes().isEmpty())
        compose.type("Имя домена", "gks-clients")
        compose.type("Бонус-код", "START10")
        compose.click("Показать наценку")
        compose.click("Искать домен")
        // The availability search lists several zones for one name: here .ru is taken with a price
        // and .com is free.
        compose.waitForText("domain: gks-clients.ru · available: false · price: 313", substring = true)
        compose.waitForText("domain: gks-clients.com · available: true", substring = true)
        compose.waitForText("applied: true", substring = true)
        val search = lastCall("/api/v1/domain-admin/search").query
        // The test sets only q, bonus_code and, through the click at 321, show_markup. The other
        // values are what the screen sends untouched.
        assertEquals(listOf("gks-clients", "1", "false", "START10", "true", "card", "14"), listOf("q", "term_years", "contact_privacy", "bonus_code", "show_markup", "payment_method", "limit").map { search[it] })
        compose.click("Бонус-коды")
        compose.waitForText("code: OLD50 · discount_percent: 50 · active: false", substring = true)
    }

    @Test
    fun siteSettingsSaveShowsOnNextLoad() = hub {
        compose.openTile("Сайт")
        compose.waitForText("site_title")
        compose.type("site_title", "Портал GKS")
        compose.click("maintenance_mode")
        compose.click("Сохранить")
        compose.waitForText("Настройки сохранены.")
        // The stub's stored settings are checked directly, not only the confirmation text.
        assertEquals("Портал GKS", siteSettings.getString("site_title"))
        assertEquals(true, siteSettings.get("maintenance_mode"))
        compose.click("← Модули")
        // Reopening the tile loads the settings again, and the saved title must show.
        compose.openTile("Сайт")
        compose.waitForText("Портал GKS")
    }

    @Test
    fun appAdsLoadByPlacementAndSave() = hub {
        compose.openTile("Реклама /1/appad")
        // The tile opens on its default placement, whose ad title shows first.
        compose.waitForText("Домашний интернет")
        compose.type("Место показа (placement)", "tv_banner")
        compose.click("Открыть место показа")
        compose.waitForText("Реклама: tv_banner")
        // Waiting for the default ad to vanish makes sure the new placement's data has replaced it
        // before the title is edited.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Домашний интернет").fetchSemanticsNodes().isEmpty() }
        assertEquals("tv_banner", lastCall("/api/v1/app-ads").query["placement"])
        compose.type("title", "Кино недели")
        compose.click("Сохранить")
        compose.waitForText("Реклама сохранена.")
        assertEquals("Кино недели", panelAppAds.getValue("tv_banner").getString("title"))
        // Saving one placement must leave the other placement's ad as it was.
        assertEquals("Домашний интернет", panelAppAds.getValue("appad").getString("title"))
        compose.click("Обновить")
        compose.waitForText("Загружено.")
        compose.onNodeWithText("Кино недели").assertExists()
    }

    @Test
    fun tvShowcaseIsReadWithoutTheToken() = hub {
        // The channel is added to the stub before the tile opens, so the screen can only show it
        // by reading the server.
        tvShowcase.getJSONArray("channels").put(JSONObject().put("number", 7).put("name", "Детский"))
        compose.openTile("Родное TV")
        compose.waitForText("number: 7 · name: Детский", substring = true)
        // The showcase is requested without an authorization header.
        assertNull(lastCall("/api/v1/public/tv-showcase").headers["authorization"])
    }

    @Test
    fun serviceRequestsFilterByQueryStatusAndType() = hub {
        // One finished internet form with a name and one new TV form without a name, whose row
        // shows its client code instead.
        val done = form("Зоя Ковалёва", "GKS-7731", "internet_service", "Подключение интернета", "home", status = "done")
        val fresh = form("", "GKS-7732", "tv_service", "Настройка ТВ", "office")
        compose.openTile("Интернет и ТВ")
        compose.waitForText("#$done · Зоя Ковалёва · done")
        // The screen's starting filters list the finished form and leave the new one out.
        assertTrue(compose.onAllNodesWithText("#$fresh ·", substring = true).fetchSemanticsNodes().isEmpty())
        compose.type("Тип услуги", "")
        compose.type("Статус", "new")
        compose.click("Найти")
        // With the type filter emptied and status "new", only the new form is listed.
        compose.waitForText("#$fresh · GKS-7732 · new")
        assertTrue(compose.onAllNodesWithText("#$done ·", substring = true).fetchSemanticsNodes().isEmpty())
        compose.type("Статус", "")
        // A lower-case query still finds the capitalised name, and the count confirms that only
        // that one form matches.
        compose.type("Поиск", "зоя")
        compose.click("Найти")
        compose.waitForText("Заявок: 1")
        compose.onNodeWithText("#$done · Зоя Ковалёва · done").assertExists()
    }

    @Test
    fun statisticsByPeriodAndHost() = hub {
        val day = 86_400_000L
        // Three events for one host, now, 3 days ago and 30 days ago, so each period button keeps
        // a known subset.
        listOf(0L, 3 * day, 30 * day).forEach { ago ->
            analyticsEvents += JSONObject().put("host", "clients.example").put("path", "/promo").put("visitor_id", "v$ago").put("received_at", System.currentTimeMillis() - ago)
        }
        compose.openTile("Статистика")
        compose.waitForText("События:", substring = true)
        compose.click("clients.example")
        // After the host is chosen, the starting period counts only the event from now.
        compose.waitForText("События: 1")
        compose.click("7 дней")
        compose.waitForText("События: 2")
        // Seven days counting today start six days back, so date_from is hubDateDaysAgo(6). Events
        // from 0 and 3 days ago fall inside it, which gives 2.
        assertEquals(HubSession(context).hubDateDaysAgo(6), lastCall("/api/v1/site-analytics/summary").query["date_from"])
        compose.click("Всё время")
        compose.waitForText("События: 3")
        // All time takes in all three events, which the per-path line adds up as 3 for /promo.
        compose.onNodeWithText("/promo — 3").assertExists()
    }

    @Test
    fun opsPanelReadsTheEndpointsTheCodeNames() = hub {
        compose.openTile("Портал управления")
        // The ops panel shows raw JSON, and site settings are among what it reads.
        compose.waitForText("\"site_title\"", substring = true)
        compose.click("Новые заявки")
        compose.waitForText("\"status\": \"new\"", substring = true)
        // The new-forms button asks the requests endpoint for status new.
        assertEquals("new", lastCall("/api/v1/service-requests").query["status"])
    }

    @Test
    fun protectionSettingsChangeThePinOrResetIt() {
        launchApp("adminhub").use {
            compose.setUpPin("123456")
            compose.waitForText("Портал управления")
            compose.click("Защита")
            compose.waitForText("Сбросить локальную защиту")
            compose.type("Новый PIN 6 цифр", "777777")
            compose.type("Повтор PIN", "777777")
            compose.type("Код входа из панели", "000000")
            compose.click("Сохранить защиту")
            // A rejected panel code refuses the save, and the old PIN still verifies.
            compose.waitForText("Введите действующий код входа из панели.")
            assertTrue(AdminLocalSecurity(context).verifyPin("123456"))
            compose.type("Код входа из панели", TestServer.server.issueLoginCode(JSONObject().put("name", "Оператор Анна")))
            compose.click("Сохранить защиту")
            // A valid code saves the PIN, and the protection screen closes.
            compose.waitUntil(5_000) { compose.onAllNodesWithText("Сбросить локальную защиту").fetchSemanticsNodes().isEmpty() }
        }
        launchApp("adminhub").use {
            compose.waitForText("Приложение заблокировано")
            compose.onNodeWithText("PIN").performTextInput("777777")
            compose.onNodeWithText("Разблокировать").performClick()
            // The new PIN unlocks the app, which shows the grid's new-forms count.
            compose.waitForText("Новые формы:", substring = true)
            compose.click("Защита")
            compose.click("Сбросить локальную защиту")
            compose.waitForText("Введите действующий код входа из панели.")
            // Resetting without a valid code keeps the protection configured.
            assertTrue(AdminLocalSecurity(context).configured)
            compose.type("Код входа из панели", TestServer.server.issueLoginCode(JSONObject().put("name", "Оператор Анна")))
            compose.click("Сбросить локальную защиту")
            compose.waitForText("Задайте PIN из 6 цифр.")
            // After the reset the app asks for a new PIN, and the store reports no protection.
            assertFalse(AdminLocalSecurity(context).configured)
        }
    }

    @Test
    fun newFormIsNotifiedCountedAndOpensTheForms() {
        // A form that exists before the first poll, which must not be notified.
        form("Анна Смирнова", "GKS-2000", "tv_service", "ТВ", "home")
        var id = 0
        // The use block returns the notification's saved intent, so the second launch can open the
        // app as a tap would.
        val tap = launchApp("adminhub").use {
            compose.setUpPin("123456")
            compose.waitForText("Портал управления")
            val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
            // PIN setup schedules exactly one alarm, and its PendingIntent drives each poll below.
            val poll = alarms.scheduledAlarms.single().operation!!
            // The poll's intent must resolve to exactly one broadcast receiver.
            assertEquals(1, context.packageManager.queryBroadcastReceivers(shadowOf(poll).savedIntent, 0).size)
            val prefs = context.getSharedPreferences("native_admin_form_notifications", Context.MODE_PRIVATE)
            poll.send()
            // Idling the main looper delivers the broadcast that send queued.
            shadowOf(Looper.getMainLooper()).idle()
            compose.waitUntil(10_000) { prefs.getBoolean("initialized", false) }
            // The first poll only marks what exists as seen, so nothing is posted for the earlier
            // form.
            assertTrue(notifications.activeNotifications.isEmpty())
            id = form("Олег Петров", "GKS-2001", "internet_service", "Подключение", "home")
            poll.send()
            shadowOf(Looper.getMainLooper()).idle()
            compose.waitUntil(10_000) { notifications.activeNotifications.isNotEmpty() }
            val posted = notifications.activeNotifications.single().notification
            assertEquals("Новая форма #$id", posted.extras.getString(Notification.EXTRA_TITLE))
            // The text joins the client name, the segment and the module title of the service
            // type.
            assertEquals("Олег Петров · home · Интернет и ТВ", posted.extras.getString(Notification.EXTRA_TEXT))
            compose.openTile("Портал управления")
            compose.click("← Модули")
            // Leaving a module refreshes the grid's count, which must match what the server now
            // lists.
            compose.waitForText("Новые формы: ${csFetchCurrentServiceRequests(context).size}")
            shadowOf(posted.contentIntent).savedIntent
        }
        ActivityScenario.launch<MainActivity>(tap).use {
            compose.waitForText("Приложение заблокировано")
            compose.onNodeWithText("PIN").performTextInput("123456")
            compose.onNodeWithText("Разблокировать").performClick()
            // The tapped notification opens the forms module directly after unlocking, instead of
            // the grid.
            compose.waitForText("← Модули")
            compose.waitForText(HubModule.Services.title)
            assertTrue(notifications.activeNotifications.isEmpty())
            // Opening the forms acknowledges the form: its notification is gone and the form no
            // longer counts as unread.
            assertEquals(0, csUnreadServiceRequestNotifications(context, listOf(JSONObject().put("id", id))))
        }
    }

    /** The notifier's rules: the first poll is a baseline, at most the 5 newest are posted once each, vanished ones are cancelled. */
    @Test
    fun pollBaselineDedupeAndCancel() {
        // The host's forms are set aside and cleared, so that only the ids 1 to 10 made here
        // exist. The finally block puts them back.
        val saved = synchronized(FormsHost) { FormsHost.requests.toList().also { FormsHost.requests.clear() } }
        try {
            (1..3).forEach { form("Клиент $it", "C$it", "tv_service", "ТВ", "home", id = it) }
            // Polls are called directly, so a token is registered with the stub and stored where
            // the poll reads it, without any login screen.
            TestServer.server.tokens["tok-rules"] = JSONObject()
            context.getSharedPreferences("native_clients_services", Context.MODE_PRIVATE).edit().putString("token", "tok-rules").commit()
            val prefs = context.getSharedPreferences("native_admin_form_notifications", Context.MODE_PRIVATE)
            // Notification ids are 740_000 plus the form id; form 10 posts as 740_010.
            fun postedIds() = notifications.activeNotifications.map { it.id - 740_000 }.sorted()

            csPollServiceRequestNotifications(context)
            assertEquals(emptyList<Int>(), postedIds())
            // The baseline poll posts nothing and records the highest id it saw, 3.
            assertEquals(3, prefs.getInt("last_seen_id", 0))

            (4..10).forEach { form("", "C$it", "", "Заявка $it", "", id = it) }
            csPollServiceRequestNotifications(context)
            // Seven new forms (4 to 10) arrive at once, and only the five newest, 6 to 10, are
            // posted.
            assertEquals((6..10).toList(), postedIds())
            // With name, type and segment empty, the text is the client code, the word "форма" and
            // the title.
            assertEquals("C10 · форма · Заявка 10", notifications.activeNotifications.first { it.id == 740_010 }.notification.extras.getString(Notification.EXTRA_TEXT))
            notifications.cancel(740_006)
            csPollServiceRequestNotifications(context)
            // A notification the user dismissed is not posted again by the next poll.
            assertEquals((7..10).toList(), postedIds())

            synchronized(FormsHost) { FormsHost.requests.removeIf { it.optInt("id") >= 9 } }
            csPollServiceRequestNotifications(context)
            // Forms 9 and 10 left the server, so their notifications are cancelled.
            assertEquals(listOf(7, 8), postedIds())
            // A poll that fails (here the server refuses the token) leaves the posted ones as they are.
            context.getSharedPreferences("native_clients_services", Context.MODE_PRIVATE).edit().putString("token", "tok-refused").commit()
            csPollServiceRequestNotifications(context)
            assertEquals(listOf(7, 8), postedIds())
            val rows = (1..10).map { JSONObject().put("id", it) }
            assertEquals(8, csUnreadServiceRequestNotifications(context, rows))
            // Acknowledging rows 1 to 7 cancels notification 7 and leaves one row unread.
            csAcknowledgeServiceRequestNotifications(context, rows.take(7))
            assertEquals(listOf(8), postedIds())
            assertEquals(1, csUnreadServiceRequestNotifications(context, rows))
        } finally {
            synchronized(FormsHost) { FormsHost.requests.clear(); FormsHost.requests.addAll(saved) }
        }
    }
}
