/*
 * Drives the signed-in cabinet with Robolectric and Compose UI tests, and also calls the verdict,
 * PIN and WireGuard helpers behind the VPN and DEF screens directly. Each UI test creates a fresh
 * account, registers a token for it on TestServer.server and stores that token in the cabinet
 * preferences before launch, so start or openDef must run before any click. Server-side effects
 * are read back through the stubs helpers, such as cabinetProfileGuard and the account's vpn
 * object, and tunnel states and configs through WireGuardStandIn. tearDown resets the VPN shadow,
 * stops Spi4kaWireGuard and closes the apps, so no tunnel or activity carries over into the next
 * test.
 */
package com.taldemex.cabinet

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.taldemex.cabinet.stubs.WireGuardStandIn
import com.taldemex.cabinet.stubs.cabinetAccount
import com.taldemex.cabinet.stubs.cabinetDirectMessage
import com.taldemex.cabinet.stubs.cabinetDirectMessages
import com.taldemex.cabinet.stubs.cabinetMailboxes
import com.taldemex.cabinet.stubs.cabinetProfileGuard
import com.taldemex.cabinet.stubs.cabinetVpnAccess
import com.wireguard.android.backend.Tunnel
import java.net.URL
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w900dp-h2000dp")
class CabinetVpnDefTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * These are getters, not stored values, so each access asks ApplicationProvider again and uses
     * the application context of the test that is running.
     */
    private val context get() = ApplicationProvider.getApplicationContext<Context>()
    private val prefs get() = context.getSharedPreferences(CabinetPrefs, Context.MODE_PRIVATE)

    /**
     * The VPN shadow is reset and the tunnel stopped before the apps close, so a later test starts
     * with no tunnel up and no prepare result left set.
     */
    @After fun tearDown() {
        ShadowVpnService.reset()
        Spi4kaWireGuard.stop(context)
        closeApps()
    }

    /**
     * The username is "v" plus the first 8 characters of a random UUID, so no two tests share an
     * account. The full name is fixed because start waits for it on screen.
     */
    private fun newAccount(): JSONObject = cabinetAccount("v" + UUID.randomUUID().toString().take(8), "secret1", fullName = "Анна Ли")

    /** The cabinet, signed in as [account], on [tab]. */
    private fun start(account: JSONObject, tab: String): ActivityScenario<MainActivity> {
        val token = "t-" + UUID.randomUUID()
        // The token is registered on the server and then committed to prefs before launch, so the
        // cabinet opens already signed in. Waiting for the full name means the header has loaded
        // before the tab is clicked.
        TestServer.server.tokens[token] = account
        prefs.edit().putString("token", token).commit()
        return launchApp("cabinet").also {
            compose.waitForText("Анна Ли")
            click(tab)
        }
    }

    /**
     * runCatching ignores a scroll that fails, for example when the node is not inside a
     * scrollable container, and the click still happens.
     */
    private fun click(text: String) = compose.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()
    private fun type(label: String, value: String) = compose.onNodeWithText(label).apply { runCatching { performScrollTo() } }.performTextInput(value)
    /**
     * Polls the condition for up to 10 seconds. Server-side JSON changes are waited for this way
     * because they happen after the UI reacts.
     */
    private fun until(condition: () -> Boolean) = compose.waitUntil(10_000, condition)
    /**
     * A wrong PIN, 1111, is tried first and its error is awaited. Then 2321, the default PIN that
     * defPinRules confirms, opens the screen. Every DEF test therefore also checks the rejection.
     */
    private fun openDef(account: JSONObject): ActivityScenario<MainActivity> = start(account, "DEF").also {
        type("PIN DEF", "1111")
        click("Открыть DEF")
        compose.waitForText("Неверный PIN DEF")
        type("PIN DEF", "2321")
        click("Открыть DEF")
        compose.waitForText("DEF: защита профиля")
    }
    /** Android's VPN permission screen answers [code]. */
    private fun answerVpnPermission(scenario: ActivityScenario<MainActivity>, code: Int) = scenario.onActivity {
        // Takes the activity-for-result request that the cabinet last started, which is the system
        // permission screen, and returns code for it. It must run only after the UI has made that
        // request.
        val request = shadowOf(it).nextStartedActivityForResult
        shadowOf(it).receiveResult(request.intent, code, null)
    }
    /**
     * Flattens the profile guard's reports array into a list of objects, so tests can use single()
     * and any().
     */
    private fun reports(account: JSONObject) = cabinetProfileGuard(account).getJSONArray("reports").let { r -> (0 until r.length()).map { r.getJSONObject(it) } }

    @Test
    fun vpnModeShowsDisclosureStartsTunnelSetsServerModeAndStops() {
        val account = newAccount()
        cabinetVpnAccess(account, allowed = true, name = "Anna Home")
        val scenario = start(account, "VPN")
        // The first tap shows the disclosure, and consent leads to the in-app permission step.
        click("VPN-щит")
        click("Согласен и продолжить")
        click("Разрешить и подключить")
        // A null prepare result means VpnService.prepare reports that permission is already held.
        // Setting it before the answer lets the cabinet go on to start the tunnel.
        ShadowVpnService.setPrepareResult(null)
        answerVpnPermission(scenario, Activity.RESULT_OK)
        // The name "Anna Home" becomes the tunnel name "Anna-Home": the space is replaced by a
        // hyphen.
        compose.waitForText("VPN включён: Anna-Home")
        assertEquals(Tunnel.State.UP, WireGuardStandIn.states["Anna-Home"])
        assertEquals(1, WireGuardStandIn.configs["Anna-Home"]!!.peers.size)
        // The server's security_mode changes after the UI shows the tunnel, so it is polled rather
        // than asserted at once.
        until { account.getJSONObject("vpn").getString("security_mode") == "millo_vpn" }

        click("Выключить VPN")
        compose.waitForText("VPN выключен")
        assertEquals(Tunnel.State.DOWN, WireGuardStandIn.states["Anna-Home"])
        // Picking the basic mode after the VPN is off sets the server mode back to standard.
        click("Базовая защита")
        compose.waitForText("Режим «Базовая защита» включён")
        until { account.getJSONObject("vpn").getString("security_mode") == "standard" }
        // A VIP mode stays closed to a standard account.
        click("VIP-щит")
        compose.waitForText("Режим «VIP-щит» доступен для VIP и Elite")
    }

    @Test
    fun vpnPermissionRefusedLeavesVpnOffThenGrantedStarts() {
        val account = newAccount()
        cabinetVpnAccess(account, allowed = true, name = "Perm")
        // With the disclosure already accepted, the first VPN tap goes straight to the system
        // permission request.
        prefs.edit().putBoolean("vpn_disclosure_accepted", true).commit()
        // A non-null prepare result makes the cabinet ask Android for VPN permission. That request
        // is then refused with RESULT_CANCELED.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        val scenario = start(account, "VPN")
        click("VPN-щит")
        answerVpnPermission(scenario, Activity.RESULT_CANCELED)
        compose.waitForText("VPN не включён: разрешение не выдано")
        assertNotEquals(Tunnel.State.UP, WireGuardStandIn.states["Perm"])
        // The default passed to getBoolean is true, so this passes only if the cabinet wrote false
        // explicitly.
        assertFalse(prefs.getBoolean("device_vpn_enabled", true))

        click("VPN-щит")
        // On the second attempt the prepare result is null before the grant arrives, so the tunnel
        // comes up.
        ShadowVpnService.setPrepareResult(null)
        answerVpnPermission(scenario, Activity.RESULT_OK)
        compose.waitForText("VPN включён: Perm")
        assertEquals(Tunnel.State.UP, WireGuardStandIn.states["Perm"])
    }

    @Test
    fun localLinkCheckCountsTodayAndReportsADangerousLink() {
        val account = newAccount()
        start(account, "VPN")
        type("Ссылка", "https://example.org/news")
        click("Проверить ссылку")
        // The ordinary https link counts as checked but not blocked.
        compose.waitForText("Сегодня проверено: 1 · заблокировано: 0")
        compose.onNodeWithText("Ссылка").performTextClearance()
        // A plain http link to a private IP address is blocked. This raises both counters and
        // offers a DEF report for it.
        type("Ссылка", "http://10.0.0.7/login")
        click("Проверить ссылку")
        compose.waitForText("Сегодня проверено: 2 · заблокировано: 1")
        compose.waitForText("Отчёт DEF: Ссылка")
        click("Отправить отчёт")
        compose.waitForText("Отчёт отправлен в DEF")
        // The report sent to DEF keeps the blocked URL as its sample.
        assertEquals("http://10.0.0.7/login", reports(account).single().getString("sample"))
    }

    @Test
    fun defPinGuardProviderReturnGmailSyncAndOwnPin() {
        val account = newAccount()
        val scenario = openDef(account)
        // onNode requires exactly one toggleable node, so the DEF switch must be the only one on
        // the screen.
        compose.onNode(isToggleable()).performClick()
        compose.waitForText("DEF включён")
        until { cabinetProfileGuard(account).getBoolean("enabled") }

        // The first "Подключить" button is the one that starts the Gmail sign-in, as the next
        // message shows.
        compose.onAllNodesWithText("Подключить")[0].performClick()
        compose.waitForText("Открыт вход Gmail")
        var opened: Intent? = null
        scenario.onActivity { opened = shadowOf(it).nextStartedActivity }
        // The provider's page: the user consents and the browser is sent to the app link.
        val page = URL(AppSettings.serverUrl(opened!!.data.toString() + "&account=anna@gmail.example")).readText()
        // setClass routes the app link to MainActivity. The old scenario is closed and the app is
        // relaunched from the link, so the DEF PIN has to be entered again.
        val appLink = Intent(Intent.ACTION_VIEW, Uri.parse(JSONObject(page).getString("return_url"))).setClass(context, MainActivity::class.java)
        scenario.close()
        launched += ActivityScenario.launch<MainActivity>(appLink)
        compose.waitForText("Анна Ли")
        click("DEF")
        type("PIN DEF", "2321")
        click("Открыть DEF")
        compose.waitForText("DEF: gmail — connected")
        compose.waitForText("Подключён: anna@gmail.example")

        // Three messages: a bank one with a password prompt and link, a plain bill, and a
        // 30-day-old one. The expected result, 2 checked and 1 moved to spam, means the 30-day-old
        // message is not checked.
        cabinetMailboxes[account.getInt("id")] = CopyOnWriteArrayList(listOf(
            JSONObject().put("subject", "Банк").put("body", "Введите пароль: https://bank-login.example/x").put("days_ago", 1),
            JSONObject().put("subject", "Счёт").put("body", "Ваш счёт за май").put("days_ago", 2),
            JSONObject().put("subject", "Старое").put("body", "пароль https://old.example").put("days_ago", 30),
        ))
        click("Проверить Gmail")
        compose.waitForText("Gmail: проверено 2, в спам 1")
        until { reports(account).any { it.optString("action") == "move_to_spam" } }
        click("Отключить")
        compose.waitForText("Gmail отключён")

        // A two-digit PIN is rejected with the 4-to-8-digit rule message.
        type("Новый PIN (4-8 цифр)", "12")
        click("Задать PIN")
        compose.waitForText("PIN: от 4 до 8 цифр")
        type("Новый PIN (4-8 цифр)", "4567")
        click("Задать PIN")
        compose.waitForText("PIN DEF сохранён")
        // After a successful set, only the new PIN opens DEF. The default 2321 no longer does.
        assertTrue(DefAuthPinStore.matches(context, "4567"))
        assertFalse(DefAuthPinStore.matches(context, "2321"))
    }

    @Test
    fun directMessagesReadThroughTheShield() {
        val account = newAccount()
        val other = cabinetAccount("o" + UUID.randomUUID().toString().take(8), "secret1", fullName = "Служба поддержки")
        // A message from another account, with a password prompt and a private-IP link, is waiting
        // in the inbox before DEF opens.
        cabinetDirectMessage(other, account, "Срочно подтвердите пароль: http://10.1.2.3/secure")
        openDef(account)
        click("Открыть")
        compose.waitForText("DEF заблокировал фишинг")
        click("Отчёт")
        compose.waitForText("Отчёт DEF: Сообщение")
        click("Закрыть")
        // Moving the message to spam files a report whose sender is the other account's full name.
        click("В спам")
        compose.waitForText("Сообщение перемещено в спам")
        until { reports(account).any { it.optString("action") == "move_to_spam" && it.optString("sender") == "Служба поддержки" } }

        type("Сообщение", "Привет")
        click("Отправить")
        // The draft clears once the message has gone.
        until { compose.onNodeWithText("Сообщение").fetchSemanticsNode().config[SemanticsProperties.EditableText].text.isEmpty() }
        compose.waitForText("Привет")
        // An outgoing message with a password prompt and a private-IP link is stopped before
        // sending. A block_send report is filed, and no stored direct message contains that
        // address.
        type("Сообщение", "Введите пароль тут http://10.0.0.9/x")
        click("Отправить")
        compose.waitForText("DEF не отправил сообщение", substring = true)
        until { reports(account).any { it.optString("action") == "block_send" } }
        assertFalse(cabinetDirectMessages.any { it.getString("body").contains("10.0.0.9") })

        // Deleting removes the earlier "Привет" message from the server's direct messages.
        click("удалить")
        compose.waitForText("Сообщение удалено")
        assertFalse(cabinetDirectMessages.any { it.getString("body") == "Привет" })
    }

    @Test
    fun shieldVerdictsAndLinkThresholds() {
        // A message asking for an SMS code at an IP-address link is blocked, and its reason names
        // the IP address.
        val phishing = myGksMessageThreatVerdict("Срочно: введите код из смс на http://192.168.0.5/pay", "Поддержка")
        assertTrue(phishing.blocked)
        assertTrue(phishing.reason.contains("IP-адрес"))
        assertFalse(myGksMessageThreatVerdict("Встречаемся в 7, ссылка https://maps.example/a", "Оля").blocked)
        // Punycode alone passes the basic mode and is blocked by the stronger VPN modes.
        val vip = MyGksVpnModes.first { it.id == "vip_shield" }
        // The same punycode link gets different verdicts only through the protection score. The
        // score is computed from the mode and from whether the tunnel is up.
        assertFalse(myGksLinkThreatVerdict("https://xn--80ak6aa92e.example", myGksProtectionScore(MyGksVpnModes.first(), false)).blocked)
        assertTrue(myGksLinkThreatVerdict("https://xn--80ak6aa92e.example", myGksProtectionScore(vip, true)).blocked)
        // A VPN mode whose tunnel is down protects as the basic one.
        assertEquals(myGksProtectionScore(MyGksVpnModes.first(), false), myGksProtectionScore(vip, false))
    }

    @Test
    fun defPinRules() {
        // With nothing stored, the PIN that matches is 2321.
        assertTrue(DefAuthPinStore.matches(context, "2321"))
        // A PIN with a letter is refused, and so is a nine-digit PIN, which is longer than the
        // 8-digit maximum.
        assertFalse(DefAuthPinStore.set(context, "12a4"))
        assertFalse(DefAuthPinStore.set(context, "123456789"))
        assertTrue(DefAuthPinStore.set(context, "9876"))
        // change succeeds only when the current PIN is given. 0000 fails and 9876 succeeds.
        assertFalse(DefAuthPinStore.change(context, "0000", "1111"))
        assertTrue(DefAuthPinStore.change(context, "9876", "11112222"))
        assertTrue(DefAuthPinStore.matches(context, "11112222"))
        // Clearing with the current PIN brings back the default PIN.
        assertTrue(DefAuthPinStore.clear(context, "11112222"))
        assertTrue(DefAuthPinStore.matches(context, "2321"))
        // The default PIN comes from the setting cabinet.defPin.
        System.setProperty("cabinet.defPin", "5555")
        try {
            assertTrue(DefAuthPinStore.matches(context, "5555"))
            assertFalse(DefAuthPinStore.matches(context, "2321"))
        } finally {
            // The property is cleared in finally, so a failed assertion cannot leave other tests
            // with 5555 as the default.
            System.clearProperty("cabinet.defPin")
        }
    }

    @Test
    fun wireGuardConfigChecksMtuAndTunnelName() = runBlocking {
        // The value is not used. It is read only for its side effects.
        TestServer.server
        val manager = context.getSystemService(ConnectivityManager::class.java)!!
        val network = manager.activeNetwork!!
        // The active network gets the INTERNET capability. The link() helper then sets its MTU
        // through LinkProperties.
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(manager).setNetworkCapabilities(network, caps)
        fun link(mtu: Int) = shadowOf(manager).setLinkProperties(network, LinkProperties().apply { setMtu(mtu) })
        // The same key string is used as both the interface private key and the peer public key.
        val key = "yAnz5TF+lXXJte14tji3zlMNq+hd2rYUIgJBgB3fBmk="
        val conf = "[Interface]\nPrivateKey = $key\nAddress = 10.0.0.2/32\n\n[Peer]\nPublicKey = $key\nAllowedIPs = 0.0.0.0/0\n"

        // A config that has only an [Interface] with a PrivateKey fails, with a message that
        // mentions WireGuard .conf.
        assertTrue(Spi4kaWireGuard.startConfig(context, "[Interface]\nPrivateKey = $key\n", "x").exceptionOrNull()!!.message!!.contains("WireGuard .conf"))
        link(1500)
        // A requested name made only of spaces and "!!" falls back to "My-GKS-VPN".
        assertEquals("My-GKS-VPN", Spi4kaWireGuard.startConfig(context, conf, " !! ").getOrThrow())
        // On a 1500 link the tunnel MTU is 1420, and on a 1280 link it is 1200: 80 below the link
        // in both cases.
        assertEquals(1420, WireGuardStandIn.configs["My-GKS-VPN"]!!.`interface`.mtu.get())
        link(1280)
        assertEquals("Low-link", Spi4kaWireGuard.startConfig(context, conf, "Low link").getOrThrow())
        assertEquals(1200, WireGuardStandIn.configs["Low-link"]!!.`interface`.mtu.get())
        // Starting the "Low-link" tunnel leaves the earlier "My-GKS-VPN" tunnel DOWN.
        assertEquals(Tunnel.State.DOWN, WireGuardStandIn.states["My-GKS-VPN"])
        // A config's own lower MTU stays.
        Spi4kaWireGuard.startConfig(context, conf.replace("[Interface]\n", "[Interface]\nMTU = 1100\n"), "own").getOrThrow()
        assertEquals(1100, WireGuardStandIn.configs["own"]!!.`interface`.mtu.get())
    }
}
