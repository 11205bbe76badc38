/*
 * Runs the cabinet's VPN tab: it reads the account's "vpn" block from the cabinet JSON, keeps the
 * tab's state in remembered Compose values, and draws the three protection modes, the tunnel
 * status and a local link check. A tap on a mode card goes through select into
 * vpnScreenSelectProtectionMode. That function either saves a non-tunnel mode at once, or walks
 * the disclosure, the system VPN permission and startWireGuard in that order. On success both
 * paths write device_vpn_enabled and protection_mode to the cabinet preferences and bump the daily
 * shield_actions count. When the server's security mode differs, they save it through
 * vpnScreenSaveSecurityMode, which then reloads. The MutableState objects are passed by reference,
 * so every helper updates the same screen state.
 */
package com.taldemex.cabinet

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.VpnService
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/** The protection modes of the VPN tab; the ones with requiresVpn bring up the device tunnel. */
internal val MyGksVpnModes = listOf(
    MyGksVpnMode("basic", "Базовая защита", "Проверка ссылок и сообщений на устройстве", "FREE", "Без VPN: DEF проверяет ссылки и сообщения прямо в телефоне.", false),
    MyGksVpnMode("millo_vpn", "VPN-щит", "WireGuard-туннель через сервер кабинета", "VPN", "Трафик идёт через защищённый туннель, ссылки проверяются строже.", true),
    MyGksVpnMode("vip_shield", "VIP-щит", "Туннель и самый строгий порог DEF", "VIP", "Для VIP и Elite: туннель и самая строгая проверка ссылок.", true),
)

/** A mode's strength (0..100); a VPN mode whose tunnel is down counts as the basic one. */
internal fun myGksProtectionScore(mode: MyGksVpnMode, vpnUp: Boolean): Int = when {
    // A tunnel mode whose tunnel is down scores the same 50 as basic, so a VIP shield drops from
    // 85 to 50 when its tunnel stops. This case must stay first, or the id checks below would
    // match instead.
    mode.requiresVpn && !vpnUp -> 50
    mode.id == "vip_shield" -> 85
    mode.id == "millo_vpn" -> 70
    else -> 50
}

/** The server's security mode for a protection mode. */
private fun serverSecurityMode(mode: MyGksVpnMode): String = if (mode.requiresVpn) "millo_vpn" else "standard"

/** Saves the server security mode; the local choice shows at once and the cabinet reloads after. */
private suspend fun vpnScreenSaveSecurityMode(
    token: String,
    serverMode: String,
    localSecurityMode: MutableState<String>,
    pendingSecurityMode: MutableState<String>,
    localSecurityTouchedAt: MutableState<Long>,
    reload: () -> Unit,
    onMessage: (String) -> Unit,
) {
    // Local and pending values are set before the network call so the header shows the new mode at
    // once. The timestamp opens the 15-second window in which CabinetVpn prefers the local value
    // over the payload's.
    pendingSecurityMode.value = serverMode
    localSecurityMode.value = serverMode
    localSecurityTouchedAt.value = System.currentTimeMillis()
    try {
        // If this throws, reload is skipped and the local value stays shown until the 15-second
        // window runs out.
        fetchVpnSecurityMode(token, serverMode)
        reload()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        onMessage(e.message ?: "Режим защиты не сохранён на сервере")
    } finally {
        // Runs after success, failure and cancellation alike, so the pending marker never outlives
        // its request.
        pendingSecurityMode.value = ""
    }
}

/**
 * Handles a tap on a mode card. It checks, in order, busy flags, an already active mode and the
 * VIP gate. It then takes either the non-tunnel path (stop the tunnel, store the mode, sync the
 * server mode) or the tunnel path (access, disclosure, permission, start). The disclosure dialog's
 * onAllow calls select again with the same mode. The permission answer goes to
 * handleVpnPermissionResult through the launcher.
 */
internal fun vpnScreenSelectProtectionMode(
    mode: MyGksVpnMode,
    vipProtectionAccess: Boolean,
    onMessage: (String) -> Unit,
    visibleProtectionModeId: String,
    context: Context,
    prefs: SharedPreferences,
    vpnAccessAllowed: Boolean,
    securityMode: String,
    scope: CoroutineScope,
    modeBusy: MutableState<Boolean>,
    vpnBusy: MutableState<Boolean>,
    enabled: MutableState<Boolean>,
    pendingProtectionAfterVpn: MutableState<String?>,
    localProtectionMode: MutableState<String>,
    localSecurityMode: MutableState<String>,
    pendingSecurityMode: MutableState<String>,
    localSecurityTouchedAt: MutableState<Long>,
    reload: () -> Unit,
    token: String,
    reportDate: String,
    shieldActions: MutableIntState,
    lastShieldAction: MutableState<String>,
    vpnConfigUrl: String,
    vpnName: String,
    vpnPermissionLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    pendingDisclosureMode: MutableState<String>,
    showVpnDisclosure: MutableState<Boolean>,
    pendingVpnUrl: MutableState<String>,
    pendingVpnName: MutableState<String>,
    modeProgress: MutableState<Float>,
    modeStage: MutableState<String>,
) {
    // Drops taps while a mode save or a tunnel start is running, so two starts cannot overlap.
    if (modeBusy.value || vpnBusy.value) return
    // A tunnel mode counts as already on only while the tunnel is up. Tapping the shown VPN mode
    // with the tunnel down starts it again.
    if (mode.id == visibleProtectionModeId && (!mode.requiresVpn || enabled.value)) {
        onMessage("Режим «${mode.title}» уже включён")
        return
    }
    // The gate goes by the "VIP" badge, not by the mode id.
    if (mode.badge == "VIP" && !vipProtectionAccess) {
        onMessage("Режим «${mode.title}» доступен для VIP и Elite")
        return
    }
    // Non-tunnel path: the progress bar sits at 0.5 while the server save runs and reaches 1 when
    // the coroutine ends.
    if (!mode.requiresVpn) {
        modeBusy.value = true
        modeStage.value = "Сохраняю режим"
        modeProgress.value = 0.5f
        // The basic mode runs without a tunnel, so a running one is stopped before the mode is
        // stored.
        if (Spi4kaWireGuard.isRunning()) Spi4kaWireGuard.stop(context)
        enabled.value = false
        localProtectionMode.value = mode.id
        prefs.edit().putBoolean("device_vpn_enabled", false).putString("protection_mode", mode.id).apply()
        shieldActions.intValue = myGksDailyCount(prefs, reportDate, "shield_actions", 1)
        lastShieldAction.value = "Режим: ${mode.title}"
        scope.launch {
            // The local value wins over the payload's securityMode unless it is blank. For
            // example, basic maps to "standard", so nothing is sent when the server already
            // reports "standard".
            if (localSecurityMode.value.ifBlank { securityMode } != serverSecurityMode(mode)) {
                vpnScreenSaveSecurityMode(token, serverSecurityMode(mode), localSecurityMode, pendingSecurityMode, localSecurityTouchedAt, reload, onMessage)
            }
            // These run after the save finishes or fails, so modeBusy holds through the whole
            // network call and blocks other taps.
            modeProgress.value = 1f
            modeStage.value = ""
            modeBusy.value = false
            onMessage("Режим «${mode.title}» включён")
        }
        return
    }
    // startWireGuard checks access again on its own.
    if (!vpnAccessAllowed) {
        onMessage("VPN недоступен: проверьте срок и лимит трафика в кабинете")
        return
    }
    // The first tunnel start needs consent. The mode id waits in pendingDisclosureMode until the
    // dialog at the end of CabinetVpn is answered.
    if (!prefs.getBoolean("vpn_disclosure_accepted", false)) {
        pendingDisclosureMode.value = mode.id
        showVpnDisclosure.value = true
        return
    }
    // Stored before the permission request so the chosen mode survives the trip through the system
    // screen. startWireGuard reads it and clears it.
    pendingProtectionAfterVpn.value = mode.id
    modeStage.value = "Разрешение VPN"
    modeProgress.value = 0.25f
    // VpnService.prepare returns null when the app already holds VPN permission, and in that case
    // the tunnel starts directly below.
    val permission = VpnService.prepare(context)
    if (permission != null) {
        // The permission screen answers through the launcher (handleVpnPermissionResult).
        pendingVpnUrl.value = vpnConfigUrl
        pendingVpnName.value = vpnName
        vpnPermissionLauncher.launch(permission)
        return
    }
    scope.launch {
        startWireGuard(
            vipProtectionAccess = vipProtectionAccess,
            vpnAccessAllowed = vpnAccessAllowed,
            context = context,
            prefs = prefs,
            securityMode = securityMode,
            onMessage = onMessage,
            scope = scope,
            pendingProtectionAfterVpn = pendingProtectionAfterVpn,
            localSecurityMode = localSecurityMode,
            enabled = enabled,
            pendingSecurityMode = pendingSecurityMode,
            localSecurityTouchedAt = localSecurityTouchedAt,
            reload = reload,
            token = token,
            vpnBusy = vpnBusy,
            localProtectionMode = localProtectionMode,
            reportDate = reportDate,
            shieldActions = shieldActions,
            lastShieldAction = lastShieldAction,
            vpnUrlOverride = vpnConfigUrl,
            vpnLabel = vpnName,
        )
        // Progress jumps to 1 and the stage text clears whatever startWireGuard reported, which
        // hides the progress bar.
        modeProgress.value = 1f
        modeStage.value = ""
    }
}

/**
 * Brings the WireGuard tunnel up with the cabinet's config: from [vpnUrlOverride] when the cabinet
 * names one, else the config of GET vpn/config. Then the pending protection mode applies and the
 * server security mode follows.
 */
internal suspend fun startWireGuard(
    vipProtectionAccess: Boolean,
    vpnAccessAllowed: Boolean,
    context: Context,
    prefs: SharedPreferences,
    securityMode: String,
    onMessage: (String) -> Unit,
    scope: CoroutineScope,
    pendingProtectionAfterVpn: MutableState<String?>,
    localSecurityMode: MutableState<String>,
    enabled: MutableState<Boolean>,
    pendingSecurityMode: MutableState<String>,
    localSecurityTouchedAt: MutableState<Long>,
    reload: () -> Unit,
    token: String,
    vpnBusy: MutableState<Boolean>,
    localProtectionMode: MutableState<String>,
    reportDate: String,
    shieldActions: MutableIntState,
    lastShieldAction: MutableState<String>,
    vpnUrlOverride: String,
    vpnLabel: String,
) {
    // Clears the pending mode so a later start cannot pick up the mode from this refused attempt.
    if (!vpnAccessAllowed) {
        pendingProtectionAfterVpn.value = null
        onMessage("VPN недоступен: проверьте срок и лимит трафика в кабинете")
        return
    }
    // vpnBusy blocks new mode taps and disables the off button until the finally below.
    vpnBusy.value = true
    try {
        // A non-blank config_url from the payload is used as is; otherwise the config is fetched
        // with the token. A fetch failure becomes the same failed Result, so one onFailure handles
        // both cases.
        val started = if (vpnUrlOverride.isNotBlank()) {
            Spi4kaWireGuard.start(context, vpnUrlOverride, vpnLabel)
        } else {
            fetchVpnConfig(token).fold({ Spi4kaWireGuard.startConfig(context, it, vpnLabel) }, { Result.failure(it) })
        }
        started.onSuccess { tunnel ->
            // A VIP mode that the account may no longer use falls back to the plain VPN shield.
            val modeId = pendingProtectionAfterVpn.value?.takeIf { it != "vip_shield" || vipProtectionAccess } ?: "millo_vpn"
            pendingProtectionAfterVpn.value = null
            enabled.value = true
            localProtectionMode.value = modeId
            prefs.edit().putBoolean("device_vpn_enabled", true).putString("protection_mode", modeId).apply()
            shieldActions.intValue = myGksDailyCount(prefs, reportDate, "shield_actions", 1)
            lastShieldAction.value = "VPN включён: $tunnel"
            onMessage("VPN включён: $tunnel")
            // Every tunnel mode maps to "millo_vpn" on the server, matching serverSecurityMode.
            val serverModeAfterStart = "millo_vpn"
            if (localSecurityMode.value.ifBlank { securityMode } != serverModeAfterStart) {
                // Launched rather than awaited, so vpnBusy clears in the finally without waiting
                // for the server save.
                scope.launch { vpnScreenSaveSecurityMode(token, serverModeAfterStart, localSecurityMode, pendingSecurityMode, localSecurityTouchedAt, reload, onMessage) }
            }
        }.onFailure { e ->
            pendingProtectionAfterVpn.value = null
            // Failure resets the stored tunnel flag but keeps protection_mode, so the previously
            // chosen mode stays shown.
            enabled.value = false
            prefs.edit().putBoolean("device_vpn_enabled", false).apply()
            onMessage("VPN не включён: " + (e.message ?: "ошибка туннеля"))
        }
    } finally {
        vpnBusy.value = false
    }
}

/** Checks the link in [localCheckUrl] on the device and counts it; a dangerous one opens the report. */
internal fun vpnScreenRunLocalLinkCheck(
    context: Context,
    onMessage: (String) -> Unit,
    visibleProtectionModeId: String,
    activeProtectionMode: MyGksVpnMode,
    protectionScore: Int,
    localCheckUrl: MutableState<String>,
    reportDialog: MutableState<MyGksReportDialogData?>,
    checkedToday: MutableIntState,
    blockedToday: MutableIntState,
    enabled: MutableState<Boolean>,
) {
    // Input is trimmed; blank input is neither checked nor counted.
    val url = localCheckUrl.value.trim()
    if (url.isEmpty()) {
        onMessage("Введите ссылку для проверки")
        return
    }
    // Uses the same CabinetPrefs file as the tab, so the daily counters shown there match.
    val prefs = context.getSharedPreferences(CabinetPrefs, Context.MODE_PRIVATE)
    // The date is taken per check, so a check after midnight counts under the new day even if the
    // tab's reportDate is older.
    val today = myGksReportDate()
    // protectionScore sets how strict the verdict is; a tunnel mode with the tunnel down passes
    // 50, the same as basic.
    val verdict = myGksLinkThreatVerdict(url, protectionScore)
    // Every non-empty check is counted, whether blocked or not.
    checkedToday.intValue = myGksDailyCount(prefs, today, "shield_checked", 1)
    if (verdict.blocked) {
        blockedToday.intValue = myGksDailyCount(prefs, today, "shield_blocked", 1)
        reportDialog.value = myGksThreatReportDialog(verdict, "Ссылка", url)
        onMessage("DEF заблокировал ссылку: ${verdict.reason}")
    } else {
        // weak marks a tunnel mode whose tunnel is off, so the message says the check ran without
        // VPN.
        val weak = activeProtectionMode.requiresVpn && !enabled.value && visibleProtectionModeId == activeProtectionMode.id
        onMessage("Ссылка прошла проверку (${activeProtectionMode.title}${if (weak) ", VPN выключен" else ""}): ${verdict.reason}")
    }
}

/** The cabinet's VPN tab. The account's VPN comes with the cabinet payload ("vpn"). */
@Composable
internal fun CabinetVpn(token: String, me: JSONObject, onMessage: (String) -> Unit, reload: () -> Unit) {
    val context = LocalContext.current
    val prefs = remember(context) { context.getSharedPreferences(CabinetPrefs, Context.MODE_PRIVATE) }
    val scope = rememberCoroutineScope()
    // A missing "vpn" block yields an empty object: access is false and the config URL, name and
    // security mode are empty.
    val vpn = me.optJSONObject("vpn") ?: JSONObject()
    val vpnAccessAllowed = vpn.optBoolean("access_allowed", false)
    val securityMode = vpn.optString("security_mode")
    val vpnConfigUrl = vpn.optString("config_url")
    val vpnName = vpn.optString("name")
    // Only the Elite and Vip tiers unlock the VIP shield.
    val vipProtectionAccess = accountVisualTier(me).let { it == AccountVisualTier.Elite || it == AccountVisualTier.Vip }
    val reportDate = myGksReportDate()

    val modeBusy = remember { mutableStateOf(false) }
    val vpnBusy = remember { mutableStateOf(false) }
    // The tunnel shows as on only when the stored flag and the running tunnel agree, so a tunnel
    // stopped outside the tab shows as off the next time the tab opens.
    val enabled = remember { mutableStateOf(prefs.getBoolean("device_vpn_enabled", false) && Spi4kaWireGuard.isRunning()) }
    val pendingProtectionAfterVpn = remember { mutableStateOf<String?>(null) }
    // Defaults to "basic"; an unknown stored id falls back to the first mode below.
    val localProtectionMode = remember { mutableStateOf(prefs.getString("protection_mode", "basic").orEmpty()) }
    // Blank means no local change, and the payload's security mode is shown instead.
    val localSecurityMode = remember { mutableStateOf("") }
    val pendingSecurityMode = remember { mutableStateOf("") }
    val localSecurityTouchedAt = remember { mutableLongStateOf(0L) }
    val shieldActions = remember { mutableIntStateOf(myGksDailyCount(prefs, reportDate, "shield_actions")) }
    val lastShieldAction = remember { mutableStateOf("") }
    val pendingDisclosureMode = remember { mutableStateOf("") }
    val showVpnDisclosure = remember { mutableStateOf(false) }
    val pendingVpnUrl = remember { mutableStateOf("") }
    val pendingVpnName = remember { mutableStateOf("") }
    val modeProgress = remember { mutableStateOf(0f) }
    val modeStage = remember { mutableStateOf("") }
    val localCheckUrl = remember { mutableStateOf("") }
    val reportDialog = remember { mutableStateOf<MyGksReportDialogData?>(null) }
    val checkedToday = remember { mutableIntStateOf(myGksDailyCount(prefs, reportDate, "shield_checked")) }
    val blockedToday = remember { mutableIntStateOf(myGksDailyCount(prefs, reportDate, "shield_blocked")) }

    val visibleProtectionModeId = localProtectionMode.value
    // An unknown stored id falls back to the first entry, the basic mode.
    val activeProtectionMode = MyGksVpnModes.firstOrNull { it.id == visibleProtectionModeId } ?: MyGksVpnModes.first()
    val protectionScore = myGksProtectionScore(activeProtectionMode, enabled.value)
    // The local choice shows until the reloaded cabinet has it.
    val shownSecurityMode = if (localSecurityMode.value.isNotBlank() && System.currentTimeMillis() - localSecurityTouchedAt.value < 15_000) localSecurityMode.value else securityMode

    // Gets the system permission screen's answer and passes it, with the URL and name saved at the
    // tap, to handleVpnPermissionResult. Clearing the stage afterwards hides the progress bar.
    val vpnPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        scope.launch {
            handleVpnPermissionResult(
                result, prefs, onMessage, context, pendingVpnUrl, pendingVpnName, vipProtectionAccess, vpnAccessAllowed,
                securityMode, scope, pendingProtectionAfterVpn, localSecurityMode, enabled, pendingSecurityMode,
                localSecurityTouchedAt, reload, token, vpnBusy, localProtectionMode, reportDate, shieldActions, lastShieldAction,
            )
            modeStage.value = ""
        }
    }
    // select is the single tap handler, used both by the mode cards and by the disclosure dialog's
    // onAllow.
    val select = vpnProtectionModeSelector(
        vipProtectionAccess, onMessage, visibleProtectionModeId, context, prefs, vpnAccessAllowed, securityMode, scope,
        modeBusy, vpnBusy, enabled, pendingProtectionAfterVpn, localProtectionMode, localSecurityMode, pendingSecurityMode,
        localSecurityTouchedAt, reload, token, reportDate, shieldActions, lastShieldAction, vpnConfigUrl, vpnName,
        vpnPermissionLauncher, pendingDisclosureMode, showVpnDisclosure, pendingVpnUrl, pendingVpnName, modeProgress, modeStage,
    )

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("VPN и защита", color = TextMain, fontSize = 22.sp, fontWeight = FontWeight.Black)
        // For example, a VIP shield with the tunnel up shows "VPN включён · защита 85% · сервер:
        // millo_vpn".
        Text(
            (if (enabled.value) "VPN включён" else "VPN выключен") + " · защита $protectionScore%" +
                (if (shownSecurityMode.isNotBlank()) " · сервер: $shownSecurityMode" else ""),
            color = if (enabled.value) DisclosureGreen else TextSoft,
            fontSize = 13.sp,
        )
        if (!vpnAccessAllowed) Text("VPN для этого кабинета не подключён или закончился", color = Red, fontSize = 12.sp)
        MyGksVpnModes.forEach { mode ->
            val active = mode.id == visibleProtectionModeId
            // A gold border marks the shown mode, and only that card shows its detail text.
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(CabinetCard)
                    .border(1.dp, if (active) Gold else Color.Transparent, RoundedCornerShape(14.dp))
                    .clickable { select(mode) }.padding(12.dp),
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(mode.title, color = TextMain, fontWeight = FontWeight.Black)
                    Text(mode.badge, color = if (mode.requiresVpn) DisclosureBlue else TextSoft, fontSize = 11.sp, fontWeight = FontWeight.Black)
                }
                Text(mode.subtitle, color = TextSoft, fontSize = 12.sp)
                if (active) Text(mode.detail, color = TextMuted, fontSize = 11.sp)
            }
        }
        // The progress bar appears only while a stage text is set.
        if (modeStage.value.isNotBlank()) {
            Text(modeStage.value, color = TextSoft, fontSize = 12.sp)
            LinearProgressIndicator(progress = { modeProgress.value }, modifier = Modifier.fillMaxWidth(), color = Gold)
        }
        if (enabled.value) {
            // Disabled while a start runs. After stop, enabled is read back from isRunning, so a
            // tunnel that failed to stop stays shown and stored as on. protection_mode is kept, so
            // the tunnel mode stays selected and tapping it starts the tunnel again.
            CabinetButton("Выключить VPN", enabled = !vpnBusy.value) {
                Spi4kaWireGuard.stop(context)
                enabled.value = Spi4kaWireGuard.isRunning()
                prefs.edit().putBoolean("device_vpn_enabled", enabled.value).apply()
                shieldActions.intValue = myGksDailyCount(prefs, reportDate, "shield_actions", 1)
                lastShieldAction.value = "VPN выключен"
                onMessage(if (enabled.value) "VPN не выключился" else "VPN выключен")
            }
        }
        Text("Действий защиты сегодня: ${shieldActions.intValue}" + lastShieldAction.value.takeIf { it.isNotBlank() }?.let { " · $it" }.orEmpty(), color = TextMuted, fontSize = 11.sp)

        Text("Проверка ссылки", color = TextMain, fontSize = 16.sp, fontWeight = FontWeight.Black)
        CabinetField(localCheckUrl, "Ссылка")
        CabinetButton(
            "Проверить ссылку",
            onClick = vpnLocalLinkCheckAction(
                context, onMessage, visibleProtectionModeId, activeProtectionMode, protectionScore, localCheckUrl,
                reportDialog, checkedToday, blockedToday, enabled,
            ),
        )
        Text("Сегодня проверено: ${checkedToday.intValue} · заблокировано: ${blockedToday.intValue}", color = TextSoft, fontSize = 12.sp)
    }

    // Drawn outside the Column so it overlays the tab. onAllow stores consent before calling
    // select, so the second pass gets past the disclosure check. If the pending id matches no
    // mode, consent is still stored but nothing is selected.
    if (showVpnDisclosure.value) {
        val mode = MyGksVpnModes.firstOrNull { it.id == pendingDisclosureMode.value }
        MyGksVpnDisclosure(
            modeTitle = mode?.title.orEmpty(),
            onAllow = {
                prefs.edit().putBoolean("vpn_disclosure_accepted", true).apply()
                showVpnDisclosure.value = false
                pendingDisclosureMode.value = ""
                mode?.let(select)
            },
            onDecline = {
                showVpnDisclosure.value = false
                pendingDisclosureMode.value = ""
                onMessage("VPN не включён: вы не дали согласие")
            },
        )
    }
    // Receives reportDialog, which a blocked link check fills with the threat report data.
    MyGksReportDialog(token, reportDialog, onMessage)
}
