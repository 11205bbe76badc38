/*
 * Reports a blocked outgoing direct message, with the threat's reason and score, to the profile
 * guard on the IO dispatcher.
 */
package com.taldemex.cabinet

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun sendBlockedReport(
    token: String,
    outgoingThreat: MyGksThreatVerdict,
    nextBody: String,
) {
    // Any failure is discarded, so the caller never sees it.
    runCatching {
        withContext(Dispatchers.IO) {
            Spi4kaApi.profileGuardReport(
                token,
                JSONObject()
                    .put("source", "bagagwa_direct_outgoing")
                    .put("blocked", true)
                    .put("reason", outgoingThreat.reason)
                    .put("score", outgoingThreat.score)
                    .put("sample", nextBody.take(900))
                    .put("action", "block_send"),
            )
        }
    }
}
