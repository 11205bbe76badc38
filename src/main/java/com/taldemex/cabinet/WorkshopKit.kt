package com.taldemex.cabinet

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.net.Uri
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import java.net.URI
import java.security.SecureRandom
import org.json.JSONObject

// The cabinet workshop's rules and pieces: QR short links, social links, domain redirects.

/** The shared short-link domain every client may use; the client's own domains come next to it. */
internal const val WorkshopShortLinkDomain = "redirect.example"

/** The QR frame styles, in picker order. */
internal val QrFrameStyles = listOf("none", "square", "rounded", "caption")

/** The styles of the QR's modules, in picker order. */
internal val QrInnerStyles = listOf("square", "dots", "rounded")

internal fun qrFrameLabel(style: String): String = when (style) {
    "none" -> "Без рамки"
    "square" -> "Рамка"
    "rounded" -> "Скруглённая"
    "caption" -> "С подписью"
    else -> style
}

internal fun qrInnerLabel(style: String): String = when (style) {
    "square" -> "Квадраты"
    "dots" -> "Точки"
    "rounded" -> "Мягкие"
    else -> style
}

/** The colours a short link's QR is drawn in. */
data class ShortLinkQrStyle(val dark: Int, val light: Int)

internal val DefaultShortLinkQrStyle = ShortLinkQrStyle(android.graphics.Color.BLACK, android.graphics.Color.WHITE)

/** The link's own QR colours ("qr_color", "qr_background" as #RRGGBB), each falling back to [fallback]'s. */
internal fun shortLinkQrStyleFor(link: JSONObject, fallback: ShortLinkQrStyle): ShortLinkQrStyle {
    fun colour(key: String): Int? = link.optString(key).takeIf { it.isNotBlank() }?.let { runCatching { android.graphics.Color.parseColor(it) }.getOrNull() }
    return ShortLinkQrStyle(colour("qr_color") ?: fallback.dark, colour("qr_background") ?: fallback.light)
}

/** How long a short link lives: "бессрочно", or "до <date>" from its expires_at. */
internal fun shortLinkRowLifetimeLabel(link: JSONObject): String {
    val expires = if (link.isNull("expires_at")) "" else link.optString("expires_at")
    return if (expires.isBlank()) "бессрочно" else "до ${expires.take(10)}"
}

/** The object under [key], empty when it is missing. */
internal fun jsonObjectOrEmpty(json: JSONObject, key: String): JSONObject = json.optJSONObject(key) ?: JSONObject()

private val slugAlphabet = "abcdefghijkmnpqrstuvwxyz23456789"
private val slugRandom = SecureRandom()

/** A fresh 7-character slug for a new short link. */
internal fun randomShortSlug(): String = (1..7).map { slugAlphabet[slugRandom.nextInt(slugAlphabet.length)] }.joinToString("")

/** What the slug field keeps of a typed slug: lower case latin letters, digits, "-" and "_", at most 40. */
internal fun normalizeShortSlug(raw: String): String =
    raw.trim().lowercase().filter { it in 'a'..'z' || it in '0'..'9' || it == '-' || it == '_' }.take(40)

/** A typed link as the workshop sends it: trimmed, with https:// when it names no scheme. */
fun normalizeUrl(raw: String): String {
    val clean = raw.trim()
    if (clean.isEmpty()) return ""
    return if (Regex("^[A-Za-z][A-Za-z0-9+.-]*://").containsMatchIn(clean)) clean else "https://$clean"
}

/** Why a QR link or redirect may not lead to [url], or null when it may. */
internal fun workshopRedirectSafetyError(url: String): String? {
    if (url.isBlank()) return "Введите целевую ссылку."
    val uri = runCatching { URI(url) }.getOrNull() ?: return "Ссылка записана с ошибкой."
    val scheme = uri.scheme.orEmpty().lowercase()
    if (scheme != "http" && scheme != "https") return "Разрешены только ссылки http и https."
    val host = uri.host.orEmpty().lowercase().trimEnd('.')
    if (host.isEmpty()) return "В ссылке нет адреса сайта."
    if (uri.rawUserInfo != null) return "Ссылка с логином в адресе не принимается."
    val internal = host == "localhost" || host.endsWith(".localhost") || host.endsWith(".local") || host.endsWith(".internal") ||
        Regex("^(127\\.|10\\.|192\\.168\\.|169\\.254\\.|172\\.(1[6-9]|2\\d|3[01])\\.|0\\.)").containsMatchIn(host) ||
        host.startsWith("[") || host == "::1"
    if (internal) return "Ссылка ведёт во внутреннюю сеть."
    if (!host.contains('.')) return "В адресе сайта нет домена."
    return null
}

/** A failed delete whose target the server no longer has. */
internal fun workshopDeleteAlreadyGone(error: Throwable): Boolean {
    val text = error.message.orEmpty().lowercase()
    return "http 404" in text || "not found" in text || "не найден" in text
}

/** The server's id of a redirect row. */
internal fun workshopServerRedirectId(redirect: JSONObject): String = redirect.optString("id")

/** The social-link save that runWorkshopSocialLinkSave hands to apiRun. */
internal fun workshopSocialLinkSaveBlock(token: String, platform: MutableState<String>, socialUrl: MutableState<String>): suspend () -> String =
    { saveWorkshopSocialLink(token, platform, socialUrl) }

/**
 * The QR image of [url]: the modules in [innerStyle] ("square", "dots", "rounded") inside the
 * [frameStyle] frame ("none", "square", "rounded", "caption" with the link's host under it), in the
 * colours of [savedStyle].
 */
internal fun qrBitmapFor(context: Context, url: String, savedStyle: ShortLinkQrStyle, frameStyle: String, innerStyle: String): Bitmap {
    val matrix = QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, 0, 0, mapOf(EncodeHintType.MARGIN to 0, EncodeHintType.CHARACTER_SET to "UTF-8"))
    val cell = 4f * context.resources.displayMetrics.density.coerceAtLeast(1f)
    val quiet = cell * 4
    val side = matrix.width * cell + quiet * 2
    val caption = if (frameStyle == "caption") cell * 7 else 0f
    val bitmap = Bitmap.createBitmap(side.toInt(), (side + caption).toInt(), Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    canvas.drawColor(savedStyle.light)
    val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = savedStyle.dark }
    for (y in 0 until matrix.height) for (x in 0 until matrix.width) {
        if (!matrix.get(x, y)) continue
        val cellRect = RectF(quiet + x * cell, quiet + y * cell, quiet + (x + 1) * cell, quiet + (y + 1) * cell)
        when (innerStyle) {
            "dots" -> canvas.drawCircle(cellRect.centerX(), cellRect.centerY(), cell * 0.45f, fill)
            "rounded" -> canvas.drawRoundRect(cellRect, cell * 0.35f, cell * 0.35f, fill)
            else -> canvas.drawRect(cellRect, fill)
        }
    }
    val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = savedStyle.dark; style = Paint.Style.STROKE; strokeWidth = cell * 0.8f }
    val frame = RectF(cell, cell, side - cell, side + caption - cell)
    when (frameStyle) {
        "square", "caption" -> canvas.drawRect(frame, stroke)
        "rounded" -> canvas.drawRoundRect(frame, cell * 3, cell * 3, stroke)
    }
    if (caption > 0f) {
        val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = savedStyle.dark; textSize = cell * 3; textAlign = Paint.Align.CENTER }
        canvas.drawText(Uri.parse(url).host ?: url, side / 2, side + caption / 2, text)
    }
    return bitmap
}

/** One choice of a workshop picker: the cabinet's chip, at least as wide as [modifier] asks. */
@Composable
fun WorkshopOption(label: String, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    Box(modifier, contentAlignment = Alignment.Center) { Chip(label, selected, onClick) }
}
