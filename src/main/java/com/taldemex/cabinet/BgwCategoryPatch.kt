/*
 * Patches one category's active flag and display order, then replaces the shared category list
 * with the list the response returns; finally clears busy on success or failure.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun bgwCategoryPatch(
    active: Boolean,
    row: JSONObject,
    orderDelta: Int,
    api: BgwApi,
    token: String,
    onUnauthorized: () -> Unit,
    busy: MutableState<Boolean>,
    categories: MutableState<List<JSONObject>>,
    message: MutableState<String>
) {
    busy.value = true
    try {
        val body = JSONObject()
            .put("is_active", active)
            .put("display_order", row.optInt("display_order", 100) + orderDelta)
        val response = api.patchCategory(token, row.optInt("id"), body)
        categories.value = bgwObjects(response.optJSONArray("categories"))
        message.value = "Категория обновлена."
    } catch (e: Exception) {
        message.value = bgwErrorMessage(e, "Ошибка категории", onUnauthorized)
    } finally {
        busy.value = false
    }
}
