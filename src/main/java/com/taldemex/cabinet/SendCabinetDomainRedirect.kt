/*
 * Creates a redirect on a domain service, reading title and description state once when the call
 * is built.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun sendCabinetDomainRedirect(
    token: String,
    domainServiceId: Int,
    subdomain: String,
    normalizedTarget: String,
    redirectTitle: MutableState<String>,
    redirectDescription: MutableState<String>
): JSONObject {

    // Title and description are trimmed before being cut to 120 and 500 characters, so a
    // 130-character title keeps its first 120; the target is only cut, at 1000.
    return Spi4kaApi.cabinetDomainRedirect(
        token,
        domainServiceId,
        subdomain,
        normalizedTarget.take(1000),
        redirectTitle.value.trim().take(120),
        redirectDescription.value.trim().take(500),
    )
}
