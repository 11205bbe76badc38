/*
 * Deletes one category through the API, replaces the shared category list with the list the
 * response returns, and reports the outcome in message.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun bgwCategoryDelete(
    api: BgwApi,
    token: String,
    row: JSONObject,
    onUnauthorized: () -> Unit,
    busy: MutableState<Boolean>,
    categories: MutableState<List<JSONObject>>,
    message: MutableState<String>
) {
    busy.value = true
    try {
        val response = api.deleteCategory(token, row.optInt("id"))
        categories.value = bgwObjects(response.optJSONArray("categories"))
        // A missing archived flag reads as false, so the deleted text is the default; a true flag
        // gives the hidden text instead.
        message.value =
            if (response.optBoolean("archived")) {
                "Категория скрыта."
            } else {
                "Категория удалена."
            }
    } catch (e: Exception) {
        message.value = bgwErrorMessage(
            e,
            "Ошибка удаления категории",
            onUnauthorized
        )
    } finally {
        busy.value = false
    }
}
