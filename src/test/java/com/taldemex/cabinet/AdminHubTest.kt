/*
 * Shares two sign-in helpers with the other hub tests and checks the admin hub's own shell.
 * setUpPin fills the first-start protection form, whose panel code also signs the hub in. logIn
 * signs in again with a fresh code after a logout. The tests cover the PIN lock and its idle
 * timeout, code login and logout with the tokens they store, and the analytics events sent when
 * the app opens and when a tile opens. Each test launches MainActivity as the "adminhub" brand,
 * and closeApps closes it afterwards.
 */
package com.taldemex.cabinet

import android.content.Context
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import com.taldemex.cabinet.stubs.analyticsEvents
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

/** The first start's protection: a PIN and a code from the panel, which also signs the hub in. */
internal fun ComposeTestRule.setUpPin(pin: String, code: String = TestServer.server.issueLoginCode(JSONObject().put("name", "Оператор Анна").put("email", "anna@clients.example"))) {
    // The protection form shows only on a first start or after a reset. Calling this at any other
    // time times out here.
    waitForText("Защита приложения")
    onNodeWithText("Новый PIN 6 цифр").performTextInput(pin)
    onNodeWithText("Повтор PIN").performTextInput(pin)
    // The code field and the save button can sit below the fold, so both are scrolled to before
    // use.
    onNodeWithText("Код входа из панели").performScrollTo().performTextInput(code)
    onNodeWithText("Сохранить защиту").performScrollTo().performClick()
}

/**
 * Each call issues a new single-use login code from the stub, with a name and an email.
 */
internal fun ComposeTestRule.logIn() {
    val code = TestServer.server.issueLoginCode(JSONObject().put("name", "Оператор Анна").put("email", "anna@clients.example"))
    waitForText("Код входа")
    // The field may still hold an earlier wrong code; performTextInput would add to it.
    onNodeWithText("Код входа").performTextClearance()
    onNodeWithText("Код входа").performTextInput(code)
    onNodeWithText("Войти").performClick()
    waitForText("Портал управления")
}

/** The admin hub as MainActivity starts it (brand "adminhub"): app lock, code login, module grid, usage events. */
@RunWith(RobolectricTestRunner::class)
class AdminHubTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    @After fun tearDown() = closeApps()

    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @Test
    fun firstStartSetsPinThenLockOpensOnlyWithIt() {
        launchApp("adminhub").use {
            // A code the server does not know must stop the PIN from being stored.
            compose.setUpPin("123456", code = "000000")
            compose.waitForText("Введите действующий код входа из панели.")
            assertFalse(AdminLocalSecurity(context).configured)
            compose.onNodeWithText("Код входа из панели").performTextClearance()
            compose.onNodeWithText("Код входа из панели").performTextInput(TestServer.server.issueLoginCode(JSONObject().put("name", "Оператор Анна")))
            compose.onNodeWithText("Сохранить защиту").performScrollTo().performClick()
            compose.waitForText("Портал управления")
        }
        launchApp("adminhub").use {
            compose.waitForText("Приложение заблокировано")
            // The app is relaunched, so it starts at the lock screen.
            compose.onNodeWithText("PIN").performTextInput("654321")
            compose.onNodeWithText("Разблокировать").performClick()
            compose.waitForText("Неверный PIN.")
            // performTextInput adds to what the field holds, so this passes only if the failed
            // attempt left the PIN field empty.
            compose.onNodeWithText("PIN").performTextInput("123456")
            compose.onNodeWithText("Разблокировать").performClick()
            compose.waitForText("Портал управления")
        }
    }

    @Test
    fun idleTimeoutLocksOnResume() {
        launchApp("adminhub").use { scenario ->
            compose.setUpPin("123456")
            compose.waitForText("Портал управления")
            // last_activity is set 181 seconds back, just over three minutes, before the activity
            // stops.
            context.getSharedPreferences("native_admin_hub_security", Context.MODE_PRIVATE).edit()
                .putLong("last_activity", System.currentTimeMillis() - 181_000L).commit()
            scenario.moveToState(Lifecycle.State.CREATED)
            // It is written again after the move to CREATED, since stopping may record fresh
            // activity. The value seen on resume must be the old one.
            context.getSharedPreferences("native_admin_hub_security", Context.MODE_PRIVATE).edit()
                .putLong("last_activity", System.currentTimeMillis() - 181_000L).commit()
            scenario.moveToState(Lifecycle.State.RESUMED)
            compose.waitForText("Приложение заблокировано")
        }
    }

    @Test
    fun codeLoginSeedsSubAppsAndLogoutClearsThem() {
        launchApp("adminhub").use {
            compose.setUpPin("123456")
            compose.waitForText("Портал управления")
            compose.onNodeWithText("Выйти").performClick()
            compose.waitForText("Код входа")
            compose.onNodeWithText("Код входа").performTextInput("000000")
            compose.onNodeWithText("Войти").performClick()
            // An unknown code is refused with a message and leaves the hub signed out.
            compose.waitForText("Код не найден", substring = true)
            compose.logIn()
            compose.waitForText("Оператор Анна")
            val vpnPrefs = context.getSharedPreferences("native_clients_vpn", Context.MODE_PRIVATE)
            val token = vpnPrefs.getString("token", null)
            // A code login also stores a token for the VPN sub-app, and the stub server knows that
            // token.
            assertTrue(token != null && TestServer.server.tokens.containsKey(token))
            compose.onNodeWithText("Выйти").performClick()
            compose.waitForText("Код входа")
            // Logout clears both the sub-app's token and the hub's own.
            assertNull(vpnPrefs.getString("token", null))
            assertNull(context.getSharedPreferences("native_admin_hub", Context.MODE_PRIVATE).getString("token", null))
        }
    }

    @Test
    fun openingATileShowsItsModuleAndRecordsTheOpen() {
        launchApp("adminhub").use {
            compose.setUpPin("123456")
            compose.waitForText("Портал управления")
            compose.onNodeWithText("Портал управления").performClick()
            compose.waitForText("← Модули")
            // Opening a tile sends an analytics event with the module's path. It arrives from
            // another thread, hence the wait.
            compose.waitUntil(5_000) { analyticsEvents.any { it.optString("path") == "/app/portal" } }
            // The event carries the hub brand's host.
            assertEquals("brandhub.example", analyticsEvents.last { it.optString("path") == "/app/portal" }.optString("host"))
            compose.onNodeWithText("← Модули").performClick()
            compose.waitForText("Портал управления")
        }
    }

    @Test
    fun appUsageEventsReachTheServer() {
        launchApp("adminhub").use {
            // An app_open event is sent on launch, before any PIN is set.
            compose.waitUntil(5_000) { analyticsEvents.any { it.optString("event_type") == "app_open" } }
            val event = analyticsEvents.first { it.optString("event_type") == "app_open" }
            // The event names its source as the platform plus the brand, and its page title as the
            // app's display name.
            assertEquals("android:adminhub", event.optString("source_app"))
            assertEquals("Sampleco Admin", event.optString("page_title"))
        }
    }
}
