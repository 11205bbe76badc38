package com.taldemex.cabinet

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

internal suspend fun workshopDeleteSocialLink(
    onMessage: (String) -> Unit,
    reload: () -> Unit,
    platformKey: String,
    token: String,
    hiddenSocialPlatforms: MutableState<Set<String>>
) {
    try {
        // After 18 s withTimeout throws, and the catch below handles it like any other failure;
        // a cancelled caller's cancellation is thrown on.
        withTimeout(18_000L) { workshopDeleteSocialLinkCall(token, platformKey) }
        onMessage("Ссылка удалена")
        // Reload runs only after the delete call returned.
        reload()
    } catch (e: Exception) {
        if (e is CancellationException && e !is TimeoutCancellationException) throw e
        // Show the platform again, since deleting it failed
        hiddenSocialPlatforms.value = hiddenSocialPlatforms.value - platformKey
        onMessage(workshopNetworkMessage("Ссылка", e))
    }
}
