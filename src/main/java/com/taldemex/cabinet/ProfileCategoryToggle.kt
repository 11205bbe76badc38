/*
 * Toggle callback for one category's visibility: it adds or removes titleKey in the hidden set,
 * publishes that set to state, then calls savePlayerSettings with it. The remaining constructor
 * values are only forwarded to that call.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class ProfileCategoryToggle(
    private val titleKey: String,
    private val hiddenCategories: MutableState<Set<String>>,
    private val categoryTitles: List<String>,
    private val playerSettings: JSONObject,
    private val scope: CoroutineScope,
    private val showCategoryBar: MutableState<Boolean>,
    private val categoryOrder: MutableState<List<String>>,
    private val playerSettingsSaveSeq: MutableIntState,
    private val token: String,
    private val setLocalMessage: (String) -> Unit,
    private val reload: () -> Unit,
    private val playerSettingsSaving: MutableState<Boolean>
) : (Boolean) -> Unit {

    override fun invoke(checked: Boolean) {

        // A fresh copy, so writing it back gives MutableState a new value.
        val next = hiddenCategories.value.toMutableSet()

        // Checked means shown: hidden {A, B}, checking B gives {A}; unchecking C gives {A, B, C};
        // repeats change nothing.
        if (checked) {

            next.remove(titleKey)
        } else {

            next.add(titleKey)
        }

        hiddenCategories.value = next

        // The new set is also passed as hiddenOverride, so the save uses exactly it.
        savePlayerSettings(
            categoryTitles = categoryTitles,
            playerSettings = playerSettings,
            scope = scope,
            hiddenCategories = hiddenCategories,
            showCategoryBar = showCategoryBar,
            categoryOrder = categoryOrder,
            playerSettingsSaveSeq = playerSettingsSaveSeq,
            token = token,
            setLocalMessage = setLocalMessage,
            reload = reload,
            playerSettingsSaving = playerSettingsSaving,
            hiddenOverride = next
        )
    }
}
