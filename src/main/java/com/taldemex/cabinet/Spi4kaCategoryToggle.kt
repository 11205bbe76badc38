/*
 * Opens or closes one category by adding its title to the shared set of expanded titles or
 * removing it.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState

internal class Spi4kaCategoryToggle(
    private val expanded: Boolean,
    private val category: Spi4kaRemoteCategory,
    private val expandedCategories: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke(): Unit {
        // The add or remove choice follows the expanded flag captured at construction, not the
        // set's current contents.
        expandedCategories.value = if (expanded) expandedCategories.value - category.title else expandedCategories.value + category.title
    }
}
