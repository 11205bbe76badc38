/*
 * Holds prebuilt composable lambdas as fields of one singleton object: root entries that each call
 * one app composable, a lockable cabinet root, placeholder and empty-list texts, dialog titles and
 * button labels, and a few headers. The receiver type of each field decides which slot it fits:
 * plain () -> Unit, ColumnScope, RowScope or LazyItemScope content. None of them takes arguments
 * or holds state, so the text and styling they show are fixed. The only runtime choices are the
 * brand check in lockableCabinetRoot and the model lines read in defModelsList.
 */
package com.taldemex.cabinet

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Each field is created once, on first access to the object. Callers therefore get the same lambda
 * instance on every composition, and Compose sees that parameter as unchanged.
 */
internal object ComposableSingletonsMainActivity {
    /**
     * Each root lambda only calls one app composable, so a host can pass it wherever a
     * parameterless composable is expected.
     */
    internal val adminHubRoot: @Composable () -> Unit = { NativeAdminHubApp() }

    internal val ruMobileAdminRoot: @Composable () -> Unit = { RuMobileAdminApp() }

    internal val iptvAdminRoot: @Composable () -> Unit = { NativeIptvAdminApp() }

    internal val vpnAdminRoot: @Composable () -> Unit = { NativeVpnAdminApp() }

    internal val clientsUsersRoot: @Composable () -> Unit = { NativeClientsUsersApp() }

    internal val clientsServicesRoot: @Composable () -> Unit = { NativeClientsServicesApp() }

    internal val mobicombPhonesRoot: @Composable () -> Unit = { MobicombPhonesApp() }

    internal val mobicombUpdateRoot: @Composable () -> Unit = { MobicombUpdateApp() }

    internal val cabinetRoot: @Composable () -> Unit = { CabinetApp() }

    /**
     * Only the branded build wraps the cabinet in MyGksSecurityActivityLayer. It passes cabinetRoot,
     * the shared instance, as content. Otherwise CabinetApp is called directly with no wrapping
     * layer.
     */
    internal val lockableCabinetRoot: @Composable () -> Unit = {
        if (isMyGksSecurityBrand()) {
            MyGksSecurityActivityLayer(
                content = cabinetRoot
            )
        } else {
            // isMyGksSecurityBrand() is read each time this lambda runs, so the branch follows its
            // value at that composition. cabinetRoot itself only calls CabinetApp.
            CabinetApp()
        }
    }

    /**
     * The ColumnScope receiver means this can only be passed to a slot typed as ColumnScope
     * content. The text says results will appear after a search.
     */
    internal val domainSearchPlaceholder: @Composable ColumnScope.() -> Unit = {
        Text("Результаты появятся после поиска.", color = TextSoft, fontSize = 11.sp)
    }

    internal val qrLinksPlaceholder: @Composable ColumnScope.() -> Unit = {
        Text("QR ссылки загрузятся после обновления кабинета.", color = TextSoft, fontSize = 11.sp)
    }

    /**
     * Confirm and cancel labels for a delete dialog. redirectDeleteConfirmLabel and
     * redirectDeleteCancelLabel repeat the same content as separate instances, so changing one pair
     * leaves the other as it is.
     */
    internal val shortLinkDeleteConfirmLabel: @Composable RowScope.() -> Unit = {
        Text("Удалить", color = Red, fontWeight = FontWeight.Black)
    }

    /**
     * RowScope labels match slots whose content is declared on a row scope, such as button
     * content.
     */
    internal val shortLinkDeleteCancelLabel: @Composable RowScope.() -> Unit = {
        Text("Отмена", color = TextSoft, fontWeight = FontWeight.Bold)
    }

    internal val shortLinkDeleteTitle: @Composable () -> Unit = {
        Text("Удалить QR ссылку?", color = TextMain, fontWeight = FontWeight.Black)
    }

    internal val redirectDeleteTitle: @Composable () -> Unit = {
        Text("Удалить редиректы?", color = TextMain, fontWeight = FontWeight.Black)
    }

    internal val redirectDeleteConfirmLabel: @Composable RowScope.() -> Unit = {
        Text("Удалить", color = Red, fontWeight = FontWeight.Black)
    }

    internal val redirectDeleteCancelLabel: @Composable RowScope.() -> Unit = {
        Text("Отмена", color = TextSoft, fontWeight = FontWeight.Bold)
    }

    /**
     * Builds an icon box followed by a text column, with an 11dp gap, both centred vertically.
     */
    internal val cabinetStatusHeader: @Composable () -> Unit = {
        Row(
            horizontalArrangement = Arrangement.spacedBy(11.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // clip and border use the same 12dp rounded shape, so the fill and the 1dp outline
            // share the rounded corners. The 25dp icon sits centred inside the 38dp box.
            Box(
                modifier =
                    Modifier
                        .size(38.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color(0xFFFFF6E5))
                        .border(
                            width = 1.dp,
                            color = Color(0xFFEFCB78),
                            shape = RoundedCornerShape(12.dp)
                        ),
                contentAlignment = Alignment.Center
            ) {
                ExperimentalLineIcon(
                    name = "warning",
                    color = Color(0xFFD7A93B),
                    modifier = Modifier.size(25.dp)
                )
            }
            // weight(1f) gives this column all the row width left after the 38dp box and the 11dp
            // gap, so long text wraps inside it.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    "Статус кабинета",
                    color = Color(0xFF07122E),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Black
                )
                // maxLines = 2 with Ellipsis cuts any longer text at the end of the second line.
                Text(
                    "Данные сервисов загружены. Обновите при необходимости.",
                    color = Color(0xFF4C5F78),
                    fontSize = 11.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )
            }
        }
    }

    internal val deleteLocalSettingLabel: @Composable RowScope.() -> Unit = {
        Text("Удалить локальную настройку", color = Red, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }

    /**
     * There is no container here: the heading and each line are emitted straight into the caller's
     * layout. gksShieldModelLines() is called on each composition, and every string becomes a Text
     * with 5dp top padding. An empty list leaves only the heading.
     */
    internal val defModelsList: @Composable () -> Unit = {
        Text("Модели DEF", color = TextMain, fontSize = 18.sp, fontWeight = FontWeight.Black)
        gksShieldModelLines().forEach { line ->
            Text(
                line,
                modifier = Modifier.padding(top = 5.dp),
                color = TextSoft,
                fontSize = 11.sp,
                lineHeight = 15.sp
            )
        }
    }

    /**
     * LazyItemScope rows fit lazy-list item content. These empty-list texts differ slightly:
     * noPublicationsRow pads 10dp instead of 8dp, and noCommentsRow uses TextMuted instead of
     * TextSoft.
     */
    internal val noOperationsRow: @Composable LazyItemScope.() -> Unit = {
        Text("Операций пока нет.", modifier = Modifier.padding(8.dp), color = TextSoft, fontSize = 12.sp)
    }

    internal val noPublicationsRow: @Composable LazyItemScope.() -> Unit = {
        Text("Публикаций пока нет.", modifier = Modifier.padding(10.dp), color = TextSoft, fontSize = 12.sp)
    }

    internal val noMessagesRow: @Composable LazyItemScope.() -> Unit = {
        Text("Сообщений пока нет.", modifier = Modifier.padding(8.dp), color = TextSoft, fontSize = 12.sp)
    }

    internal val noPollsRow: @Composable LazyItemScope.() -> Unit = {
        Text("Опросов пока нет.", modifier = Modifier.padding(8.dp), color = TextSoft, fontSize = 12.sp)
    }

    /**
     * editLabel and deleteLabel have the same content as secondEditLabel and secondDeleteLabel,
     * but each is a separate instance, so a change to one does not reach its twin.
     */
    internal val editLabel: @Composable () -> Unit = {
        Text("Редактировать", color = Color.Black, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }

    internal val deleteLabel: @Composable () -> Unit = {
        Text("Удалить", color = Color.Black, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }

    internal val noCommentsRow: @Composable LazyItemScope.() -> Unit = {
        Text("Комментариев пока нет.", modifier = Modifier.padding(8.dp), color = TextMuted, fontSize = 12.sp)
    }

    internal val secondEditLabel: @Composable () -> Unit = {
        Text("Редактировать", color = Color.Black, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }

    internal val secondDeleteLabel: @Composable () -> Unit = {
        Text("Удалить", color = Color.Black, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }

    /**
     * Emits two Texts with no wrapping container, so the caller's layout places them. The 6dp top
     * padding only reads as a gap between them when that layout stacks them vertically.
     */
    internal val financeControlHeader: @Composable () -> Unit = {
        Text("Контроль финансов", color = TextMain, fontSize = 20.sp, fontWeight = FontWeight.Black)
        Text(
            "Начиная с версии 0.7.2 финансовые записи, категории, цели и совместные пакеты хранятся только локально на устройстве. " +
                "Сервер не принимает и не хранит данные калькулятора.",
            modifier = Modifier.padding(top = 6.dp),
            color = TextSoft,
            fontSize = 12.sp,
            lineHeight = 18.sp
        )
    }

    /**
     * spacedBy(12dp) puts a 12dp gap between each of the three children: a 54dp MiniCatLoader, a
     * 24dp gold spinner and the loading text, all centred vertically.
     */
    internal val loadingRow: @Composable () -> Unit = {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            MiniCatLoader(Modifier.size(54.dp))
            CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Gold)
            Text("Загрузка", color = TextSoft, fontSize = 13.sp)
        }
    }
}
