/*
 * Deletes one short link on the server within 18 seconds, reports the result through onMessage and
 * reloads; a link that is already gone counts as deleted.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.withTimeout

private suspend fun deleteShortLink(
    onMessage: (String) -> Unit,
    reload: () -> Unit,
    deleteId: Int,
    token: String,
    hiddenShortLinkIds: MutableState<Set<Int>>,
) {
    try {
        withTimeout(18_000) { Spi4kaApi.deleteShortLink(token, deleteId) }
        onMessage("QR ссылка удалена")
        reload()
    } catch (error: Exception) {
        if (workshopDeleteAlreadyGone(error)) {
            onMessage("QR ссылка уже удалена")
            runCatching { reload() }
        } else {
            // Only this branch drops deleteId from the hidden set.
            hiddenShortLinkIds.value = hiddenShortLinkIds.value - deleteId
            onMessage(workshopNetworkMessage("Короткая ссылка", error))
        }
    }
}
