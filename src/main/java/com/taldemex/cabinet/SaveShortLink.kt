/*
 * Creates a short link, or updates the one whose id is in editingShortLinkId, then renders a QR
 * bitmap for its public URL and resets the form. A rejected target only shows a message. Any other
 * failure renders the QR for the bare target URL instead and resets the form the same way.
 */
package com.taldemex.cabinet

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.withTimeout

private suspend fun saveShortLink(
    qrStyle: ShortLinkQrStyle,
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
    val normalizedTarget = normalizeUrl(targetUrl.value)
    val normalizedSlug = slug.value
    // Captured up front because the id is reset to 0 before the success message picks its wording.
    val isEditing = editingShortLinkId.intValue > 0
    try {
        // A non-null safety message is thrown as IllegalArgumentException, so the first catch
        // shows it alone and leaves qrUrl, qrBitmap and the form untouched.
        workshopRedirectSafetyError(normalizedTarget)?.let { throw IllegalArgumentException(it) }
        val data = if (editingShortLinkId.intValue > 0) {
            // A timeout raises TimeoutCancellationException, which is not an
            // IllegalArgumentException, so it takes the direct-URL fallback path.
            withTimeout(18_000) {
                Spi4kaApi.updateShortLink(
                    token,
                    editingShortLinkId.intValue,
                    normalizedSlug,
                    normalizedTarget,
                    linkDomain.value,
                )
            }
        } else {
            withTimeout(18_000) {
                Spi4kaApi.createShortLink(
                    token = token,
                    slug = normalizedSlug,
                    targetUrl = normalizedTarget,
                    domainName = linkDomain.value,
                )
            }
        }
        val shortLink = jsonObjectOrEmpty(data, "short_link")
        val publicUrl = shortLink.optString("public_url")
            .ifBlank { "https://${linkDomain.value}/$normalizedSlug" }
        val linkQrStyle = shortLinkQrStyleFor(shortLink, qrStyle)
        qrUrl.value = publicUrl
        qrBitmap.value = qrBitmapFor(
            context = context,
            url = publicUrl,
            savedStyle = linkQrStyle,
            frameStyle = qrFrameStyle.value,
            innerStyle = qrInnerStyle.value,
        )
        editingShortLinkId.intValue = 0
        slug.value = randomShortSlug()
        targetUrl.value = ""
        onMessage(
            if (isEditing) {
                "QR ссылка обновлена: ${qrFrameLabel(qrFrameStyle.value)}, ${qrInnerLabel(qrInnerStyle.value)}, ${shortLinkRowLifetimeLabel(shortLink)}"
            } else {
                "QR ссылка создана: ${qrFrameLabel(qrFrameStyle.value)}, ${qrInnerLabel(qrInnerStyle.value)}, ${shortLinkRowLifetimeLabel(shortLink)}"
            },
        )
        reload()
    } catch (error: IllegalArgumentException) {
        onMessage(error.message ?: "Проверьте целевую ссылку QR.")
    } catch (error: Exception) {
        // The short link could not be saved, so the QR code points at the target URL directly.
        val cause = workshopNetworkMessage("Короткая ссылка ${linkDomain.value}", error)
        qrUrl.value = normalizedTarget
        // If rendering also fails here, the bitmap becomes null instead of the exception escaping
        // the catch block.
        qrBitmap.value = runCatching {
            qrBitmapFor(
                context = context,
                url = normalizedTarget,
                savedStyle = qrStyle,
                frameStyle = qrFrameStyle.value,
                innerStyle = qrInnerStyle.value,
            )
        }.getOrNull()
        // The form is cleared even though nothing was saved.
        editingShortLinkId.intValue = 0
        slug.value = randomShortSlug()
        targetUrl.value = ""
        onMessage("QR создан на прямую ссылку. Короткая ссылка не сохранена: $cause")
    }
}
