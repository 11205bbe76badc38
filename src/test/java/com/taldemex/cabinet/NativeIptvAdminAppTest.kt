/*
 * Tests the IPTV admin under brand "clientsiptv" with no login screen. seed() fills IptvAdminState
 * with two categories, one channel, two clients, a per-client source and a template source. It
 * then gets a real access token from TestServer by issuing a login code and exchanging it, and
 * stores that token in the "native_iptv_admin" preferences. Each test moves between tabs and
 * checks selection state, system side effects such as the clipboard and the started intent, or the
 * source rows left in IptvAdminState. Scenarios close through use, and tearDown also calls
 * closeApps().
 */
package com.taldemex.cabinet

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.taldemex.cabinet.stubs.IptvAdminState
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

/** The IPTV admin as its brand starts it, signed in with the hub's token. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class NativeIptvAdminAppTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    @After fun tearDown() = closeApps()

    private val context: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * The seeded rows are kept so tests compare the ids the server assigned instead of hard-coding
     * them.
     */
    private lateinit var news: JSONObject
    private lateinit var ivan: JSONObject
    private lateinit var olga: JSONObject
    private lateinit var template: JSONObject

    @Before
    fun seed() {
        val server = TestServer.server
        // All four lists are cleared before seeding, so contents and ids do not carry over from an
        // earlier test.
        listOf(IptvAdminState.categories, IptvAdminState.channels, IptvAdminState.sources, IptvAdminState.clients).forEach { it.clear() }
        news = IptvAdminState.add(IptvAdminState.categories, JSONObject().put("name", "Новости"))
        IptvAdminState.add(IptvAdminState.categories, JSONObject().put("name", "Кино"))
        // The channel points to the first category by id, so it appears only under that category.
        IptvAdminState.add(IptvAdminState.channels, JSONObject().put("name", "Новости 24").put("category_id", news.getInt("id")).put("stream_url", "http://tv.local/n24.m3u8"))
        ivan = IptvAdminState.add(IptvAdminState.clients, JSONObject().put("name", "Иван Петров"))
        olga = IptvAdminState.add(IptvAdminState.clients, JSONObject().put("name", "Ольга Смирнова"))
        IptvAdminState.add(IptvAdminState.sources, JSONObject().put("name", "Плейлист Ивана").put("url", "http://tv.local/ivan.m3u").put("client_id", ivan.getInt("id")))
        // is_template marks the source that can be assigned to clients; it has no client_id.
        template = IptvAdminState.add(IptvAdminState.sources, JSONObject().put("name", "Базовый пакет").put("url", "http://tv.local/base.m3u").put("is_template", true))
        val code = server.issueLoginCode(JSONObject().put("name", "admin"))
        // Builds the POST call by hand and passes it straight to exchangeLoginCode without HTTP;
        // the response body is JSON that holds access_token.
        val token = server.exchangeLoginCode(com.taldemex.cabinet.stubs.StubServer.Call("POST", "panel.example", "/", emptyMap(), emptyMap(), JSONObject().put("code", code).toString()))
        // commit() writes synchronously, so the token is saved before launchApp starts the
        // activity.
        context.getSharedPreferences("native_iptv_admin", Context.MODE_PRIVATE).edit()
            .putString("token", JSONObject(String(token.body)).getString("access_token")).commit()
    }

    @Test
    fun categoryThenChannelIsSelectedById() {
        launchApp("clientsiptv").use {
            compose.waitForText("Новости")
            compose.onNodeWithText("Новости").performClick()
            compose.waitForText("Новости 24")
            // Checks that the channel is not selected before the click and is selected after it.
            compose.onNodeWithText("Новости 24").assertIsNotSelected().performClick()
            compose.onNodeWithText("Новости 24").assertIsSelected()
            compose.onNodeWithText("Кино").performClick()
            // Switching to the other category must drop the channel, which belongs only to the
            // first.
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Новости 24").fetchSemanticsNodes().isEmpty() }
        }
    }

    @Test
    fun sourceRowCopiesAndOpensItsAddress() {
        launchApp("clientsiptv").use {
            compose.waitForText("Источники")
            compose.onNodeWithText("Источники").performClick()
            compose.waitForText("Плейлист Ивана")
            compose.onNodeWithText("Копировать").performClick()
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // Copy puts the source's url into the first clip item.
            assertEquals("http://tv.local/ivan.m3u", clipboard.primaryClip!!.getItemAt(0).text.toString())
            compose.onNodeWithText("Открыть").performClick()
            // Robolectric records started activities instead of running them; this returns the
            // VIEW intent that Открыть fired.
            val opened = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            assertEquals("http://tv.local/ivan.m3u", opened.dataString)
        }
    }

    @Test
    fun templateGoesToEveryCheckedClientAndListsUnderThem() {
        launchApp("clientsiptv").use {
            compose.waitForText("Клиенты")
            compose.onNodeWithText("Клиенты").performClick()
            compose.waitForText("Плейлист Ивана")
            // onNode fails on more than one match, so the tab must hold exactly one toggleable
            // node when it is clicked.
            compose.onNode(isToggleable()).performClick()
            compose.onNodeWithText("☐ Иван Петров").performClick()
            compose.onNodeWithText("☐ Ольга Смирнова").performClick()
            compose.onNodeWithText("Базовый пакет").performClick()
            compose.onNodeWithText("Назначить шаблон").performClick()
            // The count in the message equals the number of checked clients, here 2.
            compose.waitForText("Шаблон назначен: 2.")
            // A client's sources are listed comma-separated: its own playlist first, then the
            // assigned template copy.
            compose.waitForText("Плейлист Ивана, Базовый пакет")
            // Assignment copies the template: each copy keeps the name, has is_template false and
            // carries its client's id.
            val copies = IptvAdminState.sources.filter { it.optString("name") == "Базовый пакет" && !it.optBoolean("is_template") }
            assertEquals(setOf(ivan.getInt("id"), olga.getInt("id")), copies.map { it.getInt("client_id") }.toSet())
        }
    }

    @Test
    fun listEditorSavesNameAndChannels() {
        launchApp("clientsiptv").use {
            compose.waitForText("Источники")
            compose.onNodeWithText("Источники").performClick()
            compose.waitForText("Плейлист Ивана")
            compose.onNodeWithText("Плейлист Ивана").performClick()
            compose.waitForText("Редактор списка")
            compose.onNodeWithText("Каналы").performClick()
            compose.onNodeWithText("Новости").performClick()
            compose.waitForText("Новости 24")
            compose.onNodeWithText("Новости 24").performClick()
            // The typed text lands before the existing name, as the assertion on the saved name
            // shows.
            compose.onNodeWithText("Название").performTextInput("Семейный ")
            compose.onNodeWithText("Добавить канал").performClick()
            compose.onNodeWithText("Сохранить список").performClick()
            compose.waitForText("Список сохранён.")
            val saved = IptvAdminState.sources.first { it.optInt("client_id") == ivan.getInt("id") }
            assertEquals("Семейный Плейлист Ивана", saved.getString("name"))
            // channel_ids is a JSONArray of ids; its first entry must be the only seeded channel.
            assertEquals(IptvAdminState.channels.first().getInt("id"), (saved.get("channel_ids") as JSONArray).getInt(0))
        }
    }
}
