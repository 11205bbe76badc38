/*
 * Runs a two-step VPN consent dialog and a separate data-note dialog, driven by two remembered
 * flags. The first step explains the tunnel and shows the data note inline, and confirming it only
 * flips the agreed flag. Only the second step's confirm calls onAllow, so onAllow can't fire until
 * the first step has been confirmed. The dismiss button of either step, or dismissing the dialog
 * itself, goes to onDecline.
 */
package com.taldemex.cabinet

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Accent colors for the disclosure: blue behind the VPN badge, green at half alpha for the
 * data-note frame, and a soft shade for the body text.
 */
val DisclosureBlue = Color(0xFF4DA3FF)
val DisclosureGreen = Color(0xFF3DDC97)
val DisclosureSoftText = Color(0xFFC3CCDA)

/**
 * Shorthand for MyGksVpnDisclosureSlots, which supplies the badge, the data note and the button
 * contents composed below.
 */
private val Texts = MyGksVpnDisclosureSlots

/**
 * The prominent disclosure before the device VPN: first what the VPN does with the data ("Согласен
 * и продолжить"), then the step that leads to Android's own VPN prompt ("Разрешить и подключить").
 * Either "Не разрешать" declines. "?" and the policy button open the data note.
 */
@Composable
internal fun MyGksVpnDisclosure(modeTitle: String, onAllow: () -> Unit, onDecline: () -> Unit) {
    // Selects the step: false shows the data explanation, and true shows the step before Android's
    // system prompt. Because it is remembered, the step survives the note dialog opening and
    // closing.
    val agreed = remember { mutableStateOf(false) }
    // While true, only the note dialog is composed and the main dialog is left out entirely.
    val note = remember { mutableStateOf(false) }
    if (note.value) {
        AlertDialog(
            onDismissRequest = { note.value = false },
            containerColor = CabinetCard,
            text = { Texts.dataNote() },
            confirmButton = { TextButton(onClick = { note.value = false }, content = Texts.closeLabel) },
        )
        // Returning here swaps the main dialog for the note instead of stacking two dialogs.
        // Closing the note clears the flag, and the main dialog comes back at the same step.
        return
    }
    AlertDialog(
        onDismissRequest = onDecline,
        containerColor = CabinetCard,
        title = {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Box(Modifier.clip(RoundedCornerShape(12.dp)).background(DisclosureBlue)) { Texts.vpnBadge() }
                Text(if (agreed.value) "Разрешение Android" else "VPN для режима «$modeTitle»", Modifier.weight(1f), color = TextMain, fontWeight = FontWeight.Black)
                TextButton(onClick = { note.value = true }, content = Texts.helpLabel)
            }
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                if (agreed.value) {
                    Text("Android покажет системный запрос на VPN-подключение. После разрешения приложение поднимет WireGuard-туннель через сервер кабинета; выключить его можно в любой момент на вкладке VPN.", color = DisclosureSoftText, fontSize = 13.sp)
                } else {
                    Text("Этот режим использует VpnService Android: сетевой трафик устройства пойдёт через зашифрованный туннель к серверу кабинета, а DEF строже проверит ссылки.", color = DisclosureSoftText, fontSize = 13.sp)
                    // In step one the data note also appears inline, framed by the green border at
                    // half alpha, so the user sees it before agreeing.
                    Box(Modifier.clip(RoundedCornerShape(14.dp)).border(1.dp, DisclosureGreen.copy(alpha = 0.5f), RoundedCornerShape(14.dp))) { Texts.dataNote() }
                    TextButton(onClick = { note.value = true }, content = Texts.privacyPolicyLabel)
                }
            }
        },
        confirmButton = {
            if (agreed.value) TextButton(onClick = onAllow, content = Texts.allowLabel)
            else TextButton(onClick = { agreed.value = true }, content = Texts.agreeLabel)
        },
        dismissButton = {
            TextButton(onClick = onDecline, content = if (agreed.value) Texts.permissionDeclineLabel else Texts.declineLabel)
        },
    )
}
