/*
 * Updates an existing short link by id; the target is cut to 1000 characters, while slug and
 * domain pass unchanged.
 */
package com.taldemex.cabinet

import org.json.JSONObject

suspend fun sendShortLinkUpdate(
    token: String,
    editingShortLinkId: Int,
    slug: String,
    normalizedTarget: String,
    domain: String
): JSONObject {

    return Spi4kaApi.updateShortLink(
        token,
        editingShortLinkId,
        slug,
        normalizedTarget.take(1000),
        domain,
    )
}
