/*
 * Exercises the clients-and-users admin through Robolectric and the Compose test rule, with
 * ClientsUsers holding the accounts, clients and passwords on the server side. Each test seeds
 * that state, then reaches the screen in one of two ways: it starts the app under its own brand
 * with a one-time code, or it opens the hub, sets a PIN and taps the Users tile. Assertions check
 * both the on-screen status text and the JSON held in ClientsUsers, so a passing test shows the
 * request reached the server and not only that the UI changed. clearPanel runs before every test
 * and close runs after it.
 */
package com.taldemex.cabinet

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.taldemex.cabinet.stubs.ClientsUsers
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The clients+users admin (brand "clientsusers", and the hub's Users tile) against the stand-in panel. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h3000dp")
class ClientsUsersTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Keeps the launched activity referenced; teardown closes apps through closeApps() rather than
     * through this field.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun close() {
        closeApps()
    }

    @Before
    fun clearPanel() {
        // ClientsUsers is reached statically, so its collections outlive a single test; clearing
        // all three keeps rows and passwords from leaking between tests.
        ClientsUsers.accounts.clear()
        ClientsUsers.clients.clear()
        ClientsUsers.passwords.clear()
    }

    /**
     * Every call issues a new one-time code for the same operator identity, so start() and
     * setUpPin each get their own code.
     */
    private fun code() = TestServer.server.issueLoginCode(JSONObject().put("name", "Оператор Анна"))

    /**
     * The alias is the username plus "-alias" and segment_title is blank, which the row-title
     * checks rely on; callers override fields with put before adding the row.
     */
    private fun account(username: String) = JSONObject().put("username", username).put("login_alias", "$username-alias")
        .put("role", "operator").put("segment_title", "")

    /** The app on its own (brand "clientsusers"), signed in with a one-time code from the panel. */
    private fun start() {
        scenario = launchApp("clientsusers")
        // The first wait allows 60 s because the code field only appears once the app has started;
        // later waits use the default timeout.
        compose.waitForText("Код входа из панели", timeoutMs = 60_000)
        compose.onNodeWithText("Код входа из панели").performTextInput(code())
        compose.onNodeWithText("Войти").performClick()
        // This message marks the account list as loaded after sign-in, so tests touch rows only
        // after it appears.
        compose.waitForText("Аккаунты обновлены.")
    }

    @Test
    fun hubUsersTileOpensAccountsWithTheHubSession() {
        ClientsUsers.accounts += account("anna")
        scenario = launchApp("adminhub")
        // The hub's session is what the Users tile reuses, so this test has no second login.
        compose.setUpPin("123456", code())
        compose.waitForText("Клиенты и пользователи")
        compose.onNodeWithText("Клиенты и пользователи").performClick()
        compose.waitForText("Аккаунты обновлены.")
        // A blank segment_title shows the user name as the row's title.
        compose.onNodeWithText("anna").assertExists()
        // The row subtitle is alias · username · role; account("anna") gives "anna-alias · anna ·
        // operator".
        compose.onNodeWithText("anna-alias · anna · operator").assertExists()
        // This account is added after the list has loaded, so it shows only once Обновить
        // re-fetches; its non-blank segment_title becomes the row title.
        ClientsUsers.accounts += account("boris").put("segment_title", "Продажи")
        compose.onNodeWithText("Обновить").performClick()
        compose.waitForText("Продажи")
        compose.onNodeWithText("boris-alias · boris · operator").assertExists()
    }

    @Test
    fun accountPasswordIsSetFromItsRowAndAnEmptyOneRefused() {
        ClientsUsers.accounts += account("anna")
        start()
        compose.onNodeWithText("Пароль").performClick()
        // The server refuses an empty password; the job shows its answer and sets nothing.
        compose.waitForText("HTTP 400: Пароль не может быть пустым")
        // Account passwords are keyed "account:<username>"; a null value shows the refused request
        // stored nothing.
        assertNull(ClientsUsers.passwords["account:anna"])
        compose.onNodeWithText("Новый пароль аккаунта").performTextReplacement("s3cret!")
        compose.onNodeWithText("Пароль").performClick()
        compose.waitForText("Пароль аккаунта изменен.")
        assertEquals("s3cret!", ClientsUsers.passwords["account:anna"])
        // No node carries the typed password after the save, so it is neither left in the field
        // nor echoed in the message.
        compose.onAllNodesWithText("s3cret!").assertCountEquals(0)
    }

    @Test
    fun activityChipsFilterClientsByStatus() {
        ClientsUsers.addClient(JSONObject().put("full_name", "Иван Петров").put("client_code", "ivan"))
        // Only this client has status "blocked"; the other has no status field and is hidden by
        // the blocked filter.
        ClientsUsers.addClient(JSONObject().put("full_name", "Ольга Ким").put("client_code", "olga").put("status", "blocked"))
        start()
        compose.waitForText("Ольга Ким")
        compose.onNodeWithText("Заблокированные").performClick()
        // waitForText can only wait for something to appear, so waitUntil polls for up to 10 s
        // until the unblocked client is gone.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Иван Петров").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Ольга Ким").assertExists()
        compose.onNodeWithText("Все").performClick()
        compose.waitForText("Иван Петров")
    }

    @Test
    fun resetLoginAttemptsReportsClearedOrNone() {
        // addClient returns the stored JSONObject, so later asserts read the same object the
        // server changes.
        val client = ClientsUsers.addClient(JSONObject().put("full_name", "Иван Петров").put("client_code", "ivan").put("failed_login_attempts", 3))
        start()
        compose.waitForText("Иван Петров")
        compose.onNodeWithText("Открыть").performClick()
        // With 3 failed attempts the first reset reports success and sets the counter to 0; the
        // second press finds 0 and reports that there was no lockout.
        compose.onNodeWithText("Сбросить попытки").performClick()
        compose.waitForText("Попытки входа сброшены. Клиент может войти снова.")
        assertEquals(0, client.optInt("failed_login_attempts"))
        compose.waitForText("Неудачных попыток входа: 0")
        compose.onNodeWithText("Сбросить попытки").performClick()
        compose.waitForText("Активных блокировок входа не было.")
    }

    @Test
    fun clientEditorSavesCreatesSetsPasswordAndDeletes() {
        val client = ClientsUsers.addClient(JSONObject().put("full_name", "Иван Петров").put("client_code", "ivan").put("phone", "+70001112233"))
        start()
        compose.waitForText("Иван Петров")
        compose.onNodeWithText("Открыть").performClick()
        compose.onNodeWithText("ФИО").performTextReplacement("Иван Сидоров")
        compose.onNodeWithText("Заметка").performTextReplacement("VIP")
        // In the editor, toggle 0 is "active" and toggle 1 is "verified"; turning "active" off is
        // saved as status "blocked".
        compose.onAllNodes(isToggleable())[0].performClick() // "Активен" off
        compose.onAllNodes(isToggleable())[1].performClick() // "Подтвержден" on
        compose.onNodeWithText("Сохранить").performClick()
        compose.waitForText("Клиент сохранен.")
        assertEquals("Иван Сидоров", client.getString("full_name"))
        assertEquals("blocked", client.getString("status"))
        assertEquals(true, client.getBoolean("is_verified"))
        // The phone was not edited, and it must survive the save unchanged.
        assertEquals("+70001112233", client.getString("phone"))
        // A change made on the server shows after "Обновить" in the card.
        client.put("note", "с сервера")
        // Index 1 because two Обновить buttons exist; the second belongs to the open card.
        compose.onAllNodesWithText("Обновить")[1].performClick()
        compose.waitForText("с сервера")

        compose.onNodeWithText("Сменить пароль").performClick()
        compose.waitForText("HTTP 400: Пароль не может быть пустым")
        compose.onNodeWithText("Новый пароль клиента").performTextReplacement("pw-123")
        compose.onNodeWithText("Сменить пароль").performClick()
        compose.waitForText("Пароль клиента изменен.")
        // Client passwords are keyed "client:<id>", unlike accounts, which are keyed by username.
        assertEquals("pw-123", ClientsUsers.passwords["client:" + client.getInt("id")])

        // Editing the login and pressing Создать adds a second client built from the card; the
        // card then shows the new client's id.
        compose.onNodeWithText("Логин").performTextReplacement("ivan2")
        compose.onNodeWithText("Создать").performClick()
        compose.waitForText("Клиент создан.")
        assertEquals(listOf("ivan", "ivan2"), ClientsUsers.clients.map { it.getString("client_code") })
        compose.onNodeWithText("Клиент #" + ClientsUsers.clients[1].getInt("id")).assertExists()

        // Удалить removes the client the card now shows, the newly created one, and leaves the
        // original.
        compose.onNodeWithText("Удалить").performClick()
        compose.waitForText("Клиент удален.")
        assertEquals(listOf("ivan"), ClientsUsers.clients.map { it.getString("client_code") })
        // Deleting closes the editor; opening and then closing a card again must also leave no
        // Сохранить button.
        compose.onAllNodesWithText("Сохранить").assertCountEquals(0)
        compose.onNodeWithText("Открыть").performClick()
        compose.onNodeWithText("Закрыть").performClick()
        compose.onAllNodesWithText("Сохранить").assertCountEquals(0)
        assertFalse(ClientsUsers.clients.isEmpty())
    }
}
