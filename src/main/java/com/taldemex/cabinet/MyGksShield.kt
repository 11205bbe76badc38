package com.taldemex.cabinet

import android.content.Context
import android.content.SharedPreferences
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/** DEF's verdict on a message or a link: [score] 0..100, [reason] the rules that fired. */
data class MyGksThreatVerdict(val blocked: Boolean, val reason: String, val score: Int)

/** What the report dialog shows and sends: the checked [subject] ("Сообщение", "Ссылка"), the verdict and the checked text. */
data class MyGksReportDialogData(val subject: String, val threat: MyGksThreatVerdict, val sample: String = "")

internal fun myGksThreatReportDialog(threat: MyGksThreatVerdict, subject: String, sample: String = ""): MyGksReportDialogData =
    MyGksReportDialogData(subject, threat, sample)

/** The report the dialog sends to the profile guard (POST profile-guard/reports). */
internal fun myGksReportBody(data: MyGksReportDialogData): JSONObject = JSONObject()
    .put("source", "def_report")
    .put("subject", data.subject)
    .put("blocked", data.threat.blocked)
    .put("reason", data.threat.reason)
    .put("score", data.threat.score)
    .put("sample", data.sample.take(900))
    .put("action", "report")

/** A message is blocked from this score on. */
internal const val MessageBlockScore = 60

private val ShieldLink = Regex("""(?i)\b(?:https?://|www\.)[^\s<>"']+""")
private val ShieldIpHost = Regex("""^\d{1,3}(\.\d{1,3}){3}$""")
private val ShieldBait = listOf("пароль", "код из смс", "код подтверждения", "cvv", "данные карты", "номер карты", "password", "verify your")
private val ShieldUrgency = listOf("срочно", "заблокирован", "последнее предупреждение", "выигрыш", "urgent", "suspended")
private val ShieldFakeSender = listOf("support", "поддержка", "служба", "банк", "admin", "админ")

/** Scores [text] by the shield's rules; [sender] is the name the message came under. */
private fun myGksThreatScore(text: String, sender: String): Pair<Int, List<String>> {
    val lower = text.lowercase(Locale.ROOT)
    var score = 0
    val reasons = mutableListOf<String>()
    fun hit(points: Int, reason: String) {
        score += points
        reasons += reason
    }
    val links = ShieldLink.findAll(text).map { it.value }.toList()
    links.firstOrNull()?.let { link ->
        val authority = link.substringAfter("://").substringBefore('/').substringBefore('?')
        val host = authority.substringAfterLast('@').substringBefore(':').lowercase(Locale.ROOT)
        if (ShieldIpHost.matches(host)) hit(45, "ссылка на IP-адрес вместо домена")
        if (host.split('.').any { it.startsWith("xn--") }) hit(40, "домен с подменой букв (punycode)")
        if ('@' in authority) hit(40, "адрес с @ прячет настоящий сайт")
        if (link.startsWith("http://", ignoreCase = true)) hit(15, "ссылка без https")
        if (host.count { it == '.' } >= 3) hit(15, "много поддоменов")
    }
    if (ShieldBait.any { it in lower }) hit(if (links.isEmpty()) 25 else 45, "просьба ввести пароль, код или данные карты")
    if (ShieldUrgency.any { it in lower }) hit(15, "давление срочностью")
    if (ShieldFakeSender.any { it in sender.lowercase(Locale.ROOT) } && links.isNotEmpty()) hit(15, "отправитель выдаёт себя за службу")
    return score.coerceAtMost(100) to reasons
}

/** DEF's verdict on a direct message from [sender]. */
fun myGksMessageThreatVerdict(text: String, sender: String): MyGksThreatVerdict {
    val (score, reasons) = myGksThreatScore(text, sender)
    return MyGksThreatVerdict(score >= MessageBlockScore, reasons.joinToString("; ").ifEmpty { "угроз не найдено" }, score)
}

/** The local link check: the stronger the protection ([protectionScore]), the lower the score that blocks. */
internal fun myGksLinkThreatVerdict(url: String, protectionScore: Int): MyGksThreatVerdict {
    val (score, reasons) = myGksThreatScore(if (ShieldLink.containsMatchIn(url)) url else "https://$url", "")
    return MyGksThreatVerdict(score >= 100 - protectionScore, reasons.joinToString("; ").ifEmpty { "угроз не найдено" }, score)
}

/** What DEF runs, for the "Модели DEF" list. */
internal fun gksShieldModelLines(): List<String> = listOf(
    "Фишинг-фильтр сообщений: ссылки на IP и punycode, @ в адресе, просьбы о пароле, коде или карте, срочность; блок от $MessageBlockScore баллов.",
    "Проверка ссылок на устройстве: те же правила, порог зависит от режима защиты.",
    "VPN-щит: WireGuard-туннель через сервер кабинета.",
    "Gmail: письма за 7 дней, подозрительные уходят в спам.",
)

internal fun myGksReportDate(): String = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(Date())

/** Adds [add] to today's counter [key] (counters start again each day) and returns it. */
internal fun myGksDailyCount(prefs: SharedPreferences, reportDate: String, key: String, add: Int = 0): Int {
    val edit = prefs.edit()
    if (prefs.getString("shield_report_date", "") != reportDate) {
        edit.putString("shield_report_date", reportDate).remove("shield_checked").remove("shield_blocked").remove("shield_actions")
    }
    val count = (if (prefs.getString("shield_report_date", "") == reportDate) prefs.getInt(key, 0) else 0) + add
    edit.putInt(key, count).apply()
    return count
}

private fun shieldPrefs(context: Context): SharedPreferences = context.getSharedPreferences(CabinetPrefs, Context.MODE_PRIVATE)

/** Marks a message and its sender as spam on this device. */
internal fun myGksMoveMessageToSpam(context: Context, messageId: Int, senderLabel: String, verdict: MyGksThreatVerdict) {
    val prefs = shieldPrefs(context)
    prefs.edit()
        .putStringSet("def_spam_message_ids", prefs.getStringSet("def_spam_message_ids", emptySet()).orEmpty() + messageId.toString())
        .putStringSet("def_spam_senders", prefs.getStringSet("def_spam_senders", emptySet()).orEmpty() + senderLabel)
        .apply()
}

internal fun myGksSpamMessageIds(context: Context): Set<Int> =
    shieldPrefs(context).getStringSet("def_spam_message_ids", emptySet()).orEmpty().mapNotNull { it.toIntOrNull() }.toSet()
