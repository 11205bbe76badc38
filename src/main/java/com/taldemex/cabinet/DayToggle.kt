/*
 * Click callback that toggles the integer in its pair within a shared set state.
 */
package com.taldemex.cabinet

import androidx.compose.runtime.MutableState

internal class DayToggle(
    val item: Pair<Int, String>,
    val daysState: MutableState<Set<Int>>,
) : () -> Unit {
    override fun invoke() {
        // A new set is assigned each time. For example, {1, 3} with key 3 becomes {1}, and {1}
        // with key 3 becomes {1, 3}.
        daysState.value = if (daysState.value.contains(item.first)) daysState.value - item.first else daysState.value + item.first
    }
}
