/*
 * Sends a short-link update to Spi4kaApi and returns the JSON response it gets back.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

/**
 * The link id and domain are read from Compose state when this runs, not when the caller captured
 * them.
 */
internal suspend fun updateShortLinkResponse(
    token: String,
    requestedSlug: String,
    normalizedTarget: String,
    editingShortLinkId: MutableIntState,
    linkDomain: MutableState<String>
): JSONObject = Spi4kaApi.updateShortLink(
    token = token,
    linkId = editingShortLinkId.intValue,
    slug = requestedSlug,
    targetUrl = normalizedTarget,
    domainName = linkDomain.value
)
