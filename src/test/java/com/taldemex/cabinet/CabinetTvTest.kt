/*
 * Robolectric tests cover the cabinet's TV tab: channel lists, Media3 playback through the shared
 * IptvPlayback player, its notification service, sound presets, local M3U playlists, TV pairing,
 * and the URL and selection helpers. openTv signs in by planting a token in prefs and opening the
 * TV tab. until advances Robolectric's fake clock and drains the main looper on every poll, so the
 * player and its loads from TestServer make progress. tearDown destroys every service the test
 * built, releases the player and wipes both preference files, so no test inherits a saved channel
 * or local playlist.
 */
package com.taldemex.cabinet

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.taldemex.cabinet.stubs.cabinetAccount
import com.taldemex.cabinet.stubs.cabinetCinemaCodes
import com.taldemex.cabinet.stubs.cabinetTvPlayer
import com.taldemex.cabinet.stubs.cabinetTvPlayerCode
import com.taldemex.cabinet.stubs.cabinetTvPlayers
import com.taldemex.cabinet.stubs.cabinetTvPlaylists
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w900dp-h1800dp")
class CabinetTvTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<Context>()
    private val server get() = TestServer.server
    /**
     * Kept so tests can reach the activity, check its orientation, and close and relaunch it.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    /**
     * The services are built by hand in startedService, so tearDown must destroy them itself.
     */
    private val services = mutableListOf<IptvPlaybackService>()

    @After fun tearDown() {
        closeApps()
        services.forEach { it.onDestroy() }
        IptvPlayback.release()
        // Clearing the cabinet prefs drops both the token and the saved TV selection that a
        // relaunch would restore.
        app.getSharedPreferences(CabinetPrefs, Context.MODE_PRIVATE).edit().clear().commit()
        app.getSharedPreferences("local_iptv", Context.MODE_PRIVATE).edit().clear().commit()
    }

    private fun channel(id: String, name: String) = JSONObject().put("id", id).put("name", name)
    private fun category(title: String, vararg channels: JSONObject) = JSONObject().put("title", title).put("channels", JSONArray(channels.toList()))

    /**
     * Each account gets a random login and its own list of TV categories.
     */
    private fun account(vararg categories: JSONObject): JSONObject =
        cabinetAccount("tv" + UUID.randomUUID().toString().take(8), "secret1").put("tv_categories", JSONArray(categories.toList()))

    /** Signs [account] in and opens the TV tab. */
    private fun openTv(account: JSONObject) {
        // Evaluated only for the server getter's effect on TestServer, before the token map is
        // used and the app launched.
        server
        val token = "t-" + UUID.randomUUID()
        server.tokens[token] = account
        app.getSharedPreferences(CabinetPrefs, Context.MODE_PRIVATE).edit().putString("token", token).commit()
        scenario = launchApp("cabinet")
        // The TV tab label appearing shows that the signed-in cabinet has loaded.
        compose.waitForText("TV")
        compose.onNodeWithText("TV").performClick()
        compose.waitForText("IPTV")
    }

    private fun click(text: String) {
        // Brings the text into view inside the first scrollable container if there is one;
        // failures are ignored, and the first match is clicked because a label can occur more than
        // once.
        runCatching { compose.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText(text)) }
        compose.onAllNodesWithText(text).onFirst().performClick()
    }

    /** Lets the player's thread and the fake clock run until [condition]. */
    private fun until(condition: () -> Boolean) = compose.waitUntil(20_000) {
        // Each poll moves the fake clock 50 ms and runs pending main-looper work; the overall
        // limit is 20 seconds.
        ShadowSystemClock.advanceBy(Duration.ofMillis(50))
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    /**
     * Looked up on every use instead of cached, so after IptvPlayback.release the test reads
     * whatever player IptvPlayback now returns.
     */
    private val exo get() = IptvPlayback.player(app)

    /**
     * Walks every semantics tree level by level from its root and gathers all Text values; used
     * only to explain a failed wait.
     */
    private fun texts() = compose.onAllNodes(androidx.compose.ui.test.isRoot()).fetchSemanticsNodes().flatMap { root ->
        generateSequence(listOf(root)) { level -> level.flatMap { it.children }.takeIf { it.isNotEmpty() } }.flatten()
            .mapNotNull { it.config.getOrNull(androidx.compose.ui.semantics.SemanticsProperties.Text)?.joinToString() }.toList()
    }

    @Test
    fun pickedChannelPlaysInlineAndFullScreenAndSurvivesRestart() {
        // Two categories, so picking the second channel needs a category switch first.
        val account = account(category("Новости", channel("n1", "Первый новостной")), category("Кино", channel("k1", "Кино HD")))
        openTv(account)
        compose.waitForText("Первый новостной")
        click("Кино")
        click("Кино HD")
        compose.waitForText("Канал открыт: Кино HD")
        val item = exo.currentMediaItem!!.localConfiguration!!
        // A channel without its own stream_url plays from the player's channel playlist URL, keyed
        // by the channel id and carrying the player token.
        assertTrue(item.uri.toString(), item.uri.toString().startsWith("https://iptv.example/api/v1/public/channels/k1/playlist.m3u8?token="))
        assertEquals(MimeTypes.APPLICATION_M3U8, item.mimeType)
        until { exo.playbackState == Player.STATE_READY }
        // A request for the first segment shows that the HLS playlist was really loaded and read.
        assertTrue(server.calls.any { it.host == "iptv.example" && it.path.endsWith("/k1/seg-0.ts") })

        click("Во весь экран")
        compose.waitForText("Свернуть")
        // Full screen hides the channel search and asks for sensor landscape; collapsing brings
        // back both the search and the unspecified orientation.
        assertEquals(0, compose.onAllNodesWithText("Поиск канала").fetchSemanticsNodes().size)
        scenario!!.onActivity { assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, it.requestedOrientation) }
        click("Свернуть")
        compose.waitForText("Поиск канала")
        scenario!!.onActivity { assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, it.requestedOrientation) }

        // Closing the activity and releasing the player before relaunching leaves only the saved
        // selection to bring the channel back.
        scenario!!.close()
        IptvPlayback.release()
        scenario = launchApp("cabinet")
        compose.waitForText("TV")
        compose.onNodeWithText("TV").performClick()
        compose.waitForText("▶ Кино HD")
        until { exo.currentMediaItem?.localConfiguration?.uri.toString().contains("/k1/") }
    }
    @Test
    fun searchHitOpensChannelAndAFailingStreamShowsItsMessageAndReserve() {
        // This path serves plain text instead of a playlist, so the primary stream fails.
        cabinetTvPlaylists["down/playlist.m3u8"] = "Канал отключён"
        val account = account(category("Новости", channel("n1", "Первый новостной")))
        // The reserve is the working channel's playlist URL with this account's player token.
        val reserve = "https://iptv.example/api/v1/public/channels/n1/playlist.m3u8?token=" + cabinetTvPlayer(account).getString("token")
        account.getJSONArray("tv_categories").put(category("Спорт",
            channel("s1", "Спорт 1").put("stream_url", "playlists.example/down/playlist.m3u8").put("fallback_url", reserve)))
        openTv(account)
        // The search matches across all categories and hides channels that do not match.
        compose.onNodeWithText("Поиск канала").performTextInput("спорт")
        compose.waitForText("Спорт 1")
        assertEquals(0, compose.onAllNodesWithText("Первый новостной").fetchSemanticsNodes().size)
        click("Спорт 1")
        compose.waitForText("Канал открыт: Спорт 1")
        assertEquals("https://playlists.example/down/playlist.m3u8", CabinetTvSelectionState.primaryUrl)
        assertEquals(reserve, CabinetTvSelectionState.fallbackUrl)
        until { compose.onAllNodesWithText("Не удалось открыть поток", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // The reserve button switches to the fallback URL, which then plays the other channel's
        // stream.
        click("Резервный поток")
        until { exo.playbackState == Player.STATE_READY }
        assertTrue(exo.currentMediaItem!!.localConfiguration!!.uri.toString().contains("/n1/"))
        // A category chip over the hits ends the search.
        click("Спорт")
        compose.waitForText("Спорт 1")
        assertEquals("", compose.onNodeWithText("Поиск канала").fetchSemanticsNode().config
            .getOrNull(androidx.compose.ui.semantics.SemanticsProperties.EditableText)?.text.orEmpty())
    }

    private fun playFirstChannel(): JSONObject {
        val account = account(category("Новости", channel("n1", "Первый новостной")))
        openTv(account)
        compose.waitForText("Первый новостной")
        click("Первый новостной")
        until { exo.playbackState == Player.STATE_READY && exo.isPlaying }
        return account
    }

    /** The playback service as the system starts it for the app's last startForegroundService call. */
    private fun startedService(): Pair<IptvPlaybackService, Intent> {
        var intent: Intent? = null
        // Drains Robolectric's queue of started-service intents, keeping the last one; the loop
        // ends when nextStartedService returns null.
        while (true) intent = shadowOf(app as android.app.Application).nextStartedService ?: break
        // Builds and creates the service by hand, then feeds it the captured intent as start id 1.
        val service = org.robolectric.Robolectric.buildService(IptvPlaybackService::class.java).create().get().also { services += it }
        service.onStartCommand(intent, 0, 1)
        return service to (intent ?: Intent())
    }

    private fun actionIntent(service: IptvPlaybackService, title: String): Intent {
        // The PendingIntent's saved intent is what a tap on that action would deliver to
        // onStartCommand.
        val notification = shadowOf(service).lastForegroundNotification!!
        val action = notification.actions.first { it.title == title }
        return shadowOf(action.actionIntent).savedIntent
    }

    @Test
    fun notificationPausesMutesAndStopsPlayback() {
        playFirstChannel()
        val (service) = startedService()
        val notification = shadowOf(service).lastForegroundNotification!!
        // A playing stream offers pause, mute and stop, in that order.
        assertEquals(listOf("Пауза", "Без звука", "Стоп"), notification.actions.map { it.title.toString() })
        service.onStartCommand(actionIntent(service, "Без звука"), 0, 2)
        assertTrue(IptvPlayback.isMuted)
        // Muting sets the player's volume to 0.
        assertEquals(0f, exo.volume)
        service.onStartCommand(actionIntent(service, "Пауза"), 0, 3)
        assertFalse(exo.playWhenReady)
        // Once paused, the notification offers a play action.
        assertTrue(shadowOf(service).lastForegroundNotification!!.actions.any { it.title == "Играть" })
        // Unmutes directly through IptvPlayback instead of through the notification.
        IptvPlayback.mute(app, false)
        // Swiping the notification away sends its delete intent: the same stop.
        val swipe = shadowOf(shadowOf(service).lastForegroundNotification!!.deleteIntent).savedIntent
        assertEquals(IptvPlaybackService.ACTION_STOP, swipe.action)
        service.onStartCommand(swipe, 0, 4)
        // Stop clears the current URL and makes the service stop itself; idling the looper then
        // lets the activity finish.
        assertEquals("", IptvPlayback.currentUrl())
        assertTrue(shadowOf(service).isStoppedBySelf)
        shadowOf(Looper.getMainLooper()).idle()
        scenario!!.onActivity { assertTrue(it.isFinishing) }
    }

    @Test
    fun backgroundAudioMovesTaskBackAndPictureInPictureDismissStops() {
        playFirstChannel()
        // Background audio starts the service with its own action and moves the task to the back.
        click("Фоновое аудио")
        val (_, sent) = startedService()
        assertEquals(IptvPlaybackService.ACTION_BACKGROUND_AUDIO, sent.action)
        assertTrue(IptvPlayback.isBackgroundAudio)
        until { var moved = false; scenario!!.onActivity { moved = shadowOf(it).isTaskMovedToBack }; moved }
        // Turned off before PiP so the following stop comes from leaving PiP alone.
        IptvPlayback.disableBackgroundAudio(app)

        click("Картинка в картинке")
        // The activity enters PiP, and the mode change is delivered by hand so PlaybackUiState
        // records it.
        scenario!!.onActivity { activity ->
            assertTrue(activity.isInPictureInPictureMode)
            activity.onPictureInPictureModeChanged(true, activity.resources.configuration)
            assertTrue(PlaybackUiState.pipMode)
            // The user closes the window: the system leaves PiP and stops the activity.
            org.robolectric.util.ReflectionHelpers.setField(shadowOf(activity), "isInPictureInPictureMode", false)
        }
        // Stopping the activity while it is no longer in PiP ends playback, leaving the current
        // URL empty.
        scenario!!.moveToState(androidx.lifecycle.Lifecycle.State.CREATED)
        assertEquals("", IptvPlayback.currentUrl())
    }

    @Test
    fun soundPresetsPutEffectsOnThePlayingStream() {
        playFirstChannel()
        // On a device the audio sink opens its AudioTrack and the player reports its session; here no decoder runs.
        exo.setAudioSessionId(42)
        // The bass preset attaches an equalizer, a bass boost and a virtualizer to session 42.
        click("Бас")
        // The effects sit on the player's audio session (read from IptvPlayback: Robolectric's AudioEffect keeps no list on SDK 35).
        fun effect(name: String): Any? = org.robolectric.util.ReflectionHelpers.getStaticField(IptvPlayback::class.java, name)
        assertEquals(42, effect("equalizerSessionId"))
        assertTrue(listOf("equalizer", "bassBoost", "virtualizer").all { effect(it) != null })
        // The quiet preset drops the virtualizer and keeps the other two effects.
        click("Тихо")
        assertEquals(null, effect("virtualizer"))
        assertTrue(effect("bassBoost") != null && effect("equalizer") != null)
        // Turning sound effects off releases all three.
        click("Звук: выкл")
        assertTrue(listOf("equalizer", "bassBoost", "virtualizer").all { effect(it) == null })
    }

    @Test
    fun localPlaylistOpensFromUrlAndFromAPickedFile() {
        // The first entry has a comma inside group-title and a token placeholder; the second has
        // no group.
        cabinetTvPlaylists["lists/home.m3u"] = """
            #EXTM3U
            #EXTINF:-1 tvg-id="a" group-title="Музыка, хиты",Муз ТВ
            https://iptv.example/api/v1/public/channels/n1/playlist.m3u8?token=${'$'}TOKEN
            #EXTINF:-1,Без группы
            http://radio.example/live.mp3
        """.trimIndent()
        val account = account(category("Новости", channel("n1", "Первый новостной")))
        // Swaps the placeholder for this account's player token, so the listed channel stream is
        // authorised.
        cabinetTvPlaylists["lists/home.m3u"] = cabinetTvPlaylists["lists/home.m3u"]!!.replace("\$TOKEN", cabinetTvPlayer(account).getString("token"))
        openTv(account)
        // Scrolls to the open button, replaces the playlist field's text and submits it.
        fun open(url: String) {
            compose.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText("Открыть ссылку"))
            compose.onAllNodesWithText("Ссылка на плейлист").onFirst().performTextClearance()
            compose.onAllNodesWithText("Ссылка на плейлист").onFirst().performTextInput(url)
            click("Открыть ссылку")
        }
        // Text that cannot be a URL is refused before any request; a missing file reports its HTTP
        // status.
        open("не ссылка")
        compose.waitForText("Неверная ссылка на плейлист")
        open("playlists.example/lists/none.m3u")
        compose.waitForText("Плейлист не загрузился: HTTP 404")
        open("playlists.example/lists/home.m3u")
        // The success message names the playlist's host.
        compose.waitForText("Плейлист открыт: playlists.example")
        click("Музыка, хиты")
        click("Муз ТВ")
        compose.waitForText("Канал открыт: Муз ТВ")
        until { exo.playbackState == Player.STATE_READY }
        // The next playlist has one category: it opens at its first, not at this one's second.
        click("Без категории")
        compose.waitForText("Без группы")

        // A one-channel file whose group becomes the category to wait for after picking it.
        val file = File.createTempFile("evening", ".m3u").apply { writeText("#EXTM3U\n#EXTINF:-1 group-title=\"Вечер\",Вечерний\nhttp://a.example/v.m3u8\n") }
        click("Открыть файл")
        // Catches the document picker intent and answers it with the temp file's URI, as a user's
        // pick would.
        scenario!!.onActivity { activity ->
            val pick = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
            shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        // On timeout, the failure carries every text on screen.
        runCatching { compose.waitForText("Вечерний") }.onFailure { throw AssertionError(texts().toString(), it) }
        // The picked file's URI is remembered as the local playlist source.
        assertEquals(Uri.fromFile(file).toString(), app.getSharedPreferences("local_iptv", Context.MODE_PRIVATE).getString("source", null))
    }

    @Test
    fun tvPlayerSignsInByTypedOrScannedCodeAndCinemaCodeIsSent() {
        val account = account(category("Новости", channel("n1", "Первый новостной")))
        // Two separate pending TV codes, one to type and one to scan.
        val typed = cabinetTvPlayerCode()
        val scanned = cabinetTvPlayerCode()
        openTv(account)
        fun typeInto(label: String, value: String) {
            compose.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText(label))
            compose.onNodeWithText(label).performTextInput(value)
        }
        typeInto("Код с экрана ТВ", "zz-zz-zz")
        click("Авторизовать ТВ")
        // An unknown code is refused with a not-found message.
        compose.waitForText("Код ТВ не найден")
        compose.onNodeWithText("zz-zz-zz").performTextClearance()
        // The code typed in lowercase, split into groups of three with dashes and led by a space,
        // is still accepted.
        typeInto("Код с экрана ТВ", " " + typed.lowercase().chunked(3).joinToString("-"))
        click("Авторизовать ТВ")
        compose.waitForText("ТВ авторизация отправлена")
        assertEquals(account.getInt("id"), cabinetTvPlayers[typed]!!.getInt("authorized_client_id"))

        click("Сканировать QR")
        scenario!!.onActivity { activity ->
            val scan = shadowOf(activity).nextStartedActivityForResult
            // The scan starts a ZXing intent, and its SCAN_RESULT extra carries the code back.
            assertEquals("com.google.zxing.client.android.SCAN", scan.intent.action)
            shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", scanned))
        }
        compose.waitForText("ТВ плеер подключен к кабинету")
        assertEquals(account.getInt("id"), cabinetTvPlayers[scanned]!!.getInt("authorized_client_id"))

        typeInto("Код кинотеатра", "KINO-77")
        click("Отправить код")
        compose.waitForText("Код отправлен")
        // The cinema code is recorded against this client.
        assertTrue(cabinetCinemaCodes.any { it.getInt("client_id") == account.getInt("id") && it.getString("code") == "KINO-77" })
    }

    @Test
    fun urlChoiceNormalisingMimeGuessingAndSelectionPersistence() {
        assertEquals("https://tv.example/a.m3u8", normalizeUrl("  tv.example/a.m3u8 "))
        assertEquals("http://a.example/b.ts", normalizeStreamUrl(" \"http://a.example/b.ts\" "))
        assertEquals("", normalizeUrl("   "))
        // Codes are uppercased with dashes and spaces removed; from a URL, only the code parameter
        // is taken.
        assertEquals("AB12CD", normalizeTvQrCode(" ab-12 cd "))
        assertEquals("K7P2QX", normalizeTvQrCode("https://tv.example/pair?code=k7p2qx"))

        val player = JSONObject().put("stream_base", "https://iptv.example/").put("token", "t 1")
        val byId = JSONObject().put("id", "7").put("fallback_url", "r.example/f.m3u8")
            .put("routes", JSONArray().put("https://r.example/f.m3u8").put(JSONObject().put("url", "b.example/2.m3u8")).put(""))
        // The player token is URL-encoded, so its space becomes %20.
        assertEquals("https://iptv.example/api/v1/public/channels/7/playlist.m3u8?token=t%201", channelStreamUrl(byId, player))
        assertEquals(channelStreamUrl(byId, player), byId.channelStreamUrl(player))
        // Without player data, a channel with only an id has no stream URL.
        assertEquals("", JSONObject().put("id", "7").channelStreamUrl(null))
        // A channel's own stream_url wins over the player-built one and gets https added.
        assertEquals("https://own.example/s.mpd", JSONObject().put("id", "7").put("stream_url", "own.example/s.mpd").channelStreamUrl(player))
        // Routes accept both strings and objects with url; blanks are dropped and schemes added.
        // The fallback_url normalises to the first route's address, which appears only once.
        assertEquals(listOf("https://r.example/f.m3u8", "https://b.example/2.m3u8"), byId.channelRouteUrls(player))
        // The playable list puts the main stream URL first, then the route URLs.
        assertEquals(listOf(channelStreamUrl(byId, player), "https://r.example/f.m3u8", "https://b.example/2.m3u8"), channelPlayableUrls(byId, player))

        val parsed = parseM3uPlaylist("#EXTM3U\n#EXTINF:-1 group-title=\"A, B\",Один, два\nhttp://x.example/1\n#EXTGRP:Радио\n#EXTINF:0,Три\nhttp://x.example/3\nhttp://x.example/4\n")
        // A comma inside group-title stays in the title, #EXTGRP names the group of the next
        // entry, and a bare URL without #EXTINF goes to "Без категории".
        assertEquals(listOf("A, B", "Радио", "Без категории"), parsed.map { it.getString("title") })
        assertEquals("Один, два", parsed[0].getJSONArray("channels").getJSONObject(0).getString("name"))
        // A bare URL entry uses the URL itself as its channel name.
        assertEquals("http://x.example/4", parsed[2].getJSONArray("channels").getJSONObject(0).getString("name"))

        server
        // .m3u8 files, .ts under /hls/ and the public stream path count as HLS; extension case and
        // fragments are ignored, and an unknown path gets no MIME type.
        mapOf(
            "https://a.example/live/x.m3u8?t=1" to MimeTypes.APPLICATION_M3U8,
            "https://a.example/hls/seg.ts" to MimeTypes.APPLICATION_M3U8,
            "https://a.example/api/v1/public/stream/9" to MimeTypes.APPLICATION_M3U8,
            "https://a.example/v.MP4#t" to MimeTypes.VIDEO_MP4,
            "https://a.example/v.mkv" to MimeTypes.VIDEO_MATROSKA,
            "https://a.example/v.ts" to MimeTypes.VIDEO_MP2T,
            "https://a.example/radio" to null,
        ).forEach { (url, mime) ->
            IptvPlayback.load(app, url, autoplay = false)
            assertEquals(url, mime, exo.currentMediaItem!!.localConfiguration!!.mimeType)
            // Only HLS items get a 14000 ms live target offset.
            assertEquals(url, mime == MimeTypes.APPLICATION_M3U8, exo.currentMediaItem!!.liveConfiguration.targetOffsetMs == 14_000L)
        }

        val prefs = app.getSharedPreferences(CabinetPrefs, Context.MODE_PRIVATE)
        // restore runs before and after persistTvSelection; the second read must return exactly
        // the seven values written.
        CabinetTvSelectionState.restore(prefs)
        persistTvSelection(
            androidx.compose.runtime.mutableIntStateOf(2), androidx.compose.runtime.mutableStateOf("Кино"), androidx.compose.runtime.mutableIntStateOf(5),
            androidx.compose.runtime.mutableStateOf("Кино HD"), androidx.compose.runtime.mutableStateOf("https://a.example/k.m3u8"),
            androidx.compose.runtime.mutableStateOf("https://b.example/k.m3u8"), androidx.compose.runtime.mutableStateOf(true),
        )
        CabinetTvSelectionState.restore(prefs)
        with(CabinetTvSelectionState) {
            assertEquals(listOf<Any>(2, "Кино", 5, "Кино HD", "https://a.example/k.m3u8", "https://b.example/k.m3u8", true),
                listOf(categoryIndex, categoryTitle, channelIndex, channelName, primaryUrl, fallbackUrl, autoplay))
        }
    }
}

