/*
 * Click callback that stores its fixed index into the shared categoryIndex state when invoked.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableIntState

internal class CategoryTabClickAlt(
    private val index: Int,
    private val categoryIndex: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        categoryIndex.intValue = index
    }
}
