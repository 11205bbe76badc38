/*
 * Creates a short link for a slug on a domain; only the target is altered, cut to 1000 characters.
 */
package com.taldemex.cabinet

import org.json.JSONObject

suspend fun sendShortLinkCreate(
    token: String,
    slug: String,
    normalizedTarget: String,
    domain: String
): JSONObject {

    return Spi4kaApi.createShortLink(
        token,
        slug,
        normalizedTarget.take(1000),
        domain,
    )
}
