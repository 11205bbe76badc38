/*
 * Robolectric tests drive the cabinet's TV remote hub into its «Звук» mode with one bonded shadow
 * Bluetooth device, «Колонка», and check what the panel saves under profileKey(0) and what it does
 * to the audio manager. setUp signs in through a stored token, grants BLUETOOTH_CONNECT and
 * registers the bonded device before anything launches. open then adds TVs by host and switches to
 * the mode. Each test closes and reopens the app to show that its settings come back from
 * preferences.
 */
package com.taldemex.cabinet

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.media.AudioManager
import android.provider.Settings
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.taldemex.cabinet.stubs.cabinetAccount
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.UUID

/** The remote hub's «Звук» mode (BluetoothAudioPanel) as the cabinet starts it, with one bonded device in the shadow adapter. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h1400dp")
class BluetoothAudioPanelTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * Set by open and closed before a second open, so the reopened app reads only what the first
     * one saved.
     */
    private var app: ActivityScenario<MainActivity>? = null
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val prefs get() = context.getSharedPreferences(BluetoothAudioPanel.PREFS, Context.MODE_PRIVATE)

    @Before
    fun setUp() {
        val token = "t-" + UUID.randomUUID()
        // A random login per test, so server accounts never collide between tests.
        TestServer.server.tokens[token] = cabinetAccount("bt" + UUID.randomUUID().toString().take(8), "secret1", fullName = "Звук Тест")
        context.getSharedPreferences(CabinetPrefs, Context.MODE_PRIVATE).edit().putString("token", token).commit()
        // Granted before launch so the panel is allowed to list bonded devices.
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        val speaker = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(speaker).setName("Колонка")
        // Exactly one bonded device, which is why open waits for a count of 1.
        shadowOf(adapter).setBondedDevices(setOf(speaker))
    }

    @After fun tearDown() = closeApps()

    /** Opens the remote hub's «Звук» mode, after adding [tvs] (hosts) by hand. */
    private fun open(vararg tvs: String) {
        app = launchApp("cabinet")
        compose.waitForText("ПУЛЬТЫ")
        compose.onNodeWithText("ПУЛЬТЫ").performClick()
        compose.waitForText("Телевизоры")
        tvs.forEach { host ->
            compose.onNodeWithTag("tv-remote-hub").performScrollToNode(hasText("IP[:порт] и MAC"))
            compose.onNodeWithText("IP[:порт] и MAC").performTextReplacement(host)
            click("Добавить ТВ")
            // The added TV is listed with the port 6466 appended to the host.
            compose.waitForText("$host:6466", substring = true)
        }
        compose.onNodeWithText("Звук").performClick()
        // Returns only after the panel has loaded the bonded list.
        compose.waitForText("Сопряжённых устройств: 1", substring = true)
    }

    private fun click(text: String) {
        compose.onNodeWithTag("tv-remote-hub").performScrollToNode(hasText(text))
        compose.onNodeWithText(text).performClick()
    }

    /**
     * Parses the saved profile of module 0, falling back to "{}" when nothing is saved, so a
     * missing key makes getString throw.
     */
    private fun profile() = JSONObject(prefs.getString(BluetoothAudioPanel.profileKey(0), "{}")!!)

    @Test
    fun assignsBondedDeviceAndKeepsTheModuleProfile() {
        open("tv1.local", "tv2.local")
        click("Настройки Bluetooth")
        // The settings button must start the system Bluetooth settings screen, which the shadow
        // records.
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(context).nextStartedActivity.action)
        click("Колонка")
        // Picking the device assigns module 1, aimed at the first TV by default.
        compose.waitForText("Audio module 1: Колонка -> Android TV tv1.local", substring = true)
        click("Центр")
        click("IPTV")
        click("Игры")
        // Choosing TV 2 is saved as targetTvSlot "1", so slots are stored from zero.
        click("TV 2: Android TV tv2.local")
        assertEquals(listOf("Центр", "IPTV", "Игры", "1"), profile().let { listOf(it.getString("role"), it.getString("audioSource"), it.getString("atmosMode"), it.getString("targetTvSlot")) })
        app?.close()
        // Reopened without TVs; the module and its choices come back from preferences, and
        // "Сохранить" writes the same values again.
        open()
        compose.waitForText("Модуль 1: Колонка")
        click("Сохранить")
        assertEquals(listOf("Центр", "IPTV", "Игры", "1"), profile().let { listOf(it.getString("role"), it.getString("audioSource"), it.getString("atmosMode"), it.getString("targetTvSlot")) })
    }

    @Test
    fun smartAtmosEqAndMute() {
        open()
        click("Smart Atmos")
        compose.waitForText("Smart Atmos Кино -> не выбран: высота 80", substring = true)
        // Enabling Smart Atmos is written to the profile at once.
        assertTrue(profile().getBoolean("atmosEnabled"))
        // Each tap on band 2 raises it by 3 dB and relabels the button, so the second click
        // targets the new label: 0 → 3 → 6, shown as "0 6 0 0 0".
        click("Полоса 2: 0 дБ")
        click("Полоса 2: 3 дБ")
        click("Применить EQ")
        compose.waitForText("EQ применён: 0 6 0 0 0")
        // The five bands are saved as a JSON array.
        assertEquals("[0,6,0,0,0]", profile().getJSONArray("eq").toString())
        click("Выключить звук")
        // Muting goes through AudioManager on STREAM_MUSIC, and the button then turns into
        // "Включить звук".
        assertTrue((context.getSystemService(Context.AUDIO_SERVICE) as AudioManager).isStreamMute(AudioManager.STREAM_MUSIC))
        compose.waitForText("Включить звук")
        click("Включить звук")
        assertFalse((context.getSystemService(Context.AUDIO_SERVICE) as AudioManager).isStreamMute(AudioManager.STREAM_MUSIC))
        app?.close()
        open()
        // After reopening, band 2 is back at the saved 6 dB.
        compose.waitForText("Полоса 2: 6 дБ")
    }
}
