/*
 * Tests the VPN admin module under brand "clientsvpn" against VpnApiData, which holds the API's
 * clients, profiles, nodes and a global access flag. setUp makes sure TestServer.server exists and
 * resets the data. signedIn() puts a token mapped to the admin into TestServer and into the
 * module's prefs, as the hub's login does, so open() lands straight on the workbench. The helpers
 * that seed clients and profiles take data's lock, and so do waitFor and the tests' own mutations,
 * because the app's requests work on the same collections while a test runs. Tests cover code
 * login, hub entry, reload and search, client and profile create/edit/delete, bulk delete, row
 * text, config download and the global switch.
 */
package com.taldemex.cabinet

import android.app.DownloadManager
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.taldemex.cabinet.stubs.VpnApiData
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w600dp-h6000dp")
class NativeVpnAdminAppTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * VpnApiData is shared across tests; reset() in setUp is what isolates them.
     */
    private val data = VpnApiData
    private val admin = JSONObject().put("id", 7).put("full_name", "Админ VPN")
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val prefs get() = context.getSharedPreferences("native_clients_vpn", Context.MODE_PRIVATE)

    private var app: ActivityScenario<MainActivity>? = null

    @Before fun setUp() {
        // This bare read only makes sure the server is initialised before the data is reset.
        TestServer.server
        data.reset()
    }

    @After fun tearDown() {
        closeApps()
    }

    private fun launch(brand: String) {
        app = launchApp(brand)
    }

    /** What the hub's login leaves: a token in the module's prefs. */
    private fun signedIn(): String {
        // nextId() makes each token unique, such as "tok-vpn-12"; the same counter also numbers
        // clients and profiles.
        val token = "tok-vpn-" + data.nextId()
        TestServer.server.tokens[token] = admin
        // commit() writes synchronously, so the token is in prefs before the activity starts.
        prefs.edit().putString("token", token).commit()
        return token
    }

    private fun open() {
        launch("clientsvpn")
        // "Обновлено." marks the first full load after start.
        compose.waitForText("Обновлено.")
    }

    /**
     * index picks among nodes with the same text; the default 0 picks the first.
     */
    private fun click(text: String, index: Int = 0) = compose.onAllNodesWithText(text)[index].performClick()
    private fun type(label: String, value: String) = compose.onNodeWithText(label).performTextReplacement(value)
    /**
     * The condition runs under data's lock so it reads the lists in a consistent state.
     */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(10_000) { synchronized(data) { condition() } }
    /**
     * Finds a row's checkbox through a sibling that carries the given text, such as a profile's
     * config name.
     */
    private fun checkbox(next: String) = compose.onNode(isToggleable() and hasAnySibling(hasText(next)))

    private fun client(name: String) = synchronized(data) {
        JSONObject().put("id", data.nextId()).put("full_name", name).also { data.clients += it }
    }

    private fun profile(client: JSONObject, name: String, vararg fields: Pair<String, Any>) = synchronized(data) {
        // Profiles start "active" with a generated private key; the extra pairs overwrite or add
        // fields, as with "status" to "paused".
        JSONObject().put("id", data.nextId()).put("client_id", client.optInt("id")).put("config_name", name).put("status", "active")
            .put("private_key", data.key()).apply { fields.forEach { (k, v) -> put(k, v) } }.also { data.profiles += it }
    }

    @Test fun logsInWithAnAppCodeWhenNoHubTokenIsThere() {
        launch("clientsvpn")
        type("Код приложения", "000000")
        click("Войти")
        // A wrong code shows an error that contains this text; substring matching allows the text
        // around it.
        compose.waitForText("Код не найден", substring = true)
        type("Код приложения", TestServer.server.issueLoginCode(admin))
        click("Войти")
        compose.waitForText("Обновлено.")
        compose.onNodeWithText("Админ VPN").assertExists()
        // A successful code login stores in prefs a token that TestServer knows.
        assertTrue(TestServer.server.tokens.containsKey(prefs.getString("token", "")))
    }

    @Test fun opensFromTheHubsVpnTileWithTheHubsToken() {
        launch("adminhub")
        compose.setUpPin("123456", TestServer.server.issueLoginCode(admin))
        compose.waitForText("Портал управления")
        click("VPN")
        compose.waitForText("Обновлено.")
        compose.onNodeWithText("Админ VPN").assertExists()
    }

    @Test fun reloadsTheWorkbenchTheProfilesAloneAndSearchesClients() {
        signedIn()
        val anna = client("Анна Петрова")
        client("Борис Иванов")
        open()
        compose.onNodeWithText("Анна Петрова").assertExists()
        type("Поиск клиента", "бор")
        click("Найти клиентов")
        compose.waitForText("Поиск выполнен.")
        // Searching "бор" keeps only the matching client, so the other row disappears.
        compose.onAllNodesWithText("Анна Петрова").assertCountEquals(0)
        // This profile is added after the load, so it appears only after Обновить VPN re-fetches
        // profiles.
        profile(anna, "anna-phone")
        click("Обновить VPN")
        compose.waitForText("VPN список обновлён.")
        compose.onNodeWithText("anna-phone").assertExists()
        // The flag is changed on the server, and the label shows it only after a full reload with
        // Обновить.
        synchronized(data) { data.accessEnabled = false }
        click("Обновить")
        compose.waitForText("VPN-доступ пользователям: выключен")
    }

    @Test fun createsAClientAndSelectsItThenDeletesIt() {
        signedIn()
        open()
        click("Создать клиента")
        // Pressing create with an empty form asks for a name, phone or email instead of sending a
        // request.
        compose.waitForText("Введите имя, телефон или email нового клиента.")
        type("Телефон", "+7 900 111-22-33")
        click("Создать клиента")
        compose.waitForText("Клиент создан и выбран.")
        compose.waitForText("Новый VPN для клиента: +7 900 111-22-33")
        // Clients created from the admin form are stored with registration_source "admin".
        assertEquals("admin", data.clients.single().optString("registration_source"))
        click("Удалить клиента")
        // The first click opens a confirmation, and Удалить confirms it.
        click("Удалить")
        compose.waitForText("Клиент удалён.")
        compose.waitForText("Новый VPN для клиента: не выбран")
        assertTrue(data.clients.isEmpty())
    }

    @Test fun clientPickerShowsEachClientsVpnStateAndSelects() {
        signedIn()
        val anna = client("Анна")
        val boris = client("Борис")
        client("Вера")
        profile(anna, "a1", "status" to "paused")
        profile(boris, "b1", "status" to "paused")
        profile(boris, "b2")
        open()
        // The picker shows a profile count and a state. One paused profile gives "на паузе", two
        // profiles with one active give "активен", and none gives "нет", so an active profile
        // outranks a paused one.
        compose.onNodeWithText("VPN: 1 · VPN на паузе").assertExists()
        compose.onNodeWithText("VPN: 2 · VPN активен").assertExists()
        compose.onNodeWithText("VPN: 0 · VPN нет").assertExists()
        click("Вера")
        compose.waitForText("Новый VPN для клиента: Вера")
    }

    @Test fun createsAndSavesAProfileFromTheFormWithAPreset() {
        signedIn()
        val anna = client("Анна")
        open()
        click("Анна")
        // The preset gives 5 GB of traffic, 20 Mbps with the limit on, and an expiry of today plus
        // 7 days; choosing the node sets the country to NL.
        click("Пробный 7 дней")
        type("Название конфига", "anna-laptop")
        click("nl-1 · NL")
        click("Сохранить VPN")
        compose.waitForText("VPN создан.")
        val saved = data.profiles.single()
        assertEquals(anna.optInt("id"), saved.optInt("client_id"))
        assertEquals(data.nodes.first { it.optString("name") == "nl-1" }.optInt("id"), saved.optInt("server_node_id"))
        assertEquals(listOf(5.0, 20, true, "NL", LocalDate.now().plusDays(7).toString()), listOf(saved.optDouble("traffic_limit_gb"), saved.optInt("speed_mbps"), saved.optBoolean("speed_limit_enabled"), saved.optString("country"), saved.optString("expires_at")))
        // After creation the form shows the new profile, so the second save updates it instead of
        // adding another.
        compose.waitForText("VPN #${saved.optInt("id")}")
        type("Заметки", "ноутбук")
        click("Сохранить VPN")
        compose.waitForText("VPN сохранён.")
        assertEquals("ноутбук", data.profiles.single().optString("notes"))
    }

    @Test fun pausesResumesExtendsGiftsAndDeletesAProfile() {
        signedIn()
        val anna = client("Анна")
        // The limit is 10 and 4 are used, so 6 GB remain before the gift.
        val one = profile(anna, "one", "traffic_limit_gb" to 10.0, "traffic_used_gb" to 4.0)
        profile(anna, "two")
        open()
        // "one" was added first, and the test expects the first Пауза and Возобновить buttons to
        // act on it, as the status asserts check.
        click("Пауза")
        compose.waitForText("VPN на паузе.")
        assertEquals("paused", one.optString("status"))
        click("Возобновить")
        compose.waitForText("VPN возобновлён.")
        assertEquals("active", one.optString("status"))
        click("one")
        click("+30 дней")
        compose.waitForText("Добавлено 30 дней.")
        assertEquals(LocalDate.now().plusDays(30).toString(), one.optString("expires_at"))
        type("GB в подарок", "5")
        click("Подарить")
        // After a 5 GB gift the remainder is 10 + 5 − 4 = 11 GB.
        compose.waitForText("Подарок 5 GB отправлен: Анна. Новый остаток 11 GB.")
        click("Удалить этот VPN")
        compose.waitForText("VPN удалён.")
        assertEquals(listOf("two"), data.profiles.map { it.optString("config_name") })
    }

    @Test fun deletingTheSelectedVpnsStopsAtTheFirstFailure() {
        signedIn()
        val anna = client("Анна")
        val a = profile(anna, "vpn-a")
        profile(anna, "vpn-b")
        profile(anna, "vpn-c")
        open()
        checkbox("vpn-b").performClick()
        // The count in the button follows the checked rows; Отмена closes the dialog and nothing
        // is deleted.
        click("Удалить выбранные (1)")
        click("Отмена")
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Удалить выбранные VPN (1)?").fetchSemanticsNodes().isEmpty() }
        assertEquals(3, data.profiles.size)
        click("Удалить выбранные (1)")
        click("Удалить выбранные")
        compose.waitForText("Выбранные VPN удалены.")
        assertEquals(listOf("vpn-a", "vpn-c"), data.profiles.map { it.optString("config_name") })
        checkbox("vpn-a").performClick()
        checkbox("vpn-c").performClick()
        // Removing vpn-a on the server makes its delete fail with 404; vpn-c stays, and the button
        // still counts 2 checked rows.
        synchronized(data) { data.profiles.remove(a) }
        click("Удалить выбранные (2)")
        click("Удалить выбранные")
        compose.waitForText("HTTP 404: VPN профиль не найден")
        assertEquals(listOf("vpn-c"), data.profiles.map { it.optString("config_name") })
        compose.onNodeWithText("Удалить выбранные (2)").assertExists()
    }

    @Test fun profileRowsShowNodeAndTrafficAndTheSelectedPanel() {
        signedIn()
        val anna = client("Анна")
        val node = data.nodes.first { it.optString("name") == "de-1" }
        profile(anna, "anna-tv", "server_node_id" to node.optInt("id"), "traffic_limit_gb" to 20.0, "traffic_used_gb" to 2.5, "traffic_gift_gb" to 1.0)
        open()
        compose.onNodeWithText("Узел: de-1 · DE").assertExists()
        // The shown usage is used minus gift, 2.5 − 1.0 = 1.5 of 20 GB, leaving 20 − 1.5 = 18.5
        // GB.
        compose.onNodeWithText("Трафик: 1.5 из 20 GB, осталось 18.5 GB").assertExists()
        click("anna-tv")
        compose.waitForText("Выбран VPN: anna-tv")
        compose.onNodeWithText("Клиент: Анна").assertExists()
        click("Закрыть")
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Выбран VPN: anna-tv").fetchSemanticsNodes().isEmpty() }
    }

    @Test fun downloadsAProfileConfigIntoTheAppsStorage() {
        val token = signedIn()
        val anna = client("Анна")
        val row = profile(anna, "anna-phone", "server_node_id" to data.nodes.first().optInt("id"))
        open()
        click("Скачать")
        compose.waitForText("Сохранено:", substring = true)
        val downloads = shadowOf(context.getSystemService(DownloadManager::class.java))
        // The request id is not known, so this takes the first request found among ids 0–9;
        // firstNotNullOf throws if there is none.
        val queued = shadowOf((0L..9L).firstNotNullOf { downloads.getRequest(it) })
        assertTrue(queued.uri.toString().endsWith("/vpn-api.example/api/v1/vpn/profiles/${row.optInt("id")}/download"))
        // The queued download carries the same bearer token the module holds.
        assertTrue(queued.requestHeaders.any { it.first == "Authorization" && it.second == "Bearer $token" })
        // Without the system download queue the config is fetched and written by the app itself.
        val noQueue = object : ContextWrapper(context) {
            // Returning null for DOWNLOAD_SERVICE makes downloadVpnConfigAndSave use its path
            // without the system queue.
            override fun getSystemService(name: String): Any? = if (name == Context.DOWNLOAD_SERVICE) null else super.getSystemService(name)
        }
        val message = mutableStateOf("")
        // Success is reported through message as "Сохранено: <path>", and the path is recovered by
        // removing that prefix.
        runBlocking { downloadVpnConfigAndSave(noQueue, token, row, NativeVpnApi(context), mutableStateOf(false), message) }
        val file = File(message.value.removePrefix("Сохранено: "))
        assertEquals("anna-phone.conf", file.name)
        // The file is named after config_name and holds a WireGuard-style config whose endpoint
        // comes from the profile's node.
        assertTrue(file.readText().contains("[Interface]") && file.readText().contains("Endpoint = nl-1.vpn.example:51820"))
    }

    @Test fun globalAccessSwitchTurnsVpnOffAndOnForEveryone() {
        signedIn()
        open()
        // The switch's label shows the current state, and clicking it flips the global flag on the
        // server.
        click("VPN-доступ пользователям: включён")
        compose.waitForText("VPN-доступ всем пользователям выключен.")
        assertFalse(data.accessEnabled)
        click("VPN-доступ пользователям: выключен")
        compose.waitForText("VPN-доступ пользователям разрешён.")
        assertTrue(data.accessEnabled)
    }
}
