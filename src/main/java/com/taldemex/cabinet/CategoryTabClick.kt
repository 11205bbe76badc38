/*
 * Click callback that writes its fixed index into the shared categoryIndex state, selecting that
 * category.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableIntState

internal class CategoryTabClick(
    private val index: Int,
    private val categoryIndex: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        categoryIndex.intValue = index
    }
}
