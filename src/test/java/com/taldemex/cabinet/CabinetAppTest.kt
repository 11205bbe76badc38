/*
 * Robolectric UI tests for the cabinet app, run against the shared test server and the stub lists
 * it reads and writes. The tests seed those lists and then assert on the very JSON objects the
 * server changes. CabinetAppTest covers password sign-in, registration, the home feed, profile,
 * account, finance and session expiry. Most of its tests start already signed in through a token
 * placed on the server and in preferences. Each test creates its own account with a random login,
 * so no two tests share one. CabinetEntryTest covers entry paths: social sign-in returning through
 * an app link, and the branded app's PIN lock.
 */
package com.taldemex.cabinet

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import java.net.URL
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.taldemex.cabinet.stubs.appAds
import com.taldemex.cabinet.stubs.cabinetAccount
import com.taldemex.cabinet.stubs.cabinetAccounts
import com.taldemex.cabinet.stubs.cabinetPublications
import com.taldemex.cabinet.stubs.cabinetServiceRequests
import java.util.UUID
import org.json.JSONArray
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

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w900dp-h1800dp")
class CabinetAppTest {
    @get:Rule val compose = createEmptyComposeRule()
    @After fun tearDown() = closeApps()

    /**
     * A getter so each use reads the shared server at that moment.
     */
    private val server get() = TestServer.server
    private val prefs get() = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences(CabinetPrefs, Context.MODE_PRIVATE)

    /**
     * Password "secret1" and name "Анна Ли"; the name on screen is how tests tell the home screen
     * has loaded.
     */
    private fun newAccount(): JSONObject = cabinetAccount("u" + UUID.randomUUID().toString().take(8), "secret1", fullName = "Анна Ли")

    /** Starts the app as the cabinet [brand], signed in as [account] when given. */
    private fun start(account: JSONObject? = null, brand: String = "cabinet"): ActivityScenario<MainActivity> {
        // Evaluated only so the server is set up before a token is registered on it.
        server
        if (account != null) {
            val token = "t-" + UUID.randomUUID()
            server.tokens[token] = account
            // commit() writes synchronously, so the app sees the token when it starts.
            prefs.edit().putString("token", token).commit()
        }
        return launchApp(brand)
    }

    private fun click(text: String) = compose.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()
    /**
     * performTextInput appends to what is already in the field, which is why some tests clear a
     * field before typing into it again.
     */
    private fun type(label: String, value: String) = compose.onNodeWithText(label).apply { runCatching { performScrollTo() } }.performTextInput(value)
    /** Solves the captcha on screen ("a + b = ?"). */
    private fun captchaSum(): String {
        compose.waitForText("= ?", substring = true)
        val question = compose.onNodeWithText("= ?", substring = true).fetchSemanticsNode()
            .config[androidx.compose.ui.semantics.SemanticsProperties.Text].first().text
        // Takes the first "a + b" in the question, e.g. "7 + 5 = ?" gives 12; !! throws if the
        // pattern is absent.
        val (a, b) = Regex("(\\d+) \\+ (\\d+)").find(question)!!.destructured
        return (a.toInt() + b.toInt()).toString()
    }
    /**
     * Waits up to 10 s for a condition on the stub data.
     */
    private fun until(condition: () -> Boolean) = compose.waitUntil(10_000, condition)

    @Test
    fun signInShowsServerMessageThenOpensHome() {
        val account = newAccount()
        start()
        type("Логин, телефон или e-mail", account.getString("client_code"))
        type("Пароль", "wrong")
        click("Войти")
        // The server's own message is shown on a failed sign-in.
        compose.waitForText("Неверный логин или пароль")
        compose.onNodeWithText("Пароль").performTextClearance()
        type("Пароль", "secret1")
        click("Войти")
        compose.waitForText("Анна Ли")
        // The saved token must map, on the server, to this account's login.
        assertEquals(account.getString("client_code"), server.tokens[prefs.getString("token", "")!!]?.optString("client_code"))
    }

    @Test
    fun registrationChecksLocallyThenOpensCabinet() {
        start()
        click("Регистрация")
        // A random seven-digit suffix, so each run registers a phone number not used before.
        val phone = "+8210" + (1000000..9999999).random()
        type("Телефон", phone)
        type("Имя", "Ира")
        type("Пароль", "123")
        type("Повторите пароль", "123")
        click("Создать кабинет")
        // The short password is caught locally, so no account with this phone reaches the server.
        compose.waitForText("Пароль должен быть не короче 6 символов")
        assertTrue(cabinetAccounts.none { it.optString("phone") == phone })

        compose.waitForText("Проверка: ", substring = true)
        // Text input appends, so "123" plus "456" gives "123456" in both fields: six characters
        // that match.
        type("Пароль", "456")
        type("Повторите пароль", "456")
        type("Ответ", captchaSum())
        click("Создать кабинет")
        compose.waitForText("Кабинет открыт")
        compose.waitForText("Ира")
        assertTrue(prefs.getString("token", "").orEmpty().isNotBlank())
    }

    @Test
    fun registrationRules() {
        // Checks run in order: length, then match, then an empty captcha answer.
        assertEquals("Пароль должен быть не короче 6 символов", cabinetRegistrationError("12345", "12345", "t", "1"))
        assertEquals("Пароли не совпадают", cabinetRegistrationError("123456", "123457", "t", "1"))
        assertEquals("Пройдите проверку", cabinetRegistrationError("123456", "123456", "t", ""))
        assertNull(cabinetRegistrationError("123456", "123456", "t", "7"))
        assertEquals("abc", authTokenFrom(JSONObject().put("access_token", "abc")))
        // A response without access_token gives an empty token.
        assertEquals("", authTokenFrom(JSONObject().put("user", "x")))
        assertEquals("shop.example", workshopNormalizeDomain(" https://WWW.Shop.example/path "))
    }

    @Test
    fun tabsWaitUntilTheirScreensJoin() {
        start(newAccount())
        compose.waitForText("Анна Ли")
        click("TV")
        compose.waitForText("Поиск канала")
        click("ME")
        compose.waitForText("Сохранить профиль")
        click("KRW")
        compose.waitForText("Финансы")
    }

    @Test
    fun homeShowsFeedAndAnAdOpensItsForm() {
        val account = newAccount()
        // The id is offset by the list size and the title carries the login, so the post is unique
        // to this test.
        cabinetPublications += JSONObject().put("id", 900_000 + cabinetPublications.size).put("title", "Велосипед ${account.getString("client_code")}")
            .put("category", "sport").put("price_krw", 50000).put("author_client_id", account.getInt("id")).put("author_name", "Анна")
        appAds += JSONObject().put("placement", "cabinet_home").put("id", "ad-" + account.getString("client_code")).put("title", "Домашний интернет")
            .put("cta", "Оставить заявку").put("form_key", "Internet Service")
        start(account)
        compose.waitForText("Велосипед ${account.getString("client_code")}")
        // The delete button comes once the profile has loaded (the post's author is this account).
        compose.waitForText("Удалить")
        click("Удалить")
        compose.waitForText("Публикация удалена")
        // The delete must reach the server's list, not only the screen.
        until { cabinetPublications.none { it.optInt("author_client_id") == account.getInt("id") } }
        click("Оставить заявку")
        compose.waitForText("Адрес подключения *")
        // The ad's form key is lowercased, with the space turned into an underscore.
        assertEquals("internet_service", normalizeHomeAdFormKey("Internet Service"))
    }

    @Test
    fun anOwnPostGetsACardEffect() {
        val account = newAccount()
        // The same object is kept so the server's edit to it can be observed.
        val post = JSONObject().put("id", 910_000 + cabinetPublications.size).put("title", "Лодка ${account.getString("client_code")}")
            .put("category", "sport").put("price_krw", 1000).put("author_client_id", account.getInt("id")).put("container_effect", "")
        cabinetPublications += post
        start(account)
        compose.waitForText("Лодка ${account.getString("client_code")}")
        compose.waitForText("Редактировать")
        click("Редактировать")
        click("Свечение")
        click("Сохранить")
        // "Свечение" is saved as "glow" on the post.
        until { post.optString("container_effect") == "glow" }
    }

    @Test
    fun profileSavesLinksCategoriesAndReports() {
        // Two TV categories give the player settings two rows.
        val account = newAccount().put("tv_categories", JSONArray().put(JSONObject().put("title", "Кино")).put(JSONObject().put("title", "Спорт")))
        start(account)
        compose.waitForText("Анна Ли")
        click("ME")
        type("Цвет рамки", "#FFAA00")
        click("Сохранить профиль")
        compose.waitForText("Профиль сохранён")
        until { account.optString("profile_frame_color") == "#FFAA00" }
        // Saving the profile must leave unrelated fields such as company_name null.
        assertTrue(account.isNull("company_name"))

        click("Сообщить о безопасности ребёнка")
        type("Что случилось", "Чужой писал ребёнку")
        click("Отправить")
        compose.waitForText("Жалоба по безопасности отправлена")
        // The report becomes a child_safety service request whose message carries the account's
        // login.
        assertTrue(cabinetServiceRequests.any { it.optString("service_type") == "child_safety" && it.optString("message").contains("Login: ${account.getString("client_code")}") })

        click("Ссылки")
        click("youtube")
        type("Ссылка", "https://video.example/anna")
        click("Сохранить ссылку")
        compose.waitForText("Social link saved")
        compose.waitForText("youtube: https://video.example/anna")
        click("Удалить")
        compose.waitForText("Ссылка удалена")
        // The server's social_links array is empty after the delete.
        assertEquals(0, account.getJSONArray("social_links").length())

        click("Плеер")
        compose.waitForText("Спорт")
        // With no saved order every row shows № 1; moving Спорт (the second row) to place 1 saves the order.
        compose.onAllNodesWithText("№ 1")[1].performClick()
        // "1" picks place 1 in the list opened by the tap above.
        click("1")
        compose.waitForText("Настройки плеера сохранены")
        // The saved order must begin with Спорт.
        until { account.getJSONObject("player_settings").optJSONArray("category_order")?.optString(0) == "Спорт" }
    }

    @Test
    fun accountPasswordBackupAndDelete() {
        val account = newAccount()
        // A local preference that the backup must carry.
        prefs.edit().putString("local_note", "заметка").commit()
        start(account)
        compose.waitForText("Анна Ли")
        click("ME")
        click("Аккаунт")
        type("Текущий пароль", "secret1")
        type("Новый пароль", "secret2")
        click("Сменить пароль")
        compose.waitForText("Пароль изменен")
        assertEquals("secret2", account.getString("password"))

        click("Отправить локальную копию на сервер")
        compose.waitForText("Локальная копия отправлена на сервер")
        val backup = account.getJSONObject("player_settings").getJSONObject("local_data_backup").getJSONObject("prefs")
        assertEquals("заметка", backup.getString("local_note"))
        // The session token is left out of the backup.
        assertFalse(backup.has("token"))

        click("Удалить профиль")
        // The captcha comes first: typing while it loads at times left it unshown under the test's dispatcher.
        val wrong = (captchaSum().toInt() + 1).toString()
        type("Пароль", "secret2")
        type("Введите УДАЛИТЬ", "УДАЛИТЬ")
        type("Ответ", wrong)
        click("Удалить навсегда")
        compose.waitForText("Проверка не пройдена")
        // A failed check leaves the account in place.
        assertTrue(account in cabinetAccounts)
        // A fresh captcha came; the password and confirmation stay typed.
        until { compose.onAllNodesWithText(wrong, useUnmergedTree = true).fetchSemanticsNodes().isEmpty() }
        type("Ответ", captchaSum())
        click("Удалить навсегда")
        // After deletion the app returns to sign-in with its token removed.
        compose.waitForText("Войти")
        assertFalse(account in cabinetAccounts)
        assertNull(prefs.getString("token", null))
    }

    @Test
    fun calcTurnsFinanceHistoryOffWithPassword() {
        // Finance history starts on, so there is something to turn off.
        val account = newAccount().put("finance_consent", true)
        start(account)
        compose.waitForText("Анна Ли")
        click("KRW")
        click("Отключить финансовую историю")
        type("Пароль", "bad")
        click("Удалить")
        compose.waitForText("Неверный пароль")
        // A wrong password leaves the consent unchanged.
        assertTrue(account.getBoolean("finance_consent"))
        compose.onNodeWithText("Пароль").performTextClearance()
        type("Пароль", "secret1")
        click("Удалить")
        compose.waitForText("Финансовая история удалена")
        assertFalse(account.getBoolean("finance_consent"))
        compose.waitForText("Финансовая история на сервере: выключена")
    }

    @Test
    fun expiredTokenReturnsToSignIn() {
        val account = newAccount()
        start(account)
        compose.waitForText("Анна Ли")
        // Drops every token that maps to this very account object, which expires its session.
        server.tokens.entries.removeIf { it.value === account }
        click("Обновить")
        compose.waitForText("Сессия истекла. Войдите снова")
        compose.waitForText("Войти")
        // The app must forget the dead token as well as show sign-in.
        assertEquals(null, prefs.getString("token", null))
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w900dp-h1800dp")
class CabinetEntryTest {
    @get:Rule val compose = createEmptyComposeRule()
    @After fun tearDown() = closeApps()

    @Test
    fun socialSignInReturnsThroughAppLink() {
        val account = cabinetAccount("s" + UUID.randomUUID().toString().take(8), "secret1", fullName = "Олег Пак")
        val first = launchApp("cabinet")
        compose.onNodeWithText("Google").performClick()
        compose.waitForText("Открыт официальный вход Google")
        var opened: Intent? = null
        // The Google button starts an external activity, captured here from the shadow.
        first.onActivity { opened = shadowOf(it).nextStartedActivity }
        // The provider's page: the user consents and the browser is sent to the app link.
        val page = URL(AppSettings.serverUrl(opened!!.data.toString() + "&login=" + account.getString("client_code"))).readText()
        val appLink = Uri.parse(JSONObject(page).getString("return_url"))
        first.close()
        val context = ApplicationProvider.getApplicationContext<Context>()
        // The app link opens in a fresh activity that must land signed in.
        ActivityScenario.launch<MainActivity>(Intent(Intent.ACTION_VIEW, appLink).setClass(context, MainActivity::class.java)).use {
            compose.waitForText("Олег Пак")
        }
    }

    @Test
    fun brandedCabinetLocksWithItsPin() {
        val account = cabinetAccount("p" + UUID.randomUUID().toString().take(8), "secret1", fullName = "Вера Ким")
        val token = "t-" + UUID.randomUUID()
        TestServer.server.tokens[token] = account
        val context = ApplicationProvider.getApplicationContext<Context>()
        // The stored token means that only the PIN stands between launch and the cabinet.
        context.getSharedPreferences(CabinetPrefs, Context.MODE_PRIVATE).edit().putString("token", token).commit()
        // The PIN as Profile's security card saves it (its dialog never lets Robolectric's Compose go idle).
        MyGksSecurityStore(context).setPin("246810", false)

        launchApp("mygks")
        compose.waitForText("Приложение защищено")
        compose.onNodeWithText("PIN-код").performTextInput("111111")
        compose.onNodeWithText("Открыть приложение").performClick()
        compose.waitForText("Неверный PIN-код")
        // Typed without clearing, so this passes only if the lock screen empties the field after a
        // wrong PIN, since text input appends.
        compose.onNodeWithText("PIN-код").performTextInput("246810")
        compose.onNodeWithText("Открыть приложение").performClick()
        compose.waitForText("Вера Ким")
    }
}
