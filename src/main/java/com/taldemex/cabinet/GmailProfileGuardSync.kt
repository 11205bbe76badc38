/*
 * Runs a profile-guard Gmail sync, passing 10, and returns its JSON.
 */
package com.taldemex.cabinet

import org.json.JSONObject

internal suspend fun gmailProfileGuardSync(token: String): JSONObject {
    return Spi4kaApi.profileGuardGmailSync(token, 10)
}
