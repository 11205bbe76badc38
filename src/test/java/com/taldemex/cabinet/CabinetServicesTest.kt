/*
 * Robolectric Compose tests drive the cabinet's Services tab against the in-process TestServer and
 * its shared stub collections. Each UI test calls open to create a fresh account, register a
 * random token for it and start the app already signed in on one section. The test then clicks and
 * types through the UI. It checks both the messages shown and what the stubs received: service
 * requests, short links, social links, redirects and domain searches. The last test calls the
 * form, URL, slug and safety helpers directly, without the UI.
 */
package com.taldemex.cabinet

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.core.app.ApplicationProvider
import com.taldemex.cabinet.stubs.adminDomains
import com.taldemex.cabinet.stubs.cabinetAccount
import com.taldemex.cabinet.stubs.cabinetDomainService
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
import org.robolectric.annotation.Config

/**
 * Every test runs on a 900dp by 2400dp screen; click and type still try to scroll before acting.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w900dp-h2400dp")
class CabinetServicesTest {
    @get:Rule val compose = createEmptyComposeRule()
    @After fun tearDown() = closeApps()

    /**
     * Read through TestServer on every access instead of being held in a field.
     */
    private val server get() = TestServer.server

    /** Opens the cabinet signed in as a new account on the Services tab's [section]. */
    private fun open(section: String, setup: (JSONObject) -> Unit = {}): JSONObject {
        // The random eight-character suffix keeps this account apart from records other tests
        // leave in the shared stub lists; the full name is the text awaited below to know the
        // cabinet has loaded.
        val account = cabinetAccount("s" + UUID.randomUUID().toString().take(8), "secret1", fullName = "Анна Ли")
        // Runs before the token is registered and the app launched, so whatever the test seeds is
        // present on the first load.
        setup(account)
        val token = "t-" + UUID.randomUUID()
        server.tokens[token] = account
        // commit writes synchronously, so the token is stored before launchApp starts the cabinet
        // that reads it.
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences(CabinetPrefs, Context.MODE_PRIVATE).edit().putString("token", token).commit()
        launchApp("cabinet")
        compose.waitForText("Анна Ли")
        // Clicks the tab labelled IK, then the requested section on it.
        click("IK")
        click(section)
        return account
    }

    /**
     * performScrollTo throws when the node has no scrollable ancestor; runCatching drops that so
     * the click still happens.
     */
    private fun click(text: String) = compose.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()
    private fun type(label: String, value: String) = compose.onNodeWithText(label).apply { runCatching { performScrollTo() } }.performTextInput(value)
    /**
     * Clears the field first and does not scroll; used for fields that already hold text or a
     * default.
     */
    private fun retype(label: String, value: String) = compose.onNodeWithText(label).apply { performTextClearance() }.performTextInput(value)
    /**
     * The confirmation dialog repeats the delete label, so the last matching node is the dialog's
     * button and not the row's.
     */
    private fun confirm() = compose.onAllNodesWithText("Удалить").onLast().performClick()
    /**
     * Polls condition until it holds, failing after 10 seconds.
     */
    private fun until(condition: () -> Boolean) = compose.waitUntil(10_000, condition)
    /**
     * An account with no short_links key reads as an empty array.
     */
    private fun links(account: JSONObject) = (account.optJSONArray("short_links") ?: JSONArray()).objects()

    @Test
    fun supportFormIsRefusedWithoutRequiredFieldsThenGoesOutSigned() {
        val account = open("Формы")
        compose.waitForText("Адрес подключения *")
        // The first submit of an empty form names the full-name field, the first required one.
        click("Отправить форму")
        compose.waitForText("Заполните поле «ФИО»")
        type("ФИО *", "Анна Ли")
        type("Телефон *", "+7 900 000-00-00")
        type("Адрес подключения *", "ул. Садовая, 1")
        click("Отправить форму")
        // With the starred fields filled, the next refusal is the missing identity card number.
        compose.waitForText("Укажите номер удостоверения личности")
        type("Номер удостоверения личности", "AB123456")
        type("Подпись (ФИО)", "Анна Ли")
        // A swipe across the pad draws a stroke, which makes the request's signature_mode "drawn"
        // below.
        compose.onNodeWithTag("signature-pad").performTouchInput { swipe(centerLeft, center) }
        click("Лист A4")
        compose.waitForText("Лист A4 1 из 1")
        click("Отправить форму")
        compose.waitForText("Форма отправлена")
        // single requires exactly one request for this client, so a double send also fails here.
        val sent = cabinetServiceRequests.single { it.optInt("client_id") == account.getInt("id") }
        assertEquals("internet_service", sent.getString("service_type"))
        assertEquals("AB123456", sent.getString("identity_card_number"))
        assertTrue(sent.getString("message").contains("Адрес подключения: ул. Садовая, 1"))
        val payload = JSONObject(sent.getString("payload_text"))
        assertEquals("drawn", payload.getString("signature_mode"))
        assertTrue(payload.getJSONObject("document").getString("signature_data_url").startsWith("data:image/png;base64,"))
        assertEquals(account.getString("client_code"), payload.getJSONObject("client").getString("client_code"))
        assertEquals("Анна Ли", payload.getJSONObject("fields").getString("full_name"))
        // The form is cleared for the next request.
        until { compose.onAllNodesWithText("ул. Садовая, 1").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun myRequestsListsTheClientsOwnAndDeletesOne() {
        // The id is 770000 plus the current list size, so seeded ids differ from one another while
        // the list grows.
        val account = open("Мои заявки") { account ->
            cabinetServiceRequests += JSONObject().put("id", 770_000 + cabinetServiceRequests.size).put("client_id", account.getInt("id"))
                .put("service_type", "tech_support").put("status", "in_progress")
                .put("payload_text", JSONObject().put("form_title", "Техническая неисправность").toString())
        }
        compose.waitForText("Техническая неисправность")
        compose.waitForText("in_progress")
        click("Удалить")
        // Cancelling the first dialog must leave the request in place.
        compose.onNodeWithText("Отмена").performClick()
        compose.onNodeWithText("in_progress").assertExists()
        click("Удалить")
        // Index 1 is the dialog's button; index 0 is the row's own delete button.
        compose.onAllNodesWithText("Удалить")[1].performClick()
        compose.waitForText("Заявка удалена")
        compose.waitForText("Заявок пока нет.")
        assertTrue(cabinetServiceRequests.none { it.optInt("client_id") == account.getInt("id") })
    }

    @Test
    fun qrShortLinkIsCreatedEditedAndDeletedWithItsStyledQr() {
        // Gives the account a domain through cabinetDomainService; the test then picks that domain
        // in the QR form.
        val account = open("QR ссылки") { cabinetDomainService(it, "anna.example") }
        compose.waitForText("QR ссылки загрузятся после обновления кабинета.")
        click("anna.example")
        // The typed slug reappears in the QR description lowercased and without the space and the
        // exclamation mark.
        retype("Адрес ссылки", "Promo 1!")
        // A loopback target is refused with the internal-network message, and nothing is stored.
        type("Куда ведёт ссылка", "http://127.0.0.1/admin")
        click("С подписью")
        click("Точки")
        click("Создать QR")
        compose.waitForText("Ссылка ведёт во внутреннюю сеть.")
        assertTrue(links(account).isEmpty())
        // A target without a scheme is saved with https, as the list row shows.
        retype("Куда ведёт ссылка", "shop.example/sale")
        click("Создать QR")
        compose.waitForText("QR ссылка создана: С подписью, Точки, бессрочно")
        compose.onNodeWithContentDescription("QR https://anna.example/promo1").assertExists()
        compose.waitForText("https://shop.example/sale · бессрочно")
        assertEquals("anna.example", links(account).single().getString("domain_name"))

        click("Изменить")
        retype("Куда ведёт ссылка", "https://shop.example/new")
        click("Сохранить QR")
        compose.waitForText("QR ссылка обновлена: С подписью, Точки, бессрочно")
        until { links(account).single().getString("target_url") == "https://shop.example/new" }

        // A slug that is taken: the QR still comes, straight to the target.
        retype("Адрес ссылки", "promo1")
        type("Куда ведёт ссылка", "shop.example/other")
        click("Создать QR")
        // The slug conflict comes back inside the message, and the QR encodes the target itself
        // instead of a short link.
        compose.waitForText("QR создан на прямую ссылку. Короткая ссылка не сохранена: Короткая ссылка anna.example: Адрес promo1 уже занят")
        compose.onNodeWithContentDescription("QR https://shop.example/other").assertExists()

        click("Удалить")
        compose.waitForText("Удалить QR ссылку?")
        confirm()
        compose.waitForText("QR ссылка удалена")
        assertTrue(links(account).isEmpty())
    }

    @Test
    fun qrLinkThatIsAlreadyGoneCountsAsDeleted() {
        // Seeds one existing short link that the list shows as domain plus slug.
        val account = open("QR ссылки") { it.put("short_links", JSONArray().put(JSONObject().put("id", 880_001).put("slug", "old1").put("domain_name", "redirect.example").put("target_url", "https://a.example"))) }
        compose.waitForText("https://redirect.example/old1")
        // Emptying the server's list before the delete makes the server no longer find the link,
        // which the app reports as already deleted, not as an error.
        account.put("short_links", JSONArray())
        click("Удалить")
        confirm()
        compose.waitForText("QR ссылка уже удалена")
    }

    @Test
    fun socialLinkIsSavedAndDeletedAndComesBackWhenTheDeleteFails() {
        val account = open("Соцсети")
        click("telegram")
        type("Ссылка на страницу", "https://t.example/anna")
        click("Сохранить соцсеть")
        compose.waitForText("Social link saved")
        compose.waitForText("telegram → https://t.example/anna")
        // With the server's list emptied, the delete fails; the app shows the error and puts the
        // row back.
        account.put("social_links", JSONArray())
        click("Удалить")
        compose.waitForText("Ссылка: Ссылки нет")
        compose.waitForText("telegram → https://t.example/anna")
        // Saving again puts the link back on the server, so the second delete succeeds.
        type("Ссылка на страницу", "https://t.example/anna")
        click("Сохранить соцсеть")
        until { account.getJSONArray("social_links").length() == 1 }
        click("Удалить")
        compose.waitForText("Ссылка удалена")
        assertEquals(0, account.getJSONArray("social_links").length())
    }

    @Test
    fun domainRedirectIsCreatedUpdatedAndDeletedAndAnUnsafeTargetRefused() {
        lateinit var domain: JSONObject
        // The lateinit holds the domain object returned by the stub, so its redirects array can be
        // read directly.
        open("Редиректы") { domain = cabinetDomainService(it, "anna.example") }
        compose.waitForText("anna.example")
        type("Поддомен или путь", "shop")
        // A loopback host with a port is refused the same way as in the QR form.
        type("Куда вести", "http://localhost:8080/x")
        click("Добавить редирект")
        compose.waitForText("Ссылка ведёт во внутреннюю сеть.")
        retype("Куда вести", "shop.example")
        // The padded title is stored trimmed, as the assertion below checks.
        type("Название", "  Магазин  ")
        click("Добавить редирект")
        compose.waitForText("Редирект добавлен")
        compose.waitForText("anna.example/shop → https://shop.example")
        val redirect = domain.getJSONArray("redirects").getJSONObject(0)
        assertEquals("Магазин", redirect.getString("title"))

        click("Изменить")
        retype("Куда вести", "https://shop.example/v2")
        click("Сохранить редирект")
        compose.waitForText("Редирект обновлён")
        assertEquals("https://shop.example/v2", domain.getJSONArray("redirects").getJSONObject(0).getString("target_url"))

        click("Удалить")
        compose.waitForText("Удалить редиректы?")
        confirm()
        compose.waitForText("Редирект удалён")
        assertEquals(0, domain.getJSONArray("redirects").length())
    }

    @Test
    fun publicDomainSearchOnlySearches() {
        // An admin domain entry makes this name come back as taken in the search.
        adminDomains += JSONObject().put("domain", "annali.ru").put("status", "active")
        open("Домены")
        compose.waitForText("Результаты появятся после поиска.")
        // The scheme, www, capitals and trailing slash are stripped, so the server sees a
        // lowercase bare domain, as the call filter below requires.
        type("Домен или слово", "https://www.AnnaLi.RU/")
        // A two-year period shows in the free result's price label.
        click("2 г.")
        click("Найти домен")
        compose.waitForText("annali.ru — занят")
        compose.waitForText("annali.com — свободен · 2856 RUB за 2 г.")
        val searches = server.calls.filter { it.path == "/api/v1/public/domain-search" && it.query["q"] == "annali.ru" }
        // The search goes to the separate public search host, and no order endpoint is called.
        assertEquals("domains-public.example", searches.single().host)
        assertTrue(server.calls.none { it.path.contains("domain-orders") })
    }

    @Test
    fun rulesOfTheFormsAndTheWorkshop() {
        val form = SupportForms.first { it.key == "tech_support" }
        // A phone of only spaces counts as missing; the empty third argument leaves no extra field
        // filled.
        assertEquals("Заполните поле «Телефон»", supportFormMissing(form, mapOf("phone" to " ", "problem" to "нет сети"), ""))
        assertNull(supportFormMissing(form, mapOf("phone" to "1", "problem" to "нет сети"), ""))

        assertEquals("https://shop.example/a", normalizeUrl("  shop.example/a "))
        assertEquals("http://shop.example", normalizeUrl("http://shop.example"))
        assertEquals("", normalizeUrl("   "))
        // The slug is lowercased, and characters other than letters, digits, dash and underscore
        // are dropped.
        assertEquals("promo-1_x", normalizeShortSlug(" Promo-1_X!"))
        // Sixty characters are cut to 40.
        assertEquals(40, normalizeShortSlug("a".repeat(60)).length)
        // A random slug has seven characters drawn from lowercase letters and the digits 2 to 9.
        assertTrue(Regex("^[a-z2-9]{7}$").matches(randomShortSlug()))

        assertNull(workshopRedirectSafetyError("https://shop.example/a?b=1"))
        assertEquals("Разрешены только ссылки http и https.", workshopRedirectSafetyError("ftp://shop.example"))
        assertEquals("Ссылка с логином в адресе не принимается.", workshopRedirectSafetyError("https://user@shop.example"))
        // Private IPv4 ranges and .local hosts all count as internal.
        listOf("http://10.0.0.1", "https://192.168.1.1/x", "http://172.20.0.1", "http://printer.local").forEach {
            assertEquals(it, "Ссылка ведёт во внутреннюю сеть.", workshopRedirectSafetyError(it))
        }
        // A host with no dot is refused as having no domain.
        assertEquals("В адресе сайта нет домена.", workshopRedirectSafetyError("https://intranet"))

        // A not-found message or HTTP 404 counts as already deleted; other HTTP errors such as 502
        // do not.
        assertTrue(workshopDeleteAlreadyGone(IllegalStateException("Короткая ссылка не найдена")))
        assertTrue(workshopDeleteAlreadyGone(IllegalStateException("HTTP 404")))
        assertFalse(workshopDeleteAlreadyGone(IllegalStateException("HTTP 502")))

        assertEquals(listOf("Без рамки", "Рамка", "Скруглённая", "С подписью"), QrFrameStyles.map(::qrFrameLabel))
        assertEquals(listOf("Квадраты", "Точки", "Мягкие"), QrInnerStyles.map(::qrInnerLabel))
        // A row with expires_at shows its date part after "до".
        assertEquals("до 2026-01-31", shortLinkRowLifetimeLabel(JSONObject().put("expires_at", "2026-01-31T00:00:00Z")))
    }
}
