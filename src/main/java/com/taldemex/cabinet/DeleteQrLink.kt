/*
 * Deletes one short link on the server, reports the outcome through onMessage and reloads the
 * list; a failure other than an already-deleted link puts deleteId back into view.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.withTimeout

internal suspend fun deleteQrLink(
    onMessage: (String) -> Unit,
    reload: () -> Unit,
    deleteId: Int,
    token: String,
    hiddenShortLinkIds: MutableState<Set<Int>>,
) {
    try {
        // The 18000 ms timeout throws into the catch below like any other failure.
        withTimeout(18000) { deleteShortLinkRequest(token, deleteId) }
        onMessage("QR ссылка удалена")
        reload()
    } catch (error: Exception) {
        if (workshopDeleteAlreadyGone(error)) {
            onMessage("QR ссылка уже удалена")
            runCatching { reload() }
        } else {
            // Удаление не удалось: ссылка снова показывается в списке.
            hiddenShortLinkIds.value = hiddenShortLinkIds.value - deleteId
            onMessage(workshopNetworkMessage("Короткая ссылка", error))
        }
    }
}
