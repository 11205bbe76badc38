/*
 * Passes the token and platformKey to Spi4kaApi.deleteSocialLink and returns its JSONObject.
 */
package com.taldemex.cabinet

import org.json.JSONObject

internal suspend fun workshopDeleteSocialLinkCall(token: String, platformKey: String): JSONObject =
    Spi4kaApi.deleteSocialLink(token, platformKey)
