/*
 * Runs MainActivity's phone store screen end to end under Robolectric and the Compose test rule,
 * against RuMobileStubState. That state holds the catalog config, consultations, captchas,
 * accounts and social votes that each test seeds before launch or inspects afterwards. Each test
 * starts from a reset state, usually launches at "mobicombphones" through open, and waits for a
 * catalog name before acting. The UI helpers wait for text before clicking, pick among repeated
 * labels by index, and switch sections through the "store-menu" tag. Some tests call
 * ProductShowcaseSensorListener, runRegistration, RuStoreAuthApi and the pricing types directly,
 * to check their rules without the screen.
 */
package com.taldemex.cabinet

import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.taldemex.cabinet.stubs.RuMobileStubState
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
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/**
 * The 600dp by 9000dp window is very tall, and the tests click nodes found by text without
 * scrolling to them first.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w600dp-h9000dp")
class RuMobileStoreTest {
    /**
     * The empty rule starts no activity of its own: launchApp supplies the activity, and closeApps
     * in tearDown shuts it again.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private var app: ActivityScenario<MainActivity>? = null
    private val st = RuMobileStubState
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * The showcase test reads the registered listeners through this SensorManager, taken from the
     * application context.
     */
    private val sensors get() = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager

    /**
     * Reading TestServer.server forces its initialization before any request from the app.
     * st.reset() runs before every test because the assertions expect fresh numbering, such as
     * "Заявка №1", and an empty list of consultations.
     */
    @Before fun setUp() {
        TestServer.server
        st.reset()
    }

    @After fun tearDown() = closeApps()

    /**
     * The default wait text is the catalog name that every test without overrides expects to see
     * once the catalog has loaded.
     */
    private fun open(wait: String = "Galaxy S25") {
        app = launchApp("mobicombphones")
        compose.waitForText(wait)
    }

    /**
     * The wait comes first because indexing into onAllNodesWithText fails while the node has not
     * been composed. A nonzero index picks a later node with the same text;
     * quickContactNeedsNameAndPhone uses index 1 to reach the second "Консультация".
     */
    private fun click(text: String, index: Int = 0) {
        compose.waitForText(text)
        compose.onAllNodesWithText(text)[index].performClick()
    }
    /**
     * Nothing waits here, so callers type only into fields that an earlier wait or click has
     * already put on screen.
     */
    private fun type(label: String, value: String, index: Int = 0) = compose.onAllNodesWithText(label)[index].performTextInput(value)
    private fun section(title: String) {
        compose.onNodeWithTag("store-menu").performClick()
        click(title)
    }
    /**
     * Waits until the stub has issued at least one captcha, then returns the last answer in the
     * map's iteration order. The registration and deletion forms get that answer typed in.
     */
    private fun lastCaptchaAnswer(): String { compose.waitUntil(5_000) { st.captchas.isNotEmpty() }; return st.captchas.values.last() }

    /**
     * A phones override renames one device, sets its flat support and disables another. The
     * override must reach both the catalog and the price shown for the cheapest first plan.
     */
    @Test fun catalogAppliesOverridesColoursAndCheapestPlanAndSendsConsultation() {
        // The admin renamed the S25 and hid the iPhone.
        st.config.getJSONObject("phones").put("s25", JSONObject().put("public_name", "Galaxy S25 Акция").put("support", 655000))
            .put("ip16", JSONObject().put("enabled", false))
        // Waiting for the overridden name, not the default one, shows that the config change
        // reached the catalog.
        open("Galaxy S25 Акция")
        assertTrue(compose.onAllNodesWithText("iPhone 16").fetchSemanticsNodes().isEmpty())
        // 1,155,000 - 655,000 = 500,000 over 24 months on the cheapest first plan (5G Лайт).
        compose.waitForText("₩20,834/мес.")
        click("Серый")
        type("ФИО", "Анна")
        type("Телефон", "010-1234-5678")
        click("Отправить заявку")
        compose.waitForText("Заявка №1 принята")
        // single() fails the test if the form sent more than one consultation.
        val sent = st.consultations.single()
        assertEquals("s25", sent.getString("device_id"))
        assertEquals("p69", sent.getString("first_plan_id"))
        assertEquals("p39", sent.getString("after_plan_id"))
        // "#9CA3AF" is the colour value the consultation carries for the "Серый" option clicked
        // above.
        assertEquals("#9CA3AF", sent.getString("color"))
        // 20,834 is 500,000 / 24 = 20,833.33 rounded up, the same ceiling that ceilDiv applies in
        // overrideMergeAndPriceRules.
        assertEquals(20834, sent.getInt("monthly_device"))
    }

    @Test fun consultationRefusedByServerFallsBackToSms() {
        open()
        // The phone leaves the server's catalog after the page loaded, so the server refuses it.
        st.config.put("custom_phones", org.json.JSONArray())
        type("ФИО", "Анна")
        type("Телефон", "010-1")
        click("Отправить заявку")
        compose.waitForText("Сервер не принял заявку: Телефон не найден. Открыта SMS.")
        // The Robolectric application shadow records started activities. generateSequence drains
        // them until nextStartedActivity returns null, so first() fails if no SENDTO intent was
        // started.
        val started = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
        val sms = generateSequence { started.nextStartedActivity }.first { it.action == Intent.ACTION_SENDTO }
        // The SMS goes to the first entry of ContactPhones, and its body names the selected phone.
        assertEquals("smsto:" + ContactPhones.first().phone, sms.dataString)
        assertTrue(sms.getStringExtra("sms_body")!!.contains("Galaxy S25"))
    }

    /**
     * The first click opens the quick-contact form and the second hits its button with the same
     * label. With both name and phone empty, only the prompt appears and nothing is stored.
     */
    @Test fun quickContactNeedsNameAndPhone() {
        open()
        click("Консультация")
        click("Консультация", 1)
        compose.waitForText("Укажите имя и телефон")
        assertTrue(st.consultations.isEmpty())
    }

    /**
     * The accelerometer is added before launch, so the showcase finds a sensor to register with.
     * The test waits for exactly one listener of the showcase type, then expects it removed once
     * the "Ремонт" section replaces the catalog.
     */
    @Test fun showcaseFollowsTiltWhileShownAndLetsGoOfTheSensor() {
        val accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        shadowOf(sensors).addSensor(accel)
        open()
        compose.waitUntil(5_000) { shadowOf(sensors).listeners.isNotEmpty() }
        val listener = shadowOf(sensors).listeners.single()
        assertTrue(listener is ProductShowcaseSensorListener)
        section("Ремонт")
        compose.waitUntil(5_000) { !shadowOf(sensors).hasListener(listener) }
    }

    /**
     * Feeds the listener two events directly. The near-rest event (0.2, 0.1, 9.8) leaves auto on
     * and x at 0. The event (4.9, 30, 0) turns auto off, stores x as 4.9, and yields hx 0.375 and
     * hy 0.95 within a tolerance of 0.0001.
     */
    @Test fun tiltAndTouchRules() {
        val x = mutableStateOf(0f); val y = mutableStateOf(0f); val at = mutableStateOf(0L); val auto = mutableStateOf(true)
        val hx = mutableStateOf(0f); val hy = mutableStateOf(0f)
        val listener = ProductShowcaseSensorListener(x, y, at, auto, hx, hy)
        val accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        listener.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(accel).setValues(floatArrayOf(0.2f, 0.1f, 9.8f)).build())
        assertTrue("small drift is no motion", auto.value)
        assertEquals(0f, x.value)
        listener.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(accel).setValues(floatArrayOf(4.9f, 30f, 0f)).build())
        assertFalse(auto.value)
        assertEquals(4.9f, x.value)
        assertEquals(0.375f, hx.value, 0.0001f)
        assertEquals(0.95f, hy.value, 0.0001f)
    }

    @Test fun ratingAndRecommendGoToTheServer() {
        open()
        compose.waitForText("☆")
        // Index 3 is the fourth empty star, so the rating becomes 4.0 from one vote, with no
        // recommendations yet.
        compose.onAllNodesWithText("☆")[3].performClick()
        compose.waitForText("Рейтинг 4.0 (1) · рекомендуют: 0")
        click("Рекомендую")
        compose.waitForText("Рекомендую ✓")
        // Votes are kept per device id and then per voter, and the single vote carries both the
        // rating and the recommendation.
        val vote = st.social.getValue("s25").values.single()
        assertTrue(vote.getBoolean("recommended"))
        assertEquals(4, vote.getInt("rating"))
    }

    @Test fun repairPricesByModelAndEmptyModel() {
        open()
        section("Ремонт")
        type("Поиск модели", "s25")
        click("Galaxy S25")
        click("Открыть цены")
        compose.waitForText("Замена экрана")
        compose.waitForText("SM-S931N · официальная цена", substring = true)
        // Typing "бат" into the list filter must hide the screen-replacement row.
        compose.onAllNodesWithText("Поиск в списке")[0].performTextInput("бат")
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Замена экрана").fetchSemanticsNodes().isEmpty() }
        // Replacement, unlike input, overwrites the earlier "s25" query, so only the foldable
        // model matches.
        compose.onAllNodesWithText("Поиск модели")[0].performTextReplacement("fold")
        click("Galaxy Z Fold7")
        click("Открыть цены")
        compose.waitForText("Для этой модели пока нет опубликованных цен.")
    }

    @Test fun insuranceGuideAndItsRequest() {
        open()
        section("Страховка")
        compose.waitForText("폰 분실/파손 보험 50")
        compose.waitForText("1. Проверьте", substring = true)
        type("Имя", "Иван")
        type("Телефон", "010-2")
        click("Отправить заявку")
        compose.waitForText("Заявка №1 принята")
        // The insurance request travels as an ordinary consultation, and its comment starts with
        // the insurance prefix.
        assertTrue(st.consultations.single().getString("comment").startsWith("Страховка телефона"))
    }

    @Test fun registerLogoutLoginAndDeleteAccount() {
        open()
        section("Аккаунт")
        click("Регистрация")
        type("Телефон", "010-7777")
        type("Email", "a@b.example")
        type("Имя", "Анна")
        type("Фамилия", "Ким")
        type("Пароль", "secret1")
        type("Повтор", "secret1")
        type("Ответ", lastCaptchaAnswer())
        click("Создать")
        compose.waitForText("Регистрация открыта")
        compose.waitForText("Анна Ким")
        click("Выйти")
        type("Телефон или логин NOVAFON", "010-7777")
        type("Пароль", "secret1")
        click("Войти")
        compose.waitForText("Анна Ким")
        // The token saved at login is read here, so the assertion after deletion can check that
        // the server dropped it.
        val token = context.getSharedPreferences("ru_mobile_store", Context.MODE_PRIVATE).getString("token", null)!!
        click("Удаление аккаунта")
        type("Пароль аккаунта", "secret1")
        type("Введите УДАЛИТЬ", "УДАЛИТЬ")
        // Deletion asks for a second captcha, so the answer is read again after the deletion form
        // has opened.
        type("Ответ", lastCaptchaAnswer())
        click("Удалить аккаунт")
        compose.waitForText("Запрос выполнен. Аккаунт удален.")
        compose.waitForText("Телефон или логин NOVAFON")
        assertTrue(st.accounts.isEmpty())
        assertFalse(TestServer.server.tokens.containsKey(token))
    }

    @Test fun failedDeletionKeepsTheAccountAndFetchesANewCaptcha() {
        // Registers through RuStoreAuthApi with a fresh captcha and the stub's answer for it. The
        // resulting token is committed to prefs, so the app opens already logged in.
        val login = runBlocking {
            val cap = RuStoreAuthApi.captcha()
            RuStoreAuthApi.register("010-5", "c@d.example", "Ли", "", "secret1", "secret1", cap.getString("captcha_token"), st.captchas.getValue(cap.getString("captcha_token")))
        }
        context.getSharedPreferences("ru_mobile_store", Context.MODE_PRIVATE).edit().putString("token", ruAuthTokenFrom(login)).commit()
        open()
        section("Аккаунт")
        click("Удаление аккаунта")
        // The key that is present once the deletion form has loaded counts as the form's first
        // captcha.
        compose.waitUntil(5_000) { st.captchas.size == 1 }
        val first = st.captchas.keys.single()
        type("Пароль аккаунта", "secret1")
        // "удалить?" is not the required confirmation word, so the server-side deletion must be
        // refused.
        type("Введите УДАЛИТЬ", "удалить?")
        type("Ответ", st.captchas.getValue(first))
        click("Удалить аккаунт")
        compose.waitForText("Подтверждение не совпадает")
        // A single key that differs from the first shows the form replaced its captcha after the
        // failure, and the account count stays at 1.
        compose.waitUntil(5_000) { st.captchas.size == 1 && st.captchas.keys.single() != first }
        assertEquals(1, st.accounts.size)
    }

    @Test fun registrationLocalChecksSendNothing() = runBlocking {
        val msg = mutableStateOf<String?>(null)
        // The submit lambda throws, so any input that got past the local checks would fail the
        // test instead of returning a message. Each call returns the message that runRegistration
        // left in msg.
        fun reg(pw: String, confirm: String, answer: String) = runBlocking {
            runRegistration({ _, _, _ -> error("no") }, mutableStateOf(pw), mutableStateOf(confirm), mutableStateOf("t"), mutableStateOf(answer), msg,
                mutableStateOf(false), mutableStateOf("1"), mutableStateOf("e"), mutableStateOf("f"), mutableStateOf("l"))
            msg.value
        }
        val before = TestServer.server.calls.size
        // A five-character password fails the length rule, a pair of passwords that differ in the
        // last digit fails the match rule, and a blank answer fails the captcha rule. The server's
        // call count stays the same throughout.
        assertEquals("Пароль должен быть не короче 6 символов", reg("12345", "12345", "1"))
        assertEquals("Пароли не совпадают", reg("123456", "123457", "1"))
        assertEquals("Пройдите проверку", reg("123456", "123456", " "))
        assertEquals(before, TestServer.server.calls.size)
    }

    @Test fun overrideMergeAndPriceRules() {
        val plan = PhonePlan("p1", "A", 50000)
        val base = PhoneDevice("d", "Phone", "B", 1_000_000, 100_000, null, "img", listOf(PhoneColorOption("Синий", "#00F")),
            mapOf("p1" to 200_000), emptyMap(), mapOf("p1" to 400_000), emptyMap(), 0, false, true, "")
        val o = PhoneOverride("Phone X", null, null, null, null, mapOf("#00F" to "blue.png"), emptyMap(), mapOf("p1" to 300_000), emptyMap(),
            emptyMap(), 10_000, true, null, null)
        // Override fields set to null keep the base values, so factoryPrice stays 1,000,000. The
        // colour image is matched by the hex value "#00F", and promo comes from the override.
        val d = base.withOverride(o)
        assertEquals("Phone X", d.name)
        assertEquals(1_000_000, d.factoryPrice)
        assertEquals("blue.png", d.colors.single().imageUrl)
        assertTrue(d.promo && d.enabled)
        // connection table, then plan table, then the flat support
        assertEquals(300_000, d.supportFor(plan, ConnectionOption.New))
        assertEquals(400_000, d.supportFor(plan, ConnectionOption.Mnp))
        assertEquals(200_000, d.supportFor(plan, ConnectionOption.Change))
        // Plan p2 appears in no table, so the flat support of 100,000 applies.
        assertEquals(100_000, d.supportFor(PhonePlan("p2", "B", 1), ConnectionOption.Change))
        // With support 300,000, the override's 10,000 and the passed 5,000, the principal is
        // 685,000, and ceilDiv(685,000, 24) = 28,542 a month.
        assertEquals(ceilDiv(1_000_000 - 300_000 - 10_000 - 5_000, 24), d.monthlyFor(plan, ConnectionOption.New, 24, 5_000))
        // A factory price of 1 minus 300,000 support gives a principal of 0, not a negative
        // number.
        assertEquals(0, d.copy(factoryPrice = 1).principalFor(plan, ConnectionOption.New))
        // A principal set on the device is returned as is, ignoring support.
        assertEquals(7, d.copy(principal = 7).principalFor(plan, ConnectionOption.New))
        // Plans sort by price ascending: the two plans priced 30 come out as a then b, ahead of
        // the 90 plan.
        val cheapFirst = listOf(PhonePlan("c", "C", 90), PhonePlan("a", "A", 30), PhonePlan("b", "B", 30)).sortedWith(PlanPriceComparator())
        assertEquals(listOf("a", "b", "c"), cheapFirst.map { it.id })
    }

    /**
     * Rounds up for positive operands: (685,000 + 23) / 24 = 28,542.
     */
    private fun ceilDiv(a: Int, b: Int) = (a + b - 1) / b
}
