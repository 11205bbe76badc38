/*
 * Saves a short link through the API and draws a QR code for its public URL. If saving fails, it
 * draws the QR for the raw target URL instead. A positive editingShortLinkId selects update over
 * create. After success, the form is reset, a summary message is sent and reload runs last.
 */
package com.taldemex.cabinet

import android.content.Context
import android.graphics.Bitmap

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.withTimeout

internal suspend fun submitShortLink(
    style: ShortLinkQrStyle,
    context: Context,
    onMessage: (String) -> Unit,
    reload: () -> Unit,
    targetUrl: MutableState<String>,
    slug: MutableState<String>,
    editingShortLinkId: MutableIntState,
    token: String,
    linkDomain: MutableState<String>,
    qrUrl: MutableState<String>,
    qrFrameStyle: MutableState<String>,
    qrInnerStyle: MutableState<String>,
    qrBitmap: MutableState<Bitmap?>,
) {
    val url = normalizeUrl(targetUrl.value)
    val cleanSlug = slug.value
    // Any id above zero means an existing link is edited; zero or below creates a new one.
    val isEditing = editingShortLinkId.intValue > 0
    try {
        // A non-null safety message becomes an IllegalArgumentException, so the first catch shows
        // that message and no fallback QR is drawn.
        workshopRedirectSafetyError(url)?.let { throw IllegalArgumentException(it) }
        val response = if (isEditing) {
            // The timeout exception is not an IllegalArgumentException, so a timeout falls to the
            // general catch and yields the direct-URL QR.
            withTimeout(18_000L) {
                Spi4kaApi.updateShortLink(token, editingShortLinkId.intValue, cleanSlug, url, linkDomain.value)
            }
        } else {
            withTimeout(18_000L) {
                Spi4kaApi.createShortLink(token, cleanSlug, url, linkDomain.value)
            }
        }
        val link = jsonObjectOrEmpty(response, "short_link")
        val publicUrl = link.optString("public_url").ifBlank {
            "https://${linkDomain.value}/$cleanSlug"
        }
        val linkStyle = shortLinkQrStyleFor(link, style)
        qrUrl.value = publicUrl
        qrBitmap.value = qrBitmapFor(
            context,
            publicUrl,
            linkStyle,
            frameStyle = qrFrameStyle.value,
            innerStyle = qrInnerStyle.value,
        )
        // The form is cleared only after the bitmap is built, so an earlier failure keeps the
        // user's input.
        editingShortLinkId.intValue = 0
        slug.value = randomShortSlug()
        targetUrl.value = ""
        onMessage(
            buildString {
                append(if (isEditing) "QR ссылка обновлена: " else "QR ссылка создана: ")
                append("${qrFrameLabel(qrFrameStyle.value)}, ")
                append("${qrInnerLabel(qrInnerStyle.value)}, ")
                append(shortLinkRowLifetimeLabel(link))
            },
        )
        reload()
    } catch (error: IllegalArgumentException) {
        onMessage(error.message ?: "Проверьте целевую ссылку QR.")
    } catch (error: Exception) {
        // The short link could not be saved, so the QR points straight at the target URL.
        val message = workshopNetworkMessage("Короткая ссылка ${linkDomain.value}", error)
        qrUrl.value = url
        // A second failure here is swallowed and leaves the bitmap null.
        qrBitmap.value = runCatching {
            qrBitmapFor(
                context,
                url,
                style,
                frameStyle = qrFrameStyle.value,
                innerStyle = qrInnerStyle.value,
            )
        }.getOrNull()
        onMessage("QR создан на прямую ссылку. Короткая ссылка не сохранена: $message")
    }
}
