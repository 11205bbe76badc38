/*
 * Checks a category name from the input field, sends it to the API, and on success replaces
 * categories with the list the response returns.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun createCategory(
    api: BgwApi,
    token: String,
    onUnauthorized: () -> Unit,
    categoryName: MutableState<String>,
    message: MutableState<String>,
    busy: MutableState<Boolean>,
    categories: MutableState<List<JSONObject>>,
) {
    // The name is trimmed before the blank check, so input of only spaces shows the prompt, makes
    // no request and never sets busy.
    val name = categoryName.value.trim()
    if (name.isBlank()) {
        message.value = "Введите категорию."
        return
    }
    busy.value = true
    try {
        val result = api.createCategory(token, name)
        categories.value = bgwObjects(result.optJSONArray("categories"))
        categoryName.value = ""
        message.value = "Категория создана."
    } catch (e: Exception) {
        message.value = bgwErrorMessage(e, "Ошибка категории", onUnauthorized)
    } finally {
        busy.value = false
    }
}
