/*
 * Deletes one platform's social link on the backend under a time limit, then reports success and
 * reloads. On any exception it takes the platform key out of the shared hidden set and reports an
 * error message.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.withTimeout

internal class SocialLinkDeleteTask(
    private val onMessage: (String) -> Unit,
    private val reload: () -> Unit,
    private val platformKey: String,
    private val token: String,
    private val hiddenSocialPlatforms: MutableState<Set<String>>
) {
    suspend fun delete() {
        try {
                // After 18,000 ms withTimeout throws TimeoutCancellationException, an Exception
                // subclass, so a slow call ends in the catch branch like a backend error.
                withTimeout(18_000) {
                    Spi4kaApi.deleteSocialLink(token, platformKey)
                }
                // The message and reload run only when the delete returned within the limit.
                onMessage("Ссылка удалена")
                reload()
        } catch (error: Exception) {
                // Не оставляем карточку скрытой, если бэкенд не смог удалить ссылку.
                hiddenSocialPlatforms.value =
                    hiddenSocialPlatforms.value - platformKey
                onMessage(workshopNetworkMessage("Ссылка", error))
        }
    }
}
