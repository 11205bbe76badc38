package com.taldemex.cabinet

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

/** The objects of a JSON array (other entries skipped); a missing array gives an empty list. */
fun bgwObjects(array: JSONArray?): List<JSONObject> =
    if (array == null) emptyList() else (0 until array.length()).mapNotNull { array.optJSONObject(it) }

/** A trimmed text field of [row]; missing or JSON null gives "". */
fun bgwText(row: JSONObject, key: String): String =
    if (row.isNull(key)) "" else row.optString(key).trim()

/** The UTC moment [days] days from now, as ISO 8601 (e.g. "2026-12-23T10:15:00Z"). */
fun bgwIsoInDays(days: Int): String {
    val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
    format.timeZone = TimeZone.getTimeZone("UTC")
    return format.format(Date(System.currentTimeMillis() + days * 86_400_000L))
}

/** The text of a failed call; a 401/403 reply also signs the workbench out through [onUnauthorized]. */
fun bgwErrorMessage(e: Exception, fallback: String, onUnauthorized: () -> Unit): String {
    val text = e.message.orEmpty()
    if (text.startsWith("HTTP 401") || text.startsWith("HTTP 403")) onUnauthorized()
    return text.ifBlank { fallback }
}

@JvmName("bgwErrorMessageOf")
fun Exception.bgwErrorMessage(fallback: String, onUnauthorized: () -> Unit): String = bgwErrorMessage(this, fallback, onUnauthorized)

/** Category row buttons: (row, field, value) for the host's bgwCategoryPatch bridge. */
fun bgwPatchUp(onPatch: (JSONObject, String, Any) -> Unit, row: JSONObject): () -> Unit = { onPatch(row, "display_order", -1) }
fun bgwPatchDown(onPatch: (JSONObject, String, Any) -> Unit, row: JSONObject): () -> Unit = { onPatch(row, "display_order", 1) }
fun bgwPatchToggle(onPatch: (JSONObject, String, Any) -> Unit, row: JSONObject): () -> Unit = { onPatch(row, "is_active", !row.optBoolean("is_active")) }

/** Selects [client] (none when null) and fills the ad-profile edit fields from it. */
fun bgwFillClient(
    client: JSONObject?,
    selectedClientId: MutableIntState,
    editDisplayName: MutableState<String>,
    editCompanyName: MutableState<String>,
    editStatusLabel: MutableState<String>,
    editTrust: MutableState<String>,
    editPostLimit: MutableState<String>,
    editTextLimit: MutableState<String>,
    editVerified: MutableState<Boolean>,
    editModerator: MutableState<Boolean>,
    editLinks: MutableState<Boolean>,
    editBanUntil: MutableState<String>,
    editMuteUntil: MutableState<String>,
) {
    val row = client ?: JSONObject()
    selectedClientId.intValue = row.optInt("id")
    editDisplayName.value = bgwText(row, "ad_display_name")
    editCompanyName.value = bgwText(row, "ad_company_name")
    editStatusLabel.value = bgwText(row, "ad_status_label")
    editTrust.value = bgwText(row, "ad_trust_percent")
    editPostLimit.value = bgwText(row, "ad_post_limit")
    editTextLimit.value = bgwText(row, "ad_text_limit")
    editVerified.value = row.optBoolean("ad_verified")
    editModerator.value = row.optBoolean("ad_moderator")
    editLinks.value = row.optBoolean("ad_links_allowed")
    editBanUntil.value = bgwText(row, "ad_banned_until")
    editMuteUntil.value = bgwText(row, "ad_muted_until")
}

/** The editor's fields as a profile patch; a blank or non-numeric number field clears it. */
fun bgwClientProfileBody(
    editDisplayName: String,
    editCompanyName: String,
    editStatusLabel: String,
    editTrust: String,
    editPostLimit: String,
    editTextLimit: String,
    editVerified: Boolean,
    editModerator: Boolean,
    editLinks: Boolean,
): JSONObject = JSONObject()
    .put("ad_display_name", editDisplayName.trim())
    .put("ad_company_name", editCompanyName.trim())
    .put("ad_status_label", editStatusLabel.trim())
    .put("ad_trust_percent", editTrust.trim().toIntOrNull() ?: JSONObject.NULL)
    .put("ad_post_limit", editPostLimit.trim().toIntOrNull() ?: JSONObject.NULL)
    .put("ad_text_limit", editTextLimit.trim().toIntOrNull() ?: JSONObject.NULL)
    .put("ad_verified", editVerified)
    .put("ad_moderator", editModerator)
    .put("ad_links_allowed", editLinks)

/**
 * Reloads the whole workbench: user, posts (with the status/query filter), chat, comments, clients
 * (with the client query) and categories; keeps the selected client while it is listed and refills
 * the edit fields from it. Throws on the first failed call.
 */
suspend fun refreshAll(
    api: BgwApi,
    token: String,
    user: MutableState<JSONObject?>,
    postStatus: MutableState<String>,
    postQuery: MutableState<String>,
    clientQuery: MutableState<String>,
    posts: MutableState<List<JSONObject>>,
    chat: MutableState<List<JSONObject>>,
    comments: MutableState<List<JSONObject>>,
    clients: MutableState<List<JSONObject>>,
    categories: MutableState<List<JSONObject>>,
    selectedClientId: MutableIntState,
    editDisplayName: MutableState<String>,
    editCompanyName: MutableState<String>,
    editStatusLabel: MutableState<String>,
    editTrust: MutableState<String>,
    editPostLimit: MutableState<String>,
    editTextLimit: MutableState<String>,
    editVerified: MutableState<Boolean>,
    editModerator: MutableState<Boolean>,
    editLinks: MutableState<Boolean>,
    editBanUntil: MutableState<String>,
    editMuteUntil: MutableState<String>,
) {
    user.value = api.me(token)
    posts.value = api.posts(token, postStatus.value, postQuery.value)
    chat.value = api.chat(token)
    comments.value = api.comments(token)
    clients.value = api.clients(token, clientQuery.value)
    categories.value = api.categories(token)
    bgwFillClient(
        clients.value.firstOrNull { it.optInt("id") == selectedClientId.intValue },
        selectedClientId, editDisplayName, editCompanyName, editStatusLabel, editTrust, editPostLimit, editTextLimit,
        editVerified, editModerator, editLinks, editBanUntil, editMuteUntil,
    )
}
