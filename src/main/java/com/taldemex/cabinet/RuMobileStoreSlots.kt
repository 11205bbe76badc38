/*
 * Holds the fixed text and small composable fragments that screens pass into Compose slot
 * parameters, each stored as a lambda property on one object. Every lambda is created once when
 * the object is initialized and captures nothing, so screens get the same instance on each
 * recomposition instead of building a new lambda per call. The receiver type of each property
 * decides which slot accepts it. Plain lambdas fit label slots, RowScope ones fit row-shaped
 * content such as Material3 button bodies, ColumnScope ones emit several children into a column,
 * and the LazyItemScope one is a lazy-list item body. No property holds state, so the order in
 * which screens read them does not matter.
 */
package com.taldemex.cabinet

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Composable lambdas without captured state, created once and shared by the app screens.
@Suppress("unused", "PropertyName", "TrailingComma", "ViolatingNewlineInListOrSet")
object RuMobileStoreSlots {
/**
 * The 19.dp size and storeText are fixed here, so every screen using this slot draws the icon the
 * same way.
 */
internal val menuIcon: @Composable () -> Unit =
    { HamburgerIcon(Modifier.size(19.dp), storeText) }

/**
 * The padding sits inside the Text modifier, adding 9.dp at each side and 5.dp above and below the
 * glyphs. Together with the 9.sp size, it sets the badge footprint wherever the badge is placed.
 */
internal val newBadge: @Composable () -> Unit =
    { Text("НОВИНКА", modifier = Modifier.padding(horizontal = 9.dp, vertical = 5.dp), color = CodePrimary, fontSize = 9.sp, fontWeight = FontWeight.Black) }

/**
 * The quick-contact, consultation, request-form and registration fields each have their own label
 * property, even where the text matches, such as "Телефон". Editing one form's wording therefore
 * leaves the others unchanged.
 */
internal val quickContactNameLabel: @Composable () -> Unit =
    { Text("Имя") }

internal val quickContactPhoneLabel: @Composable () -> Unit =
    { Text("Телефон") }

internal val quickContactCommentLabel: @Composable () -> Unit =
    { Text("Комментарий") }

/**
 * The RowScope receiver means this lambda only fits slots that expect row-scoped content; a plain
 * () -> Unit label slot will not accept it without wrapping. Black weight sets these action labels
 * apart from the regular-weight field labels.
 */
internal val consultationLabel: @Composable RowScope.() -> Unit =
    { Text("Консультация", fontWeight = FontWeight.Black) }

internal val callLabel: @Composable RowScope.() -> Unit =
    { Text("Звонок", fontWeight = FontWeight.Black) }

internal val consultationFullNameLabel: @Composable () -> Unit =
    { Text("ФИО") }

internal val consultationPhoneLabel: @Composable () -> Unit =
    { Text("Телефон") }

internal val consultationCityLabel: @Composable () -> Unit =
    { Text("Город") }

internal val consultationDateLabel: @Composable () -> Unit =
    { Text("Дата") }

internal val consultationEmailLabel: @Composable () -> Unit =
    { Text("Email") }

internal val consultationCommentLabel: @Composable () -> Unit =
    { Text("Комментарий") }

internal val requestFormNameLabel: @Composable () -> Unit =
    { Text("Имя") }

internal val requestFormPhoneLabel: @Composable () -> Unit =
    { Text("Телефон") }

internal val requestFormCommentLabel: @Composable () -> Unit =
    { Text("Комментарий") }

internal val sendRequestLabel: @Composable RowScope.() -> Unit =
    { Text("Отправить заявку", fontWeight = FontWeight.Black) }

internal val logoutLabel: @Composable RowScope.() -> Unit =
    { Text("Выйти", fontWeight = FontWeight.Black) }

/**
 * maxLines = 1 with an ellipsis keeps this long label on one line at 12.sp. When the slot is
 * narrower than the text, the end is cut instead of wrapping, so the row height does not grow.
 */
internal val privacyTabLabel: @Composable RowScope.() -> Unit =
    { Text("Конфиденциальность", fontSize = 12.sp, fontWeight = FontWeight.Black, overflow = TextOverflow.Ellipsis, maxLines = 1) }

internal val accountDeletionTabLabel: @Composable RowScope.() -> Unit =
    { Text("Удаление аккаунта", fontSize = 12.sp, fontWeight = FontWeight.Black, overflow = TextOverflow.Ellipsis, maxLines = 1) }

/**
 * Smaller 11.sp bold text, shared with the deletion actions below, marks these as secondary to the
 * 12.sp tab labels.
 */
internal val openPolicyLabel: @Composable RowScope.() -> Unit =
    { Text("Открыть политику", fontSize = 11.sp, fontWeight = FontWeight.Bold) }

internal val dataDeletionLabel: @Composable RowScope.() -> Unit =
    { Text("Удаление данных", fontSize = 11.sp, fontWeight = FontWeight.Bold) }

internal val deletionPasswordLabel: @Composable () -> Unit =
    { Text("Пароль аккаунта") }

/**
 * This label only shows the word the user must type; no comparison with the entered text happens
 * here.
 */
internal val deletionConfirmLabel: @Composable () -> Unit =
    { Text("Введите УДАЛИТЬ") }

internal val deletionRefreshLabel: @Composable RowScope.() -> Unit =
    { Text("Обновить", fontSize = 11.sp, fontWeight = FontWeight.Bold) }

internal val deletionPageLabel: @Composable RowScope.() -> Unit =
    { Text("Страница удаления", fontSize = 11.sp, fontWeight = FontWeight.Bold) }

internal val deletionEmailLabel: @Composable RowScope.() -> Unit =
    { Text("Email запрос", fontSize = 11.sp, fontWeight = FontWeight.Bold) }

internal val loginFieldLabel: @Composable () -> Unit =
    { Text("Телефон или логин NOVAFON") }

internal val loginPasswordLabel: @Composable () -> Unit =
    { Text("Пароль") }

internal val registerLabel: @Composable RowScope.() -> Unit =
    { Text("Регистрация", fontWeight = FontWeight.Black) }

internal val registerPhoneLabel: @Composable () -> Unit =
    { Text("Телефон") }

internal val registerEmailLabel: @Composable () -> Unit =
    { Text("Email") }

internal val registerFirstNameLabel: @Composable () -> Unit =
    { Text("Имя") }

internal val registerLastNameLabel: @Composable () -> Unit =
    { Text("Фамилия") }

internal val registerPasswordLabel: @Composable () -> Unit =
    { Text("Пароль") }

internal val registerPasswordRepeatLabel: @Composable () -> Unit =
    { Text("Повтор") }

internal val captchaAnswerLabel: @Composable () -> Unit =
    { Text("Ответ") }

internal val captchaRefreshLabel: @Composable RowScope.() -> Unit =
    { Text("Обновить", fontWeight = FontWeight.Black) }

internal val backToLoginLabel: @Composable RowScope.() -> Unit =
    { Text("К входу", fontWeight = FontWeight.Black) }

/**
 * Uses the same single-line truncation as privacyTabLabel, so both tab sets behave alike when
 * space is tight.
 */
internal val accountTabLabel: @Composable RowScope.() -> Unit =
    { Text("NOVAFON", fontSize = 12.sp, fontWeight = FontWeight.Black, overflow = TextOverflow.Ellipsis, maxLines = 1) }

internal val adminTabLabel: @Composable RowScope.() -> Unit =
    { Text("Администратор", fontSize = 12.sp, fontWeight = FontWeight.Black, overflow = TextOverflow.Ellipsis, maxLines = 1) }

internal val repairModelSearchLabel: @Composable () -> Unit =
    { Text("Поиск модели") }

internal val openPricesLabel: @Composable RowScope.() -> Unit =
    { Text("Открыть цены", fontSize = 12.sp, fontWeight = FontWeight.Black, overflow = TextOverflow.Ellipsis, maxLines = 1) }

internal val repairPartSearchLabel: @Composable () -> Unit =
    { Text("Поиск в списке") }

/**
 * Modifier order matters here. fillMaxWidth spans the item, clip before background rounds the
 * 13.dp corners of the fill, and the border follows the same shape. Padding comes last, so the
 * 12.dp inset spaces the text inside the border. Moving padding earlier would inset the fill and
 * border by 12.dp instead.
 */
internal val repairNoPricesItem: @Composable LazyItemScope.() -> Unit =
    { Text("Для этой модели пока нет опубликованных цен.", modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(13.dp)).background(storeSoftSurface).border(1.dp, storeSoftBorder, RoundedCornerShape(13.dp)).padding(12.dp), color = storeMuted, fontSize = 12.sp, fontWeight = FontWeight.Bold, lineHeight = 17.sp) }

/**
 * Each InsurancePlanRow is followed by the InsuranceHelpText for that plan, and the column shows
 * them in call order, so a new plan needs both calls added together. Prices are plain strings, and
 * so is the worked split: 20% of ₩1,000,000 gives ₩200,000 paid by the client and ₩800,000 paid
 * out. Changing a rate means recomputing that text by hand.
 */
internal val insuranceAndroidLossAndDamage: @Composable ColumnScope.() -> Unit =
    {
        InsurancePlanRow("폰 분실/파손 보험 50", "₩2,100/мес. · Android до ₩500,000")
        InsuranceHelpText("Подходит для недорогих Android. Покрывает потерю и повреждение в пределах лимита пакета; при потере U+ выдаёт замену, деньги наличными не выплачиваются.")
        InsurancePlanRow("폰 분실/파손 보험 100", "₩3,600/мес. · Android ₩500,000-₩1,000,000")
        InsuranceHelpText("По примеру U+ при ущербе ₩1,000,000 клиент платит 20%: ₩200,000, компенсация ₩800,000.")
        InsurancePlanRow("폰 분실/파손 보험 200", "₩5,700/мес. · Android ₩1,000,000-₩2,000,000")
        InsuranceHelpText("Для более дорогих Galaxy. Случаи: потеря, кража, повреждение. Итоговая выплата считается по фактическому ущербу, лимиту пакета и клиентской доплате.")
    }

/**
 * Two pairs whose row subtitles state a damage limit rather than a device price band, unlike the
 * loss-and-damage set.
 */
internal val insuranceAndroidDamageOnly: @Composable ColumnScope.() -> Unit =
    {
        InsurancePlanRow("폰 파손 보험 40", "₩1,900/мес. · лимит повреждения ₩400,000")
        InsuranceHelpText("Только ремонт после повреждения: экран, корпус, камера, плата и другие повреждённые детали. Потерю телефона этот пакет не закрывает.")
        InsurancePlanRow("폰 파손 보험 80", "₩3,200/мес. · лимит повреждения ₩800,000")
        InsuranceHelpText("Подходит для дорогих Android, когда нужна защита ремонта без покрытия потери. Возврат оформляется после ремонта и проверки документов.")
    }

/**
 * Follows the same row-then-help pattern; the second row gives only a coverage note, not a price
 * band.
 */
internal val insuranceFoldFlip: @Composable ColumnScope.() -> Unit =
    {
        InsurancePlanRow("폴드 분실/파손", "₩11,000/мес. · Fold/складные модели")
        InsuranceHelpText("Для складных Galaxy с дорогим экраном и корпусом. Покрывает потерю и повреждение в пределах договора; клиентская доплата удерживается при компенсации.")
        InsurancePlanRow("폴드 파손보험", "₩6,000/мес. · только повреждение")
        InsuranceHelpText("Для Fold/Flip, когда нужна защита ремонта, но не нужна компенсация при потере. Потеря, кража и замена телефона этим пакетом не покрываются.")
    }

/**
 * The worked example is fixed text: 30% of ₩1,000,000 is a ₩300,000 client share and a ₩700,000
 * payout. This matches the 70/30 split restated in insuranceImportantNotes, so both strings must
 * change together.
 */
internal val insuranceIphoneLossAndDamage: @Composable ColumnScope.() -> Unit =
    {
        InsurancePlanRow("I폰 분실/파손 보험 100", "₩3,900/мес. · iPhone ₩850,000-₩1,000,000")
        InsuranceHelpText("Покрывает потерю и повреждение. По примеру U+ для iPhone 보험 100 при ущербе ₩1,000,000 клиент платит 30%: ₩300,000, компенсация ₩700,000.")
        InsurancePlanRow("I폰 분실/파손 보험 150", "₩5,300/мес. · iPhone ₩1,000,000-₩1,500,000")
        InsuranceHelpText("Для iPhone среднего/высокого класса. При потере U+ компенсирует заменой на такую же модель, не наличными.")
        InsurancePlanRow("I폰 분실/파손 보험 200", "₩7,300/мес. · iPhone ₩1,500,000-₩2,000,000")
        InsuranceHelpText("Для самых дорогих iPhone. Покрытие ограничено условиями договора, а клиентская доплата считается от суммы ущерба.")
    }

/**
 * A single pair; its ColumnScope receiver still lets it fill the same column slot as the larger
 * sets.
 */
internal val insuranceIphoneDamageOnly: @Composable ColumnScope.() -> Unit =
    {
        InsurancePlanRow("I폰 파손 보험 40", "₩2,100/мес. · лимит повреждения ₩400,000")
        InsuranceHelpText("Только ремонт iPhone после повреждения. Потеря или кража телефона этим пакетом не покрываются.")
    }

/**
 * Contains only help text, with no plan rows. Step numbers are part of each string, so inserting
 * or reordering a step means renumbering the later strings by hand.
 */
internal val insuranceClaimSteps: @Composable ColumnScope.() -> Unit =
    {
        InsuranceHelpText("1. Проверьте, что страховка активна на этот номер и этот IMEI/модель до ремонта или заявки на потерю.")
        InsuranceHelpText("2. При повреждении сделайте ремонт в официальном сервисе Samsung или Apple и заберите документы с суммой ремонта.")
        InsuranceHelpText("3. Для Samsung нужны 수리내역서 или 견적서, 영수증/카드전표, модель/IMEI и данные владельца договора.")
        InsuranceHelpText("4. Для Apple нужны repair invoice/영수증, repair statement, серийный номер или IMEI и данные владельца договора.")
        InsuranceHelpText("5. Подайте заявку в приложении U+ 휴대폰 분실/파손 보험, на сайте 보상 или через центр 1544-1110. Бизнес-клиенты подают через центр 1544-1110.")
        InsuranceHelpText("6. При потере выберите компенсационный телефон и оплатите клиентскую доплату; U+ отправляет замену доставкой.")
    }

/**
 * Repeats the percentages from the plan help texts: 80/20 for Android and 70/30 for the other set.
 * Keep them consistent with insuranceAndroidLossAndDamage and insuranceIphoneLossAndDamage.
 */
internal val insuranceImportantNotes: @Composable ColumnScope.() -> Unit =
    {
        InsuranceHelpText("Компенсация не всегда 100%. Для Android пример U+ показывает 80% компенсации и 20% доплаты клиента; для iPhone - 70% компенсации и 30% доплаты.")
        InsuranceHelpText("Пакет только для повреждения не покрывает потерю. Пакет 분실/파손 покрывает оба случая, но в пределах лимита и условий договора.")
        InsuranceHelpText("Если точный пакет неизвестен, проверьте его в U+ 앱/마이페이지 или по телефону 보상센터 1544-1110 до ремонта.")
    }

/**
 * A plain label slot; like every other property, it is built once when the object is initialized.
 */
internal val catalogSearchLabel: @Composable () -> Unit =
    { Text("Поиск") }
}
