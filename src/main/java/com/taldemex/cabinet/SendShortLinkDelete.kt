/*
 * Deletes a short link by its numeric id under the given token.
 */
package com.taldemex.cabinet

import org.json.JSONObject

suspend fun sendShortLinkDelete(
    token: String,
    shortLinkId: Int
): JSONObject {

    return Spi4kaApi.deleteShortLink(
        token,
        shortLinkId,
    )
}
