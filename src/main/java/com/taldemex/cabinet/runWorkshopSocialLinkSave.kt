package com.taldemex.cabinet

import androidx.compose.runtime.MutableState

/**
 * Passes onMessage and reload to apiRun together with the social-link save block.
 */
internal suspend fun runWorkshopSocialLinkSave(
    onMessage: (String) -> Unit,
    reload: () -> Unit,
    token: String,
    platformState: MutableState<String>,
    socialUrlState: MutableState<String>
) {
    apiRun(
        onMessage,
        reload,
        workshopSocialLinkSaveBlock(token, platformState, socialUrlState)
    )
}
