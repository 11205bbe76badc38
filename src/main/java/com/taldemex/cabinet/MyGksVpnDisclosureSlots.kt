/*
 * Supplies ready-made Compose content for a VPN data-disclosure and permission screen: button
 * labels, a badge and a note on data handling. Each piece is a stored composable lambda rather
 * than a function, so it can be passed directly as slot content. The RowScope receiver on the
 * labels matches the content slot of Material 3 buttons. No state is held, so the values can be
 * used in any order.
 */
package com.taldemex.cabinet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Suppress("unused")
object MyGksVpnDisclosureSlots {
    /**
     * Black weight, heavier than the Bold decline labels, sets "Agree and continue" apart as the
     * primary action.
     */
    internal val agreeLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Согласен и продолжить", fontWeight = FontWeight.Black)
    }

    internal val declineLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Не разрешать", fontWeight = FontWeight.Bold)
    }

    internal val privacyPolicyLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Политика конфиденциальности", fontWeight = FontWeight.Bold, color = DisclosureBlue)
    }

    internal val allowLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Разрешить и подключить", fontWeight = FontWeight.Black)
    }

    /**
     * Has the same text as declineLabel but is a separate value, so the disclosure and permission
     * steps can be changed independently.
     */
    internal val permissionDeclineLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Не разрешать", fontWeight = FontWeight.Bold)
    }

    /**
     * Uses an explicit 22sp size because the label is a single "?" glyph.
     */
    internal val helpLabel: @Composable RowScope.() -> Unit = {
        Text(text = "?", fontSize = 22.sp, fontWeight = FontWeight.Black)
    }

    internal val closeLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Закрыть", fontWeight = FontWeight.Black)
    }

    /**
     * Has no RowScope receiver, so it fits any composable slot. The padding sets the badge's size,
     * and no background is drawn here.
     */
    internal val vpnBadge: @Composable () -> Unit = {
        Text("VPN", modifier = Modifier.padding(
            horizontal = 12.dp,
            vertical = 10.dp
        ), fontSize = 14.sp, fontWeight = FontWeight.Black, color = Color.White)
    }

    internal val dataNote: @Composable () -> Unit = {
        Column(modifier = Modifier.padding(13.dp), verticalArrangement = Arrangement.spacedBy(5.dp), horizontalAlignment = Alignment.Start) {
            Text("Не передаём третьим лицам", color = DisclosureGreen, fontWeight = FontWeight.Black)
            // A 12sp body with a 17sp line height keeps this long paragraph readable. It states
            // that data is used only for connection, protection and traffic accounting, and is not
            // sold or shared with third parties.
            Text("Технические данные VPN-профиля и учёта трафика не продаются и не передаются третьим лицам для их собственных целей, рекламы или монетизации. Они обрабатываются только для подключения, защиты и учёта доступного трафика. Сетевые запросы направляются к сайтам и сервисам, которые выбираете вы.", color = DisclosureSoftText, fontSize = 12.sp, lineHeight = 17.sp)
        }
    }
}
