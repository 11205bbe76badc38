/*
 * Runs the cabinet's remotes tab in MainActivity against a StandInTv on loopback. Login works by
 * putting a token for a fresh cabinet account into both TestServer's token map and the
 * CabinetPrefs token slot before launch. Each test builds a new StandInTv on the default pairing
 * port, points WakeOnLan.target at its wake address and opens the tab; tearDown closes the app
 * first and the TV after it. The helpers scroll the "tv-remote-hub" list until a row exists, and
 * pair adds the TV by address and types the code the StandInTv generated. Assertions read what the
 * TV recorded (keys, texts, links, wake packets) and what the server stubs stored.
 */
package com.taldemex.cabinet

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.view.KeyEvent
import androidx.compose.ui.test.SemanticsNodeInteractionCollection
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import androidx.compose.ui.test.swipeUp
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.taldemex.cabinet.stubs.StandInTv
import com.taldemex.cabinet.stubs.cabinetAccount
import com.taldemex.cabinet.stubs.playerRemotes
import com.taldemex.cabinet.stubs.registerPlayerRemote
import com.taldemex.cabinet.stubs.sharedTvMacros
import java.net.InetAddress
import java.security.KeyPairGenerator
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The cabinet's Remotes tab (the TV remote hub) as MainActivity starts it, against the stand-in TV (stubs/StandInTv.kt) on loopback. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h960dp")
class TvRemoteHubTest {
    /**
     * The rule starts no activity of its own; launchApp supplies it in open.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Created anew in setUp for every test and closed in tearDown after the app.
     */
    private lateinit var tv: StandInTv
    private var app: ActivityScenario<MainActivity>? = null
    /**
     * JUnit builds a new instance for each test, so the random eight-character suffix gives each
     * test its own account login.
     */
    private val account = cabinetAccount("tv" + UUID.randomUUID().toString().take(8), "secret1", fullName = "Пульт Тест")

    @Before
    fun setUp() {
        // A TV added by hand gets pairing port 6467 whatever its remote port (see
        // wireRulesPairingSecretAndManualHosts), so the TV has to listen on the default port.
        tv = StandInTv(pairingPort = RemoteV2Contract.DefaultPairingPort)
        // Points the app's wake packets at the StandInTv, which records them in wakePackets.
        WakeOnLan.target = tv.wakeAddress
        val token = "t-" + UUID.randomUUID()
        TestServer.server.tokens[token] = account
        // commit() writes the token synchronously, so the activity launched next already finds it.
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences(CabinetPrefs, Context.MODE_PRIVATE).edit().putString("token", token).commit()
        open()
    }

    /**
     * The tab opens through its "ПУЛЬТЫ" label, and "Телевизоры" shows the hub has composed.
     */
    private fun open() {
        app = launchApp("cabinet")
        compose.waitForText("ПУЛЬТЫ")
        compose.onNodeWithText("ПУЛЬТЫ").performClick()
        compose.waitForText("Телевизоры")
    }

    /**
     * Closing the scenario and launching again checks what survives a restart: timer days, saved
     * macros and the pinned certificate.
     */
    private fun restart() {
        app?.close()
        open()
    }

    @After
    fun tearDown() {
        closeApps()
        tv.close()
    }

    private fun show(text: String) {
        // Lists load from the server and the TV on their own threads: retry until the row is there.
        compose.waitUntil(20_000) { runCatching { compose.onNodeWithTag("tv-remote-hub").performScrollToNode(hasText(text)) }.isSuccess }
    }

    private fun click(text: String) {
        show(text)
        compose.onNodeWithText(text).performClick()
    }

    private fun all(text: String): SemanticsNodeInteractionCollection = compose.onAllNodesWithText(text)

    /**
     * Waits for a substring for up to 20 seconds. On timeout it throws an AssertionError that
     * lists every "Text =" line of the root's semantics tree, so the failure shows what was on
     * screen.
     */
    private fun ComposeTestRule.waitFor(text: String) = try {
        waitForText(text, substring = true, timeoutMs = 20_000)
    } catch (e: ComposeTimeoutException) {
        throw AssertionError("«$text» не появилось; на экране: " + onAllNodes(isRoot())[0].printToString().lines().filter { "Text =" in it }.joinToString(" "), e)
    }

    /** The hub's mode chips stay above its list. */
    private fun mode(text: String) = compose.onNodeWithText(text).performClick()

    private fun addTv() {
        show("IP[:порт] и MAC")
        // The field takes "host:port", then a space, then the MAC.
        compose.onNodeWithText("IP[:порт] и MAC").performTextInput("127.0.0.1:${tv.remotePort} ${tv.macAddress}")
        click("Добавить ТВ")
        compose.waitFor("Выбран: Android TV 127.0.0.1")
    }

    private fun pair(expect: String = "Remote v2 подтвердил подключение.") {
        addTv()
        click("Запросить код")
        compose.waitFor("Запрос кода отправлен")
        // The code is typed in lowercase, so pairing must accept the code the TV shows without
        // regard to case.
        compose.onNodeWithText("Код с экрана ТВ").performTextInput(tv.pairingCode!!.lowercase())
        click("Подключить")
        compose.waitFor(expect)
    }

    private fun keyCodes() = tv.keys.map { it.first }

    @Test
    fun findsTvOnTheNetworkAndByHand() {
        lateinit var manager: NsdManager
        app!!.onActivity { manager = it.getSystemService(Context.NSD_SERVICE) as NsdManager }
        val nsd = shadowOf(manager)
        val found = NsdServiceInfo().apply {
            serviceName = "Гостиная TV"
            serviceType = RemoteV2Contract.ServiceType
        }
        // Feeds a found service and then its resolution into the NSD listeners that the app
        // registered for the remote service type. The resolved host and port then appear on the
        // row.
        nsd.getDiscoveryListeners(RemoteV2Contract.ServiceType)!!.single().onServiceFound(found)
        val resolved = NsdServiceInfo().apply {
            serviceName = "Гостиная TV"
            serviceType = RemoteV2Contract.ServiceType
            host = InetAddress.getLoopbackAddress()
            port = tv.remotePort
        }
        nsd.getResolveListeners(found)!!.single().onServiceResolved(resolved)
        compose.waitFor("127.0.0.1:${tv.remotePort} · Android TV Remote Service · Найдено")
        click("Гостиная TV")
        compose.waitFor("Выбран: Гостиная TV")

        show("IP[:порт] и MAC")
        // A host name and a dash-separated MAC are accepted; the MAC comes back uppercase with
        // colons.
        compose.onNodeWithText("IP[:порт] и MAC").performTextInput("tv.local:7000 a4-5e-60-e8-1f-2b")
        click("Добавить ТВ")
        compose.waitFor("Выбран: Android TV tv.local")
        compose.waitFor("MAC A4:5E:60:E8:1F:2B")
    }

    @Test
    fun pairsByTheCodeOnTheTvAndRefusesAWrongOne() {
        addTv()
        click("Запросить код")
        compose.waitFor("Введите код с ТВ и нажмите «Подключить»")
        val code = tv.pairingCode!!
        // Keeps the first five characters and changes the last one, so the code differs from the
        // real one in exactly one place.
        val wrong = code.take(5) + (if (code.last() == '0') '1' else '0')
        compose.onNodeWithText("Код с экрана ТВ").performTextInput(wrong)
        click("Подключить")
        // the code's first byte checks the rest against both certificates: a mistyped digit is caught on the phone
        compose.waitFor("Pairing не выполнен: код не совпал с сертификатами ТВ")

        click("Запросить код")
        compose.waitFor("Запрос кода отправлен")
        // Every new request makes the TV generate a new code.
        assertTrue(code != tv.pairingCode)
        show("Код с экрана ТВ")
        // The field still holds the wrong code, so it is cleared before the new one is typed.
        compose.onNodeWithText("Код с экрана ТВ").performTextClearance()
        compose.onNodeWithText("Код с экрана ТВ").performTextInput(tv.pairingCode!!)
        click("Подключить")
        compose.waitFor("Связано с Android TV 127.0.0.1. Remote v2 подтвердил подключение.")
        click("Проверить")
        compose.waitFor("Remote v2 подтвердил подключение к Android TV 127.0.0.1.")
        compose.waitFor("Подключено")

        // Later sessions take only the certificate that the TV showed at pairing.
        restart()
        val store = RemoteCertificateStore(ApplicationProvider.getApplicationContext())
        // Pins the app's own client certificate as the TV's certificate, so the next check meets a
        // certificate that differs from the pinned one.
        store.pinServerCertificate("127.0.0.1", store.clientCertificate())
        addTv()
        click("Проверить")
        compose.waitFor("сертификат ТВ не тот, что при pairing")
    }

    @Test
    fun pressesKeysAndWakesASleepingTvOverLan() {
        // With the TV asleep, pairing ends on the message that the connection is not yet
        // confirmed. Power then sends a wake key, and the TV records a wake packet.
        tv.awake = false
        pair("Pairing выполнен, но Remote v2 пока не подтвердил подключение")
        click("Питание")
        compose.waitFor("Wakeup: отправлено")
        assertTrue(tv.wakePackets.isNotEmpty())
        click("OK")
        compose.waitFor("OK: отправлено")
        assertEquals(listOf(KeyEvent.KEYCODE_WAKEUP to 3, KeyEvent.KEYCODE_DPAD_CENTER to 3), tv.keys.toList())
    }

    @Test
    fun touchpadSwipeSendsTheDpadKey() {
        pair()
        show("Крестовина")
        // Index 0 picks the first "Тачпад" node among those with that label.
        all("Тачпад")[0].performClick()
        show("Проведите пальцем")
        // A right swipe on the touchpad must send exactly one DPAD_RIGHT key.
        compose.onNodeWithTag("tv-touchpad").performTouchInput { swipeRight() }
        compose.waitFor("Вправо: отправлено")
        assertEquals(listOf(KeyEvent.KEYCODE_DPAD_RIGHT), keyCodes())
    }

    @Test
    fun typesTextOnTheTv() {
        pair()
        click("Текст")
        show("Текст для ТВ")
        compose.onNodeWithText("Текст для ТВ").performTextInput("новости")
        click("Отправить текст")
        compose.waitFor("Текст отправлен")
        assertEquals(listOf("новости"), tv.texts.toList())
    }

    @Test
    fun launchesAQuickApp() {
        pair()
        click("Приложения")
        click("STV")
        compose.waitFor("SPI4KA TV: ТВ разбудили, команда запуска отправлена")
        // The quick app starts through a deep link. The TV records the link and also receives a
        // wake key first.
        assertEquals(listOf("spi4ka://open"), tv.links.toList())
        assertTrue(KeyEvent.KEYCODE_WAKEUP in keyCodes())
    }

    @Test
    fun recordsRunsKeepsSharesAndDeletesAMacro() {
        pair()
        mode("Макросы")
        compose.onNodeWithText("Название макроса").performTextInput("Вечер")
        all("OK")[0].performClick()
        all("Вверх")[0].performClick()
        compose.waitFor("Шаги: OK → Вверх")
        // Index 1 reaches the second "Вниз" node, which selects the trigger key and shows "Вниз
        // ✓". Pressing it records no step.
        all("Вниз")[1].performClick()
        compose.waitFor("Вниз ✓")
        click("Сохранить макрос")
        compose.waitFor("Макрос «Вечер» сохранен")
        show("2 шаг. · кнопка Вниз")
        click("Запуск")
        compose.waitFor("Вечер: команды отправлены")
        assertEquals(listOf(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_UP), keyCodes())
        // Its trigger key on the remote runs the macro instead of sending the key.
        mode("ТВ пульт")
        click("Вниз")
        // In remote mode, pressing the trigger key runs the macro a second time and does not send
        // Down, so the TV holds four keys: OK, Up, OK, Up.
        compose.waitUntil(20_000) { tv.keys.size == 4 }
        assertEquals(listOf(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_UP).let { it + it }, keyCodes())
        mode("Макросы")

        show("ID пульта ТВ")
        compose.onNodeWithText("ID пульта ТВ").performTextInput("tv-1")
        show("Отправить через сервер")
        // The last "Вечер" node selects the saved macro as the one to share.
        all("Вечер").onLast().performClick()
        click("Отправить через сервер")
        compose.waitFor("Макрос отправлен через сервер")
        val shared = sharedTvMacros["tv-1"]!!.single()
        assertEquals("Вечер", shared.getString("name"))
        // Shared steps name their keys as strings such as "DpadCenter", not as numeric key codes.
        assertEquals("DpadCenter", shared.getJSONArray("steps").getJSONObject(0).getString("key"))

        restart()
        mode("Макросы")
        show("2 шаг. · кнопка Вниз")
        click("Удалить")
        compose.waitFor("Макрос «Вечер» удален")
        // The macro survives the restart, and deleting it removes its row.
        assertTrue(all("2 шаг. · кнопка Вниз").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun drawingBoundToAKeySendsIt() {
        pair()
        click("Рисунок")
        click("Домой")
        show("Кнопка: Домой")
        click("Привязать рисунок")
        // Binding maps an upward stroke to the chosen key, so the swipe below sends HOME.
        compose.waitFor("Рисунок вверх → Домой")
        compose.onNodeWithTag("tv-remote-hub").performScrollToNode(hasTestTag("tv-drawing"))
        compose.onNodeWithTag("tv-drawing").performTouchInput { swipeUp() }
        compose.waitFor("Домой: отправлено")
        assertEquals(listOf(KeyEvent.KEYCODE_HOME), keyCodes())
        show("Домой ✓")
    }

    @Test
    fun powerTimerKeepsItsDays() {
        click("Таймер")
        // Clicking "Вт" twice turns that day off again, leaving "Пн Ср". The same summary after a
        // restart shows the days were stored.
        click("Пн")
        click("Ср")
        click("Вт")
        click("Вт")
        click("Сохранить таймер")
        compose.waitFor("Таймер сохранен: Пн Ср")
        restart()
        click("Таймер")
        click("Сохранить таймер")
        compose.waitFor("Таймер сохранен: Пн Ср")
    }

    @Test
    fun playsAChannelOnTheSpi4kaPlayerAndBindsAPhrase() {
        val channels = JSONArray().put(JSONObject().put("id", "101").put("name", "Первый HD"))
        // The player id is built from the account id. The player holds one group with one channel
        // whose id is "101".
        registerPlayerRemote("player-${account.getInt("id")}", account, JSONArray().put(JSONObject().put("title", "Кино").put("channels", channels)))
        mode("SPI4KA")
        compose.waitFor("Пульт SPI4KA · player-${account.getInt("id")}")
        click("Первый HD")
        compose.waitFor("Сейчас: Первый HD")
        val player = playerRemotes["player-${account.getInt("id")}"]!!
        assertEquals("101", player.nowPlaying!!.getString("id"))

        compose.onNodeWithText("Фраза для канала").performTextInput("включи первый")
        // With a phrase typed, the first "Фраза" node switches the next channel tap into binding.
        // The player records play_channel first and bind_phrase after it.
        all("Фраза")[0].performClick()
        click("Первый HD")
        compose.waitUntil(10_000) { player.phrases.has("включи первый") }
        assertEquals("101", player.phrases.getJSONObject("включи первый").getString("id"))
        assertEquals(listOf("play_channel", "bind_phrase"), player.commands.map { it.getString("action") })
    }

    @Test
    fun wireRulesPairingSecretAndManualHosts() {
        // varint and field encoding
        assertEquals(listOf(0x08, 0xAC, 0x02), ProtoWire.varint(1, 300).map { it.toInt() and 0xff })
        // Decoded fields keep their written order, and the varint -1 decodes back to -1.
        val fields = ProtoWire.fields(ProtoWire.message(ProtoWire.varint(1, 2), ProtoWire.string(3, "hi"), ProtoWire.varint(2, -1)))
        assertEquals(listOf(1, 3, 2), fields.map { it.number })
        assertEquals("hi", String(fields[1].bytes))
        assertEquals(-1, fields[2].int)
        val frame = java.io.ByteArrayOutputStream().also { ProtoWire.writeFrame(it, ByteArray(300)) }.toByteArray()
        assertEquals(300, ProtoWire.readFrame(frame.inputStream()).size)
        // The length prefix 0x80 0x80 0x20 announces 32 << 14 = 524,288 bytes that the stream does
        // not hold, and readFrame must fail on it.
        assertTrue(runCatching { ProtoWire.readFrame(byteArrayOf(0x80.toByte(), 0x80.toByte(), 0x20).inputStream()) }.isFailure)

        // the pairing secret: SHA-256 over both keys and the code's last 4 digits; its first byte is the code's first 2
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }
        val client = SelfSignedCertificate.generate(keys.generateKeyPair(), CertificateSignature.Sha256)
        val server = SelfSignedCertificate.generate(keys.generateKeyPair(), CertificateSignature.Sha1)
        // Tries all 256 values of the first byte with the fixed suffix A1B2, and expects exactly
        // one to be accepted.
        val check = (0..255).single { runCatching { PairingSecret.create(client, server, "%02XA1B2".format(it)) }.isSuccess }
        // The code is built in lowercase hex and then uppercased, and it gives the same accepted
        // secret.
        val secret = PairingSecret.create(client, server, "%02xa1b2".format(check).uppercase())
        assertEquals(32, secret.size)
        assertEquals(check, secret[0].toInt() and 0xff)
        // The next first-byte value is rejected with IllegalArgumentException.
        assertTrue(runCatching { PairingSecret.create(client, server, "%02XA1B2".format((check + 1) % 256)) }.exceptionOrNull() is IllegalArgumentException)

        // hand-typed TVs
        val manual = RemoteDiscovery.manualRemoteV2("https://tv.local:7000/remote, a4-5e-60-e8-1f-2b")
        assertEquals(listOf("tv.local", "7000", "6467", "A4:5E:60:E8:1F:2B"), listOf(manual.host, "${manual.remotePort}", "${manual.pairingPort}", manual.macAddress))
        // A port that is not a number falls back to 6466.
        assertEquals(6466, RemoteDiscovery.manualRemoteV2("tv.local:abc").remotePort)
        // The id depends on host and port only, so it is the same with or without a MAC.
        assertEquals(manual.id, RemoteDiscovery.manualRemoteV2("tv.local:7000").id)
        assertEquals("", RemoteDiscovery.manualRemoteV2("tv.local").macAddress)
    }
}
