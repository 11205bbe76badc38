/*
 * Shows a Compose panel that assigns bonded Bluetooth devices to five module slots and keeps one
 * audio profile per slot in private SharedPreferences. The object holds the constants, the
 * persistence code and the effect helpers. The composable owns all state as remembered Compose
 * states and passes them to the top-level actions and the per-item callbacks it builds. Choosing a
 * module changes profileKey, which reloads that slot's profile into the same states. Equalizer,
 * virtualizer and bass boost run on the global output mix and are cached in the object, so every
 * panel in the process shares one instance of each.
 */
package com.taldemex.cabinet

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.audiofx.BassBoost
import android.media.audiofx.Equalizer
import android.media.audiofx.Virtualizer
import android.os.Build
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONArray
import org.json.JSONObject

/** Bluetooth audio modules of the remote hub: bonded devices, one saved profile per module, EQ, Smart Atmos and mute. */
internal object BluetoothAudioPanel {
    /**
     * One preferences file holds the module list under MODULES_KEY and every slot profile under
     * profileKey(slot).
     */
    const val PREFS = "bluetooth_audio_panel"
    const val MODULES_KEY = "modules"
    const val MODULE_COUNT = 5
    /**
     * The first entry of roles, sources and atmosModes is the default that loadProfile and the
     * initial states use; loaded strings are not checked against these lists.
     */
    val roles = listOf("Фронт Л", "Фронт П", "Центр", "Тыл", "Сабвуфер")
    val sources = listOf("ТВ", "Телефон", "IPTV")
    val atmosModes = listOf("Кино", "Музыка", "Игры")
    /**
     * Cached after the first successful construction, so later apply calls reuse the same effect
     * object instead of building a new one each time.
     */
    private var equalizer: Equalizer? = null
    private var virtualizer: Virtualizer? = null
    private var bassBoost: BassBoost? = null

    /**
     * Slot 0 gives "profile_0"; the slot number comes straight from selectedSlot.
     */
    fun profileKey(slot: Int) = "profile_$slot"

    /**
     * Reports and returns early when there is no adapter or no runtime permission. Otherwise it
     * replaces the bonded state with every bonded device, named by the device address when it has
     * no name, and sorted by that name.
     */
    fun refreshBonded(context: Context, onMessage: (String) -> Unit, bonded: MutableState<List<BluetoothRemoteDevice>>) {
        val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter
        if (adapter == null) {
            onMessage("Bluetooth недоступен")
            return
        }
        // From API 31 on, reading bonded devices needs BLUETOOTH_CONNECT at runtime; on earlier
        // versions no check is made here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            onMessage("Нет разрешения Bluetooth")
            return
        }
        try {
            // orEmpty covers a null bonded set, which gives an empty list and the message "0".
            bonded.value = adapter.bondedDevices.orEmpty().map { BluetoothRemoteDevice(it.name ?: it.address, it.address) }.sortedBy { it.name }
            onMessage("Сопряжённых устройств: ${bonded.value.size}")
        } catch (e: SecurityException) {
            onMessage("Нет разрешения Bluetooth")
        }
    }

    fun openBluetoothSettings(context: Context, onMessage: (String) -> Unit) {
        try {
            // FLAG_ACTIVITY_NEW_TASK lets a context that is not an Activity start the settings
            // screen; any failure to start it is only reported.
            context.startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) {
            onMessage("Настройки Bluetooth не открылись")
        }
    }

    fun toggleMute(audio: AudioManager) {
        // Reads the current mute of the music stream and asks for the opposite; flags 0 means no
        // system volume UI is shown.
        val direction = if (audio.isStreamMute(AudioManager.STREAM_MUSIC)) AudioManager.ADJUST_UNMUTE else AudioManager.ADJUST_MUTE
        audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, 0)
    }

    /**
     * Picks a non-blank custom name first, then the device name, then the fixed fallback. For
     * example, with two TVs and a blank name for slot 0, slot 0 shows tvSlots[0].name and slot 3
     * shows the fallback.
     */
    fun tvSlotLabel(tvSlotNames: List<String>, tvSlots: List<RemoteDevice>, slot: Int): String =
        tvSlotNames.getOrNull(slot)?.takeIf { it.isNotBlank() } ?: tvSlots.getOrNull(slot)?.name ?: "не выбран"

    fun getTargetTvSlot(targetTvSlot: MutableIntState): Int = targetTvSlot.intValue

    fun setTargetTvSlot(targetTvSlot: MutableIntState, index: Int) {
        targetTvSlot.intValue = index
    }

    fun setRole(role: MutableState<String>, value: String) {
        role.value = value
    }

    fun setAudioSource(audioSource: MutableState<String>, value: String) {
        audioSource.value = value
    }

    /**
     * Gives one entry per stored element and null where an element is not an object, so position i
     * stays module slot i. A missing key reads as "[]", which gives an empty list.
     */
    fun loadDevices(prefs: SharedPreferences): List<BluetoothRemoteDevice?> {
        val array = JSONArray(prefs.getString(MODULES_KEY, "[]") ?: "[]")
        return (0 until array.length()).map { i -> array.optJSONObject(i)?.let { BluetoothRemoteDevice(it.optString("name"), it.optString("address")) } }
    }

    fun saveDevices(prefs: SharedPreferences, devices: List<BluetoothRemoteDevice?>) {
        val array = JSONArray()
        // Empty slots are written as JSON null, not dropped, which keeps the slot indexes aligned
        // with loadDevices.
        devices.forEach { array.put(it?.let { d -> JSONObject().put("name", d.name).put("address", d.address) } ?: JSONObject.NULL) }
        // apply() writes asynchronously, and the in-memory state is already set by the caller.
        prefs.edit().putString(MODULES_KEY, array.toString()).apply()
    }

    fun saveCurrentProfile(
        prefs: SharedPreferences, profileKey: String, eq: MutableState<List<Int>>, role: MutableState<String>, syncDelay: MutableIntState,
        audioSource: MutableState<String>, syncEnabled: MutableState<Boolean>, targetTvSlot: MutableIntState, atmosEnabled: MutableState<Boolean>,
        atmosMode: MutableState<String>, atmosHeight: MutableIntState, atmosCenter: MutableIntState, atmosWidth: MutableIntState, atmosBass: MutableIntState,
    ) {
        // The keys written here must match the keys loadProfile reads, or that value silently
        // falls back to its default.
        val profile = JSONObject()
            .put("eq", JSONArray(eq.value))
            .put("role", role.value)
            .put("syncDelay", syncDelay.intValue)
            .put("audioSource", audioSource.value)
            .put("syncEnabled", syncEnabled.value)
            .put("targetTvSlot", targetTvSlot.intValue)
            .put("atmosEnabled", atmosEnabled.value)
            .put("atmosMode", atmosMode.value)
            .put("atmosHeight", atmosHeight.intValue)
            .put("atmosCenter", atmosCenter.intValue)
            .put("atmosWidth", atmosWidth.intValue)
            .put("atmosBass", atmosBass.intValue)
        // Replaces the whole profile of that slot, so every state must be passed in, not only the
        // one that changed.
        prefs.edit().putString(profileKey, profile.toString()).apply()
    }

    /** Reads the profile saved under [profileKey] back into the states; a module with no profile gets the defaults. */
    fun loadProfile(
        prefs: SharedPreferences, profileKey: String, eq: MutableState<List<Int>>, role: MutableState<String>, syncDelay: MutableIntState,
        audioSource: MutableState<String>, syncEnabled: MutableState<Boolean>, targetTvSlot: MutableIntState, atmosEnabled: MutableState<Boolean>,
        atmosMode: MutableState<String>, atmosHeight: MutableIntState, atmosCenter: MutableIntState, atmosWidth: MutableIntState, atmosBass: MutableIntState,
    ) {
        // A slot with no profile reads "{}", so each opt call returns its default: five zero
        // bands, the first role, source and mode, delay 0, TV slot 0, Atmos off and 50 for all
        // four Atmos levels.
        val p = JSONObject(prefs.getString(profileKey, "{}") ?: "{}")
        val bands = p.optJSONArray("eq")
        // The saved band count is kept as it is, so a profile with three bands shows three band
        // chips; applyEqualizer uses only the bands both sides have.
        eq.value = if (bands == null) List(5) { 0 } else (0 until bands.length()).map { bands.optInt(it) }
        role.value = p.optString("role", roles.first())
        syncDelay.intValue = p.optInt("syncDelay", 0)
        audioSource.value = p.optString("audioSource", sources.first())
        syncEnabled.value = p.optBoolean("syncEnabled", false)
        targetTvSlot.intValue = p.optInt("targetTvSlot", 0)
        atmosEnabled.value = p.optBoolean("atmosEnabled", false)
        atmosMode.value = p.optString("atmosMode", atmosModes.first())
        atmosHeight.intValue = p.optInt("atmosHeight", 50)
        atmosCenter.intValue = p.optInt("atmosCenter", 50)
        atmosWidth.intValue = p.optInt("atmosWidth", 50)
        atmosBass.intValue = p.optInt("atmosBass", 50)
    }

    /** Sets the equalizer bands of the output mix (levels in dB); false where the device has no output-mix effects. */
    fun applyEqualizer(levels: List<Int>): Boolean = runCatching {
        // Priority 0 on audio session 0 attaches to the global output mix. If construction throws,
        // runCatching catches it, nothing is cached, and the call returns false.
        val fx = equalizer ?: Equalizer(0, 0).also { equalizer = it }
        val range = fx.bandLevelRange
        // The loop runs to the smaller of the device band count and the list size, so extra levels
        // on either side are ignored.
        for (band in 0 until minOf(fx.numberOfBands.toInt(), levels.size)) {
            // Levels in dB are multiplied by 100 to get millibels and clamped to the device range.
            // For example, +15 dB becomes 1500 mB, which a range of -1200..1200 cuts to 1200.
            fx.setBandLevel(band.toShort(), (levels[band] * 100).coerceIn(range[0].toInt(), range[1].toInt()).toShort())
        }
        fx.enabled = true
    }.isSuccess

    /** Width drives the virtualizer and bass the bass boost of the output mix (0..100 to 0..1000). */
    fun applySurround(enabled: Boolean, width: Int, bass: Int): Boolean = runCatching {
        val v = virtualizer ?: Virtualizer(0, 0).also { virtualizer = it }
        val b = bassBoost ?: BassBoost(0, 0).also { bassBoost = it }
        // Each 0..100 value becomes a 0..1000 strength, so width 70 gives 700. When strength is
        // not supported the value is skipped, but the effect is still switched.
        if (v.strengthSupported) v.setStrength((width.coerceIn(0, 100) * 10).toShort())
        if (b.strengthSupported) b.setStrength((bass.coerceIn(0, 100) * 10).toShort())
        // Both effects are switched together, so one flag turns the whole surround on or off.
        v.enabled = enabled
        b.enabled = enabled
    }.isSuccess
}

/**
 * A top-level forwarder with the same argument order, so the actions below can save without naming
 * the object.
 */
fun saveCurrentProfile(
    prefs: SharedPreferences, profileKey: String, eq: MutableState<List<Int>>, role: MutableState<String>, syncDelay: MutableIntState,
    audioSource: MutableState<String>, syncEnabled: MutableState<Boolean>, targetTvSlot: MutableIntState, atmosEnabled: MutableState<Boolean>,
    atmosMode: MutableState<String>, atmosHeight: MutableIntState, atmosCenter: MutableIntState, atmosWidth: MutableIntState, atmosBass: MutableIntState,
) = BluetoothAudioPanel.saveCurrentProfile(prefs, profileKey, eq, role, syncDelay, audioSource, syncEnabled, targetTvSlot, atmosEnabled, atmosMode, atmosHeight, atmosCenter, atmosWidth, atmosBass)

fun applyEq(
    context: Context, onMessage: (String) -> Unit, eq: MutableState<List<Int>>, prefs: SharedPreferences, profileKey: String, role: MutableState<String>,
    syncDelay: MutableIntState, audioSource: MutableState<String>, syncEnabled: MutableState<Boolean>, targetTvSlot: MutableIntState,
    atmosEnabled: MutableState<Boolean>, atmosMode: MutableState<String>, atmosHeight: MutableIntState, atmosCenter: MutableIntState,
    atmosWidth: MutableIntState, atmosBass: MutableIntState,
) {
    // The profile is saved whether or not the equalizer took effect, so the chosen levels persist
    // even on devices with no effect.
    val applied = BluetoothAudioPanel.applyEqualizer(eq.value)
    saveCurrentProfile(prefs, profileKey, eq, role, syncDelay, audioSource, syncEnabled, targetTvSlot, atmosEnabled, atmosMode, atmosHeight, atmosCenter, atmosWidth, atmosBass)
    onMessage(if (applied) "EQ применён: ${eq.value.joinToString(" ")}" else "EQ сохранён: эквалайзер недоступен")
}

/** Smart Atmos: the mode picks height/center/width/bass, the profile is saved and the surround applied for the target TV. */
fun applySmartAtmos(
    context: Context, onMessage: (String) -> Unit, atmosEnabled: MutableState<Boolean>, atmosBass: MutableIntState, atmosCenter: MutableIntState,
    atmosWidth: MutableIntState, atmosHeight: MutableIntState, prefs: SharedPreferences, profileKey: String, eq: MutableState<List<Int>>,
    role: MutableState<String>, syncDelay: MutableIntState, audioSource: MutableState<String>, syncEnabled: MutableState<Boolean>,
    targetTvSlot: MutableIntState, atmosMode: MutableState<String>, tvSlotNames: List<String>, tvSlots: List<RemoteDevice>,
) {
    // Preset order is height, center, width, bass; "Кино" and any unknown mode get 80 for all
    // four. For "Игры", width 90 gives virtualizer strength 900 and bass 70 gives boost 700.
    val preset = when (atmosMode.value) {
        "Музыка" -> listOf(40, 50, 70, 60)
        "Игры" -> listOf(70, 40, 90, 70)
        else -> listOf(80, 80, 80, 80)
    }
    // Atmos is switched on before saving, so the stored profile says enabled even when
    // applySurround fails.
    atmosEnabled.value = true
    atmosHeight.intValue = preset[0]
    atmosCenter.intValue = preset[1]
    atmosWidth.intValue = preset[2]
    atmosBass.intValue = preset[3]
    // Only width and bass reach an audio effect; height and center are stored and shown in the
    // message only.
    val applied = BluetoothAudioPanel.applySurround(true, atmosWidth.intValue, atmosBass.intValue)
    saveCurrentProfile(prefs, profileKey, eq, role, syncDelay, audioSource, syncEnabled, targetTvSlot, atmosEnabled, atmosMode, atmosHeight, atmosCenter, atmosWidth, atmosBass)
    val tv = BluetoothAudioPanel.tvSlotLabel(tvSlotNames, tvSlots, targetTvSlot.intValue)
    onMessage("Smart Atmos ${atmosMode.value} -> $tv: высота ${atmosHeight.intValue}, центр ${atmosCenter.intValue}, ширина ${atmosWidth.intValue}, бас ${atmosBass.intValue}" + if (applied) "" else " (эффект недоступен)")
}

@Composable
internal fun BluetoothAudioPanel(tvSlots: List<RemoteDevice>, onMessage: (String) -> Unit) {
    val context = LocalContext.current
    // remember without keys reads the preferences and the audio service once for as long as the
    // panel stays in composition.
    val prefs = remember { context.getSharedPreferences(BluetoothAudioPanel.PREFS, Context.MODE_PRIVATE) }
    val audio = remember { context.getSystemService(Context.AUDIO_SERVICE) as AudioManager }
    val bonded = remember { mutableStateOf<List<BluetoothRemoteDevice>>(emptyList()) }
    // The module list is read from disk once; onSaveDevices then keeps this state and the stored
    // list in step.
    val devices = remember { mutableStateOf(BluetoothAudioPanel.loadDevices(prefs)) }
    val selectedSlot = remember { mutableIntStateOf(0) }
    val eq = remember { mutableStateOf(List(5) { 0 }) }
    val role = remember { mutableStateOf(BluetoothAudioPanel.roles.first()) }
    val syncDelay = remember { mutableIntStateOf(0) }
    val audioSource = remember { mutableStateOf(BluetoothAudioPanel.sources.first()) }
    val syncEnabled = remember { mutableStateOf(false) }
    val targetTvSlot = remember { mutableIntStateOf(0) }
    val atmosEnabled = remember { mutableStateOf(false) }
    val atmosMode = remember { mutableStateOf(BluetoothAudioPanel.atmosModes.first()) }
    val atmosHeight = remember { mutableIntStateOf(50) }
    val atmosCenter = remember { mutableIntStateOf(50) }
    val atmosWidth = remember { mutableIntStateOf(50) }
    val atmosBass = remember { mutableIntStateOf(50) }
    // Recomputed on each recomposition, so a new selectedSlot gives a new key right away.
    val profileKey = BluetoothAudioPanel.profileKey(selectedSlot.intValue)
    // Runs loadProfile during composition only when the key changes, that is on first show and on
    // each module switch; it overwrites the shared states, so unsaved edits to the previous slot
    // are lost.
    remember(profileKey) {
        BluetoothAudioPanel.loadProfile(prefs, profileKey, eq, role, syncDelay, audioSource, syncEnabled, targetTvSlot, atmosEnabled, atmosMode, atmosHeight, atmosCenter, atmosWidth, atmosBass)
    }
    val onSaveDevices: (List<BluetoothRemoteDevice?>) -> Unit = remember { { list -> devices.value = list; BluetoothAudioPanel.saveDevices(prefs, list) } }
    val tvSlotNames = tvSlots.map { it.name }
    val refresh = remember { BluetoothAudioPanelRefreshBondedOnOpen(context, onMessage, bonded) }
    // remember with no keys calls refresh once when the panel enters composition, not on every
    // recomposition.
    remember { refresh() }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Bluetooth-звук", color = RemoteText, fontSize = 15.sp, fontWeight = FontWeight.Black)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            RemoteChip("Обновить", false, onClick = BluetoothAudioPanelRefreshBondedButton(context, onMessage, bonded))
            RemoteChip("Настройки Bluetooth", false, onClick = BluetoothAudioPanelOpenSettings(context, onMessage))
            // Read once and reread after each toggle, so a mute change made outside this chip
            // shows only after the next tap.
            val muted = remember { mutableStateOf(audio.isStreamMute(AudioManager.STREAM_MUSIC)) }
            RemoteChip(if (muted.value) "Включить звук" else "Выключить звук", muted.value, onClick = { BluetoothAudioPanelToggleMute(audio)(); muted.value = audio.isStreamMute(AudioManager.STREAM_MUSIC) })
        }
        LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // One chip per slot 0..4; a slot past the end of the saved list, or one holding null,
            // shows the empty label. Tapping changes profileKey and so reloads that slot's
            // profile.
            items(BluetoothAudioPanel.MODULE_COUNT) { slot ->
                val name = devices.value.getOrNull(slot)?.name ?: "пусто"
                RemoteChip("Модуль ${slot + 1}: $name", selectedSlot.intValue == slot, onClick = { selectedSlot.intValue = slot })
            }
        }
        // Items are keyed by address, so rows keep their identity when the sorted list changes
        // order after a refresh.
        val list = bonded.value
        // The height cap of 240 dp makes a long bonded list scroll inside the panel instead of
        // growing it.
        LazyColumn(Modifier.fillMaxWidth().heightIn(max = 240.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            items(list.size, key = BluetoothAudioPanelKeyOf({ (it as BluetoothRemoteDevice).address }, list), contentType = BluetoothAudioPanelContentTypeOf(BluetoothAudioPanelNoType, list)) { index ->
                BluetoothAudioPanelDeviceRow(list, devices.value.getOrNull(selectedSlot.intValue), devices.value, selectedSlot.intValue, onSaveDevices, onMessage, tvSlotNames, tvSlots, targetTvSlot).invoke(this, index)
            }
        }
        Text("Роль", color = RemoteSoft, fontSize = 11.sp)
        val roles = BluetoothAudioPanel.roles
        LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Lazy keys must be unique; the role strings are distinct, so keying by the string
            // itself is enough.
            items(roles.size, key = BluetoothRoleItemKey({ it }, roles), contentType = BluetoothRoleContentType(BluetoothRoleNullContentType, roles)) { index ->
                BluetoothRoleItemContent(roles, role, prefs, profileKey, eq, syncDelay, audioSource, syncEnabled, targetTvSlot, atmosEnabled, atmosMode, atmosHeight, atmosCenter, atmosWidth, atmosBass).invoke(this, index)
            }
        }
        Text("Источник", color = RemoteSoft, fontSize = 11.sp)
        val sources = BluetoothAudioPanel.sources
        LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            items(sources.size, contentType = BluetoothSourceNullContentType) { index ->
                BluetoothAudioPanelSourceChip(sources, audioSource, prefs, profileKey, eq, role, syncDelay, syncEnabled, targetTvSlot, atmosEnabled, atmosMode, atmosHeight, atmosCenter, atmosWidth, atmosBass).invoke(this, index)
            }
        }
        Text("Телевизор", color = RemoteSoft, fontSize = 11.sp)
        // maxOf gives at least one chip, so TV slot 0 can still be chosen when no TVs are
        // configured.
        val slots = List(maxOf(tvSlots.size, 1)) { it }
        LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            items(slots.size) { index ->
                @Suppress("UNCHECKED_CAST")
                val content = BluetoothAudioPanelTvSlotChip(slots, targetTvSlot, prefs, profileKey, eq, role, syncDelay, audioSource, syncEnabled, atmosEnabled, atmosMode, atmosHeight, atmosCenter, atmosWidth, atmosBass, tvSlotNames, tvSlots) as (@Composable LazyItemScope.(Int) -> Unit)
                content(this, index)
            }
        }
        Text("Atmos", color = RemoteSoft, fontSize = 11.sp)
        val modes = BluetoothAudioPanel.atmosModes
        LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            items(modes.size, key = BluetoothAtmosModeItemKey({ it }, modes), contentType = BluetoothAtmosModeContentType(BluetoothAtmosModeNullContentType, modes)) { index ->
                BluetoothAtmosModeItemContent(modes, atmosMode, prefs, profileKey, eq, role, syncDelay, audioSource, syncEnabled, targetTvSlot, atmosEnabled, atmosHeight, atmosCenter, atmosWidth, atmosBass).invoke(this, index)
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The state is flipped before the save helper is built and called, so the saved
            // profile holds the new value.
            RemoteChip("Atmos", atmosEnabled.value, onClick = { atmosEnabled.value = !atmosEnabled.value; BluetoothAudioPanelSaveAfterAtmosToggle(prefs, profileKey, eq, role, syncDelay, audioSource, syncEnabled, targetTvSlot, atmosEnabled, atmosMode, atmosHeight, atmosCenter, atmosWidth, atmosBass)() })
            RemoteChip("Синхронизация", syncEnabled.value, onClick = { syncEnabled.value = !syncEnabled.value; BluetoothAudioPanelSaveAfterSyncToggle(prefs, profileKey, eq, role, syncDelay, audioSource, syncEnabled, targetTvSlot, atmosEnabled, atmosMode, atmosHeight, atmosCenter, atmosWidth, atmosBass)() })
            // The delay steps by 20 ms from 0 to 200 and then wraps: (200 + 20) % 220 = 0.
            RemoteChip("Задержка ${syncDelay.intValue} мс", false, onClick = { syncDelay.intValue = (syncDelay.intValue + 20) % 220; BluetoothAudioPanelSaveAfterDelayOrBand(prefs, profileKey, eq, role, syncDelay, audioSource, syncEnabled, targetTvSlot, atmosEnabled, atmosMode, atmosHeight, atmosCenter, atmosWidth, atmosBass)() })
        }
        Text("EQ ${eq.value.joinToString(" ")} дБ", color = RemoteSoft, fontSize = 11.sp)
        LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Each tap raises a band by 3 dB, from +15 back to -15 (the equalizer's usual range;
            // applyEqualizer clamps to the device's own).
            items(eq.value.size) { band ->
                RemoteChip("Полоса ${band + 1}: ${eq.value[band]} дБ", false, onClick = {
                    eq.value = eq.value.toMutableList().also { it[band] = if (it[band] >= 15) -15 else it[band] + 3 }
                    BluetoothAudioPanelSaveAfterDelayOrBand(prefs, profileKey, eq, role, syncDelay, audioSource, syncEnabled, targetTvSlot, atmosEnabled, atmosMode, atmosHeight, atmosCenter, atmosWidth, atmosBass)()
                })
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The Apply EQ and Smart Atmos chips change the live audio effects; the Save chip only
            // writes the current states as the slot's profile.
            RemoteChip("Применить EQ", false, onClick = ApplyEqAction(context, onMessage, eq, prefs, profileKey, role, syncDelay, audioSource, syncEnabled, targetTvSlot, atmosEnabled, atmosMode, atmosHeight, atmosCenter, atmosWidth, atmosBass))
            RemoteChip("Smart Atmos", false, onClick = ApplySmartAtmosAction(context, onMessage, atmosEnabled, atmosBass, atmosCenter, atmosWidth, atmosHeight, prefs, profileKey, eq, role, syncDelay, audioSource, syncEnabled, targetTvSlot, atmosMode, tvSlotNames, tvSlots))
            RemoteChip("Сохранить", false, onClick = BluetoothAudioPanelSaveProfile(prefs, profileKey, eq, role, syncDelay, audioSource, syncEnabled, targetTvSlot, atmosEnabled, atmosMode, atmosHeight, atmosCenter, atmosWidth, atmosBass))
        }
    }
}
