/*
 * Robolectric tests drive the signed-in cabinet's browser: tabs, address entry, desktop mode,
 * bookmarks and history, load errors, location prompts, links from other apps and the local AI
 * sheet. A WebView loads nothing here, so each test calls the app's own WebViewClient,
 * WebChromeClient and JavaScript bridge by hand through Robolectric shadows, in the order a real
 * page would. page and aiPage find the WebViews by walking the activity's view tree. aiPage is the
 * only one carrying the LocalAiBridge interface.
 */
package com.taldemex.cabinet

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.GeolocationPermissions
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.taldemex.cabinet.stubs.cabinetAccount
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The browser in the signed-in cabinet. A WebView loads no page under Robolectric: the tests play
 * the WebView's part by calling the app's own clients and bridge as a real WebView would.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w900dp-h1800dp")
class BrowserGksExperienceTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Launched per test; lateinit because some tests start the activity themselves.
     */
    private lateinit var app: ActivityScenario<MainActivity>
    private val context get() = ApplicationProvider.getApplicationContext<Context>()

    @After
    fun tearDown() { if (::app.isInitialized) app.close() }

    /** Opens the cabinet signed in, then its browser. */
    private fun openBrowser() {
        val token = "t-" + UUID.randomUUID()
        // A random login per sign-in, including the second one in the restart test.
        TestServer.server.tokens[token] = cabinetAccount("b" + UUID.randomUUID().toString().take(8), "secret1", fullName = "Ян Ли")
        context.getSharedPreferences(CabinetPrefs, Context.MODE_PRIVATE).edit().putString("token", token).commit()
        app = launchApp("cabinet")
        click("WEB")
        compose.waitForText("Браузер GKS")
    }

    /**
     * Takes the first match; the scroll is wrapped in runCatching because nodes outside a
     * scrollable container throw on performScrollTo.
     */
    private fun click(text: String) = compose.onAllNodesWithText(text).onFirst().apply { runCatching { performScrollTo() } }.performClick()
    /**
     * Waits up to 5 s until no node carries this text.
     */
    private fun gone(text: String) = compose.waitUntil(5_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    private fun webViews(): List<WebView> {
        val found = mutableListOf<WebView>()
        fun walk(view: View) {
            // Collects WebViews depth-first and does not look inside a WebView itself.
            if (view is WebView) found += view else if (view is ViewGroup) (0 until view.childCount).forEach { walk(view.getChildAt(it)) }
        }
        app.onActivity { walk(it.window.decorView) }
        return found
    }

    /** The page WebView on screen (the AI page is the one with the bridge). */
    private fun page(): WebView { compose.waitForIdle(); return webViews().single { shadowOf(it).getJavascriptInterface(LocalAiBridge) == null } }
    private fun aiPage(): WebView { compose.waitForIdle(); return webViews().single { shadowOf(it).getJavascriptInterface(LocalAiBridge) != null } }

    /** Types into the address field and loads it; the WebView then reports the page as loaded. */
    private fun go(typed: String): WebView {
        // The first text field is the address bar; the IME action submits it.
        compose.onAllNodes(hasSetTextAction()).onFirst().apply { performTextInput(typed) }.performImeAction()
        val view = page()
        // The view must have been given the address from gksAddressUrl, passed through
        // AppSettings.serverUrl.
        assertEquals(AppSettings.serverUrl(gksAddressUrl(typed)), shadowOf(view).lastLoadedUrl)
        // Reported on the main thread once Compose is idle, as a real WebView would report it
        // after loading.
        compose.runOnIdle { shadowOf(view).webViewClient.onPageFinished(view, gksAddressUrl(typed)) }
        return view
    }

    private fun home() = compose.onNodeWithContentDescription("Домой").performClick()

    @Test
    fun tabsAddressAndDesktopMode() {
        openBrowser()
        val first = go("one.test/a")
        click("+")
        compose.waitForText("Браузер GKS")
        val second = go("two words")
        // Text with a space becomes a search query, with the space encoded as "+".
        assertEquals("https://search.example/search?q=two+words", gksAddressUrl("two words"))
        // A new tab gets its own WebView instance.
        assertTrue(first !== second)
        // Tabs are labelled with their URL; clicking one makes its WebView the attached page
        // again.
        click("https://one.test/a")
        assertTrue(page() === first)
        click("ПК-версия")
        // Desktop mode switches to a user agent containing "X11" and reloads the tab exactly once.
        compose.runOnIdle { assertTrue(first.settings.userAgentString.contains("X11")) }
        assertEquals(1, shadowOf(first).reloadInvocations)
        // Closing the first tab leaves the second tab's WebView on screen.
        compose.onAllNodesWithContentDescription("Закрыть вкладку")[0].performClick()
        gone("https://one.test/a")
        assertTrue(page() === second)
    }

    @Test
    fun quickLinksOpenTheirTargetsAndTheAiSheet() {
        openBrowser()
        click("Поиск")
        compose.waitForIdle()
        // The "Поиск" quick link loads the search home page through the server URL.
        assertEquals(AppSettings.serverUrl("https://search.example"), shadowOf(page()).lastLoadedUrl)
        home()
        click("Локальный ИИ")
        compose.waitForText("Что можно сделать")
    }

    @Test
    fun bookmarksAndHistoryStayAcrossARestart() {
        openBrowser()
        go("one.test/a")
        // Bookmarks only the first page; the second is just visited.
        click("В закладки")
        home()
        go("two.test/b")
        home()
        compose.waitForText("Закладки")
        app.close()
        openBrowser()
        compose.waitForText("https://two.test/b")
        // After the restart one.test/a shows twice: once as a bookmark and once in history.
        assertEquals(2, compose.onAllNodesWithText("https://one.test/a").fetchSemanticsNodes().size)
        click("https://one.test/a")
        compose.waitForIdle()
        assertEquals("https://one.test/a", shadowOf(page()).lastLoadedUrl)
        home()
        // The first "Удалить" removes the bookmark, and the "Закладки" section disappears with it.
        compose.onAllNodesWithContentDescription("Удалить")[0].performClick()
        gone("Закладки")
        assertTrue(loadGksBookmarks(context.getSharedPreferences(BrowserPrefs, Context.MODE_PRIVATE)).isEmpty())
        // With the bookmark gone, the second "Удалить" removes the one.test/a history row while
        // two.test/b stays.
        compose.onAllNodesWithContentDescription("Удалить")[1].performClick()
        gone("https://one.test/a")
        compose.waitForText("https://two.test/b")
        click("Очистить историю")
        // The clear button asks for confirmation before history is erased.
        click("Очистить")
        gone("История")
        assertTrue(loadGksVisits(context.getSharedPreferences(BrowserPrefs, Context.MODE_PRIVATE)).isEmpty())
    }

    @Test
    fun aFailedLoadShowsTheErrorPageWithRetryAndHome() {
        openBrowser()
        val view = go("down.test/x")
        // A hand-built request for a main-frame GET, as for a failed page load.
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://down.test/x")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val error = object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        // A lambda so the same failure can be delivered again after the retry.
        val fail = { compose.runOnIdle { shadowOf(view).webViewClient.onReceivedError(view, request, error) } }
        fail()
        compose.waitForText("Страница не открылась")
        compose.waitForText("net::ERR_NAME_NOT_RESOLVED")
        click("Повторить")
        gone("Страница не открылась")
        // Retry loads the failed URL again in the same tab.
        assertEquals("https://down.test/x", shadowOf(page()).lastLoadedUrl)
        fail()
        click("На главную")
        compose.waitForText("Браузер GKS")
    }

    @Test
    fun aSiteAskingForLocationGetsTheUsersAnswer() {
        // Granted before opening, so the app's own location permission is not what gets asked
        // here.
        shadowOf(context as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        openBrowser()
        val view = go("maps.test")
        val answers = mutableListOf<String>()
        // Records origin, allow and retain for each answer the app gives.
        val callback = GeolocationPermissions.Callback { origin, allow, retain -> answers += "$origin $allow $retain" }
        val ask = { compose.runOnIdle { shadowOf(view).webChromeClient.onGeolocationPermissionsShowPrompt("https://maps.test/", callback) } }
        ask()
        compose.waitForText("Сайт https://maps.test/ запрашивает ваше местоположение.")
        click("Разрешить")
        ask()
        click("Запретить")
        // Both answers use retain false, so neither choice is remembered for the origin.
        compose.runOnIdle { assertEquals(listOf("https://maps.test/ true false", "https://maps.test/ false false"), answers) }
    }

    @Test
    fun aLinkFromAnotherAppOpensInTheBrowserButTheDefReturnDoesNot() {
        TestServer.server
        // Set by hand because this test launches MainActivity directly rather than through
        // launchApp.
        System.setProperty("cabinet.brand", "cabinet")
        val view = { link: String -> Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(context, MainActivity::class.java) }
        // A VIEW intent with a web link opens the browser on that URL.
        app = ActivityScenario.launch(view("https://news.test/story"))
        compose.waitForText("https://news.test/story")
        assertEquals("https://news.test/story", shadowOf(page()).lastLoadedUrl)
        // The handed-over URL must be consumed, not left pending for a later launch.
        assertNull(BrowserGksExternalNavigation.pendingUrl)
        app.close()

        // A def OAuth return link is not opened in the browser; the sign-in screen shows and the
        // provider is saved to "my_gks_def_oauth".
        app = ActivityScenario.launch(view("https://cabinet.example/app/def/oauth?provider=gmail&status=ok"))
        compose.waitForText("Войти")
        assertNull(BrowserGksExternalNavigation.pendingUrl)
        assertEquals("gmail", context.getSharedPreferences("my_gks_def_oauth", Context.MODE_PRIVATE).getString("provider", ""))
    }

    @Test
    fun theLocalAiSheetAsksSummarisesAndClears() {
        openBrowser()
        val view = go("news.test/a")
        click("ИИ")
        compose.waitForText("Загрузка локальной модели...")
        val ai = aiPage()
        // The AI sheet uses a second WebView, which loads LocalAiPage and carries the bridge.
        assertEquals(LocalAiPage, shadowOf(ai).lastLoadedUrl)
        val bridge = shadowOf(ai).getJavascriptInterface(LocalAiBridge)
        // Calls bridge methods by name through reflection, each with one String argument, as the
        // page's JavaScript would.
        val call = { method: String, payload: String -> bridge.javaClass.getMethod(method, String::class.java).invoke(bridge, payload) }
        call("status", "ready")
        compose.waitForText("Модель готова, работает на устройстве")

        // Index 1 is the AI prompt field; index 0 is still the address bar.
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("Что такое VPN?")
        click("Спросить")
        compose.waitForText("Что такое VPN?")
        // The chat payload reaches the page as JSON embedded inside a JavaScript string, hence the
        // escaped quotes around mode and chat.
        assertTrue(shadowOf(ai).lastEvaluatedJavascript.contains("\"mode\\\":\\\"chat\\\""))
        assertTrue(shadowOf(ai).lastEvaluatedJavascript.contains("Что такое VPN?"))
        call("reply", "Защищённый туннель.")
        compose.waitForText("Защищённый туннель.")

        click("Пересказать страницу")
        compose.runOnIdle {
            // A summary first asks the page WebView for its body text.
            assertEquals("document.body ? document.body.innerText : ''", shadowOf(view).lastEvaluatedJavascript)
            // The value is JSON-encoded, as evaluateJavascript hands results back.
            shadowOf(view).lastEvaluatedJavascriptCallback.onReceiveValue("\"Первая мысль. Вторая мысль.\"")
        }
        compose.waitForText("Перескажи страницу «https://news.test/a»")
        // The page text and a summary mode are both passed on to the AI page.
        assertTrue(shadowOf(ai).lastEvaluatedJavascript.contains("Первая мысль. Вторая мысль."))
        assertTrue(shadowOf(ai).lastEvaluatedJavascript.contains("summary"))

        // Clearing the chat removes the question, the summary prompt and the replies.
        click("Очистить чат")
        gone("Защищённый туннель.")
        gone("Перескажи страницу «https://news.test/a»")
    }
}
